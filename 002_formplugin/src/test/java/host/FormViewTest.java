package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/** Opens a bill and a list through the launcher's form steps and checks the events the plug-ins get, in order. */
class FormViewTest {
    static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    public static class BillPlugin extends AbstractBillPlugIn {
        @Override
        public void registerListener(EventObject e) {
            EVENTS.add("registerListener");
            addClickListeners("btnok");
        }

        @Override
        public void preOpenForm(PreOpenFormEventArgs e) {
            EVENTS.add("preOpenForm");
        }

        @Override
        public void afterLoadData(EventObject e) {
            EVENTS.add("afterLoadData");
        }

        @Override
        public void afterBindData(EventObject e) {
            EVENTS.add("afterBindData " + getModel().getValue("billno"));
        }

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            ChangeData c = e.getChangeSet()[0];
            EVENTS.add("propertyChanged " + e.getProperty().getName() + "[" + c.getRowIndex() + "] " + c.getOldValue() + "->" + c.getNewValue());
        }

        @Override
        public void itemClick(ItemClickEvent evt) {
            EVENTS.add("itemClick " + evt.getItemKey());
        }

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            EVENTS.add("beforeDoOperation");
        }

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            EVENTS.add("afterDoOperation " + args.getOperateKey() + " " + args.getOperationResult().isSuccess());
        }

        @Override
        public void click(EventObject evt) {
            EVENTS.add("click");
            getView().showConfirm("sure?", MessageBoxOptions.YesNo, new ConfirmCallBackListener("ask", this));
        }

        @Override
        public void confirmCallBack(MessageBoxClosedEvent e) {
            EVENTS.add("confirmCallBack " + e.getCallBackId() + " " + e.getResult());
            FormShowParameter child = new FormShowParameter();
            child.setFormId("test_child");
            child.setCloseCallBack(new CloseCallBack(this, "child"));
            getView().showForm(child);
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            EVENTS.add("closedCallBack " + e.getActionId() + " " + Json.text(e.getReturnData()));
        }
    }

    public static class ListPlugin extends AbstractListPlugin {
        @Override
        public void setFilter(SetFilterEvent e) {
            EVENTS.add("setFilter");
            e.getQFilters().add(new QFilter("billno", "=", "B-2"));
        }

        @Override
        public void beforeShowBill(BeforeShowBillFormEvent e) {
            EVENTS.add("beforeShowBill " + e.getParameter().getPkId());
        }
    }

    private static final String SCRIPT = "{'data':{'test_bill':[{'id':7001,'billno':'B-1','billstatus':'A','entry':[{'id':7101,'qty':1}]},"
            + "{'id':7002,'billno':'B-2','billstatus':'A'}]},"
            + "'steps':[{'open':'test_bill','pk':7001},{'set':'qty','value':5,'row':0},{'click':'tbsave','operation':'save'},"
            + "{'click':'btnok'},{'answer':'Yes','callback':'ask'},{'answer':'closed','action':'child','data':{'x':1}},{'close':true},"
            + "{'open':'test_bill','list':true},{'select':'list','rows':[0]},{'operation':'modify'}]}";

    @Test
    void formEventsRunInThePlatformOrder() {
        Host.settings().setProperty("form.test_bill", BillPlugin.class.getName());
        Host.settings().setProperty("list.test_bill", ListPlugin.class.getName());
        EVENTS.clear();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true)).run(SCRIPT.replace('\'', '"'));
        String printed = out.toString();
        assertEquals(List.of("registerListener", "preOpenForm", "afterLoadData", "afterBindData B-1",
                "propertyChanged qty[0] 1->5", "itemClick tbsave", "beforeDoOperation", "afterDoOperation save true",
                "click", "confirmCallBack ask Yes", "closedCallBack child {\"x\":1}",
                "setFilter", "beforeShowBill 7002", "registerListener", "preOpenForm", "afterLoadData", "afterBindData B-2"), EVENTS, printed);
        assertTrue(printed.contains("list test_bill: [\"7002 B-2 A\"]"), printed);
        assertTrue(printed.contains("confirm: sure? [YesNo, callback ask]"), printed);
        assertEquals(5, Store.load("test_bill", 7001L).getDynamicObjectCollection("entry").get(0).getInt("qty"));
    }
}
