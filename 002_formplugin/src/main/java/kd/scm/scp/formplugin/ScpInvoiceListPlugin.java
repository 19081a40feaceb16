/*
 * Lists invoices against their first entry, applying the shared invoice filter on top of the base
 * list filters. Hyperlinks on the header statement number or an entry statement number open the
 * matching "scp_check" bill in view mode in a new tab. The list also revokes the selected rows and
 * opens an invoice's download address. Viewing an invoice is split across two events:
 * beforeItemClick loads the selected invoice into currentObj and cancels the click when nothing is
 * selected or the address is not an http or https URL. itemClick then reads the address from that
 * same object, so it depends on beforeItemClick having run first for the same click.
 */
package kd.scm.scp.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.scp.business.ScpBillRevokeHelper;
import kd.scm.scp.common.helper.ScpCoreListFilterHelper;

/**
 * @Description 开票单列表插件
 */
public class ScpInvoiceListPlugin extends ScpCoreListPlugin {

    /**
     * Selected invoice captured by beforeItemClick for the "tblloginput" and "tblviewinvoice"
     * buttons and read by itemClick; it keeps the last captured value between clicks.
     */
    private DynamicObject currentObj = null;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // Only a list opening carries a list filter parameter; selecting "entryentity1" makes the
        // list filter work on that entry and not on the header alone.
        if (e.getFormShowParameter() instanceof ListShowParameter) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setSelectEntity("entryentity1");
        }
    }

    @Override
    public void entryHyperLinkClick(EntryHyperLinkClickEvent entryHyperLinkClickEvent) {
        super.entryHyperLinkClick(entryHyperLinkClickEvent);
        String fieldName = entryHyperLinkClickEvent.getFieldName();
        // Two lookups: the entry primary key gives that row's statement number, and the statement
        // number is then matched on billno of "scp_check" to get the bill id.
        if ("checkbillno1".equals(fieldName)) {
            Object pkVal = entryHyperLinkClickEvent.getEntryPk();
            QFilter qf = new QFilter("entryentity1.id", "=", pkVal);
            // Filtering on entryentity1.id joins the invoice to that single entry row, so
            // checkbillno1 is the clicked row's value.
            DynamicObject checkObj = QueryServiceHelper.queryOne("scp_invoice", "id,billno,entryentity1.checkbillno1 checkbillno1", new QFilter[]{qf});
            String checkBillNo = checkObj.getString(fieldName);//checkbillBillNO
            QFilter qfcheck = new QFilter("billno", "=", checkBillNo);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("scp_check","id,billno", new QFilter[]{qfcheck});
            // When no statement bill has that number, nothing opens and the click ends without a
            // message.
            if (null != dynamicObject) {
                BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam("scp_check", ShowType.MainNewTabPage,
                        OperationStatus.VIEW, dynamicObject.getLong("id"), null, null);
                this.getView().showForm(showParam);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperLinkClick) {
        String fieldName = hyperLinkClick.getHyperLinkClickEvent().getFieldName();
        // Header version of the same lookup: the invoice id gives its header statement number,
        // which is then matched on billno.
        if ("checkbillno".equals(fieldName)) {//对账单号
            BillList list = this.getView().getControl("billlistap");
            // The invoice is taken from the list control's current selected row, not from the
            // click event.
            Object pkVal = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            Map<String, Object> idMap = new HashMap<>(1);
            idMap.put("id", pkVal);
            DynamicObject checkObj = ORMUtil.querySingleByPro("scp_invoice", "id,billno,checkbillno", idMap);
            String checkBillNo = checkObj.getString(fieldName);//checkbillBillNO
            Map<String, Object> billnoMap = new HashMap<>(1);
            billnoMap.put("billno", checkBillNo);
            DynamicObject dynamicObject = ORMUtil.querySingleByPro("scp_check", "id,billno",billnoMap);
            if (null != dynamicObject) {
                BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam("scp_check", ShowType.MainNewTabPage,
                        OperationStatus.VIEW, dynamicObject.getLong("id"), null, null);
                this.getView().showForm(showParam);
                // The event is cancelled only after the statement form is shown; when no statement
                // matches, the list's default hyperlink handling goes ahead.
                hyperLinkClick.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String clickKey = evt.getItemKey();
        switch (clickKey) {
            case "tblviewinvoice":
                //查看发票
                String invAddress = currentObj.getString("invaddress");
                this.getView().openUrl(invAddress);
                break;
            case "bar_revoke":
                IListView listView = (IListView) this.getView();
                String entityNumber = listView.getBillFormId();
                // Every selected row is revoked in one call, using the list's own bill form id.
                Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
                OperationResult operationResult = ScpBillRevokeHelper.revokeListBill(primaryKeyValues, entityNumber);
                // The result is shown and the list refreshed only for a non-null result, so the
                // rows show their state after revocation.
                if (operationResult != null) {
                    listView.showOperationResult(operationResult);
                    listView.invokeOperation("refresh");
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String clickKey = evt.getItemKey();
        // A blank item key has nothing to check, and the click goes on without a veto.
        if (StringUtils.isEmpty(clickKey)) {
            return;
        }
        if (clickKey.equals("tblloginput") || clickKey.equals("tblviewinvoice")) {
            // With no selected invoice the click is cancelled, so itemClick never reads a null
            // currentObj for these keys.
            currentObj = BillFormUtil.getSelectData(this.getView(), "scp_invoice");
            if (currentObj == null) {
                evt.setCancel(true);
                return;
            }
        }
        switch (clickKey) {
            case "tblviewinvoice":
                //查看发票
                String invAddress = currentObj.getString("invaddress");
                if (invAddress == null || invAddress.isEmpty()
                        || (!invAddress.startsWith("https://") && !invAddress.startsWith("http://"))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("发票下载地址为空或无效，不能下载浏览。", "ScpInvoiceListPlugin_0", "scm-scp-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterArrayList = e.getQFilters();
        // The invoice filter is added to the same list after the base class has added its own
        // filters.
        ScpCoreListFilterHelper.setInvoiceFilter(filterArrayList);
    }

}
