/*
 * Supplier-side information page with two entries. "entryentity" shows messages in status "A" for
 * the current user's business partner. "entryentity1" shows notices in status "C" with
 * confirmation status "A" that are open either to all suppliers (supscope "1") or to listed
 * suppliers (supscope "2") that include the user's supplier. Both are loaded after binding,
 * starting from a fresh model row, and the two "more" labels open the full message or notice list.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicFormUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 供应商端-信息
 */
public final class ScpNotifyEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Keys of the two labels that open the full lists.
     */
    private static final String MORE_MESSAGE = "moremessage";
    private static final String MORE_NOTICE = "morenotice";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{MORE_MESSAGE, MORE_NOTICE});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.allotDynamicData();
    }

    /**
     * Select fields per kind; "scp_notice" fields are read from "quo_notice" and "scp_message"
     * fields from "quo_message" below, and any other type gives null.
     */
    public String assembleSelectFields(String type){
        switch (type) {
            case "scp_notice":
                return "id,noticetitle,billdate,org.id org";
            case "scp_message":
                return "id,remark,senddate,sender";
            default:
                return null;
        }
    }

    private void allotDynamicData() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Map<String, Object> statusMap = new HashMap<>();
        Map<String, Map<String, Object>> messageFilterMap = new HashMap<>();
        statusMap.put("=", "A");
        messageFilterMap.put("billstatus", statusMap);
        messageFilterMap.putAll(BizPartnerUtil.assembleBizPartner());//供应商过滤
        // New data is created inside beginInit and endInit, so the model is reset without raising
        // change events and both entries start empty.
        this.getModel().beginInit();
        // 创建一条新数据
        this.getModel().createNewData();
        this.getModel().endInit();
        DynamicObjectCollection dynamicObjectNotice = ORMUtil.queryDynamicObjectCollection("quo_message", this.assembleSelectFields("scp_message"), messageFilterMap);
        // Rows are created only when messages exist; each row's fields are bound by the property
        // names of the entry's type.
        if (dynamicObjectNotice != null && dynamicObjectNotice.size() > 0) {
            List<String> propertiesEntity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity("entryentity").getDynamicObjectType());
            model.batchCreateNewEntryRow("entryentity", DynamicFormUtil.batchBindData(dynamicObjectNotice, propertiesEntity, ""));
            this.getView().updateView("entryentity");
        }

        // Matches billstatus "C" and cfmstatus "A" and either supscope "1" or supscope "2" with an
        // entry supplier among the user's suppliers.
        QFilter[] qFilters = new QFilter[] {new QFilter("billstatus", "=", "C").and(new QFilter("cfmstatus", "=", "A")).and(new QFilter("supscope", "=", "1").or(
                        new QFilter("supscope", "=", "2").and(new QFilter("entryentity.supplier", "in",BizPartnerUtil.getSupplierByUserOfBizPartner()))))};

        DynamicObjectCollection dynamicObjectMessage = ORMUtil.queryDynamicObjectCollection("quo_notice", this.assembleSelectFields("scp_notice"),qFilters,"");
        if (dynamicObjectMessage != null) {
            // Cloning and clearing gives an empty collection of the same type to hold the rows
            // after duplicates are removed.
            DynamicObjectCollection newMessage =(DynamicObjectCollection) dynamicObjectMessage.clone();
            newMessage.clear();
            Map<String, DynamicObject> newMessageMap = new HashMap<>();
            if (dynamicObjectMessage.size() > 0) {
                // Existing rows are removed first, so the entry holds only this query's notices.
                this.getModel().deleteEntryData("entryentity1");
                List<String> propertiesEntity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity("entryentity1").getDynamicObjectType());
                // Keying by id keeps one row per notice id, with a later duplicate replacing an
                // earlier one; the HashMap does not keep query order.
                for (DynamicObject message : dynamicObjectMessage) {
                    newMessageMap.put(message.getString("id"), message);
                }
                for (Map.Entry<String, DynamicObject> entry : newMessageMap.entrySet()) {
                    newMessage.add(entry.getValue());
                }
                model.batchCreateNewEntryRow("entryentity1", DynamicFormUtil.batchBindData(newMessage, propertiesEntity, ""));
                this.getView().updateView("entryentity1");
            }


        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Both registered click sources are labels; each key opens its list form with empty custom
        // parameters.
        Label label = (Label) evt.getSource();
        String clickKey = label.getKey();
        ListShowParameter param = null;
        switch (clickKey) {
            case MORE_MESSAGE:
                param = BillFormUtil.assembleShowListFormParam("quo_message", new HashMap<>(), null);
                break;
            case MORE_NOTICE:
                param = BillFormUtil.assembleShowListFormParam("quo_notice", new HashMap<>(), null);
                break;
            default:
                break;
        }
        this.getView().showForm(param);
    }

}
