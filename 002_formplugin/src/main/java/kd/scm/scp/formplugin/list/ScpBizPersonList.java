/*
 * List plugin for collaboration salespersons that limits rows to the current business partner and
 * guards enabling and disabling. setFilter adds the business-partner filter unless the list was
 * opened with isPurchaser set to the string "true". Before the enable or disable button runs,
 * beforeItemClick checks each selected row with bizPartnerIsAdmin and cancels the click if any row
 * belongs to a partner the current user does not administer.
 */
package kd.scm.scp.formplugin.list;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.BizPartnerUtil;

public class ScpBizPersonList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The match is against the string "true", so a Boolean custom parameter would not skip the
        // partner filter.
        if(customParams != null && "true".equals(customParams.get("isPurchaser"))) { //采购员不按商务伙伴过滤
           return;
        }else{
            qFilters.add(BizPartnerUtil.assembleQFilterBizPartner());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        BillList list = (BillList)  getView().getControl("billlistap");
        StringBuilder sb = new StringBuilder();
        boolean isAdmin = false;
        switch (key) {
            case "tbldisable":
            case "tblenable":
                 // Each selected row costs one bill load and one query; the collected row labels
                 // only decide whether to cancel, because the message shown is generic.
                 for (ListSelectedRow object : list.getSelectedRows()) {
                    int selectedIndex = object.getRowKey();
                    // Example: rows 1 and 3 are selected, and the user is admin only of row 1's
                    // partner, so sb gets the label for row 3 and the click is cancelled.
                    isAdmin = bizPartnerIsAdmin(object.getPrimaryKeyValue());
                    if(!isAdmin){
                        String desc = MessageFormat.format(ResManager.loadKDString("第{0}行", "ScpBizPersonList_1",
                                "scm-scp-formplugin", new Object[0]), selectedIndex);
                        sb.append(desc).append(System.lineSeparator());
                    }
                }
                break;
            default:
                break;
        }
        // For other buttons sb stays empty, so they are never cancelled here.
        if(StringUtils.isNotEmpty(sb.toString())){
            String title = ResManager.loadKDString("您不是供应商管理员，不允许启用/禁用协同业务员", "ScpBizPersonList_2", "scm-scp-formplugin",
                    new Object[0]);
            this.getView().showMessage(title);
            evt.setCancel(true);
        }
    }

    /**
     * Loads the salesperson, takes its business partner's key, and counts bos_bizpartneruser rows
     * that mark the current user as admin of that partner; any match returns true.
     */
    public static final boolean bizPartnerIsAdmin(Object supplierUserId) {

        DynamicObject supplierUser = BusinessDataServiceHelper.loadSingle(supplierUserId, "scp_bizperson");
        List<Long> pkIds = new ArrayList<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BizPartnerUtil", "bos_bizpartneruser",
                "bizpartner,user", new QFilter[] {new QFilter("isadmin", "=", "1").and(new QFilter("bizpartner", "in", supplierUser.getDynamicObject("bizpartner").getPkValue()))
                        .and(new QFilter("user", "=", Long.valueOf(RequestContext.get().getCurrUserId())))}, "user")) {
                dataSet.forEach(row -> pkIds.add(row.getLong("user")));
        }
        return pkIds.size()>0;
    }

}
