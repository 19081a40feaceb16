/*
 * Follows a purchase order's downstream bills and opens them in the client view. trackDown asks
 * the BOTP tracker for all bills derived from the given scp_order ids, then takes the id set of
 * the target entity that matches the operation key. It narrows those ids with a tarbilltype query
 * and hands the remaining ids to ScpSaloutStockFormHelper to build a list or single-bill show
 * parameter. When no id survives either step, it shows a "no linked data" tip instead.
 */
package kd.scm.scp.formplugin.formhelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class ScpOrderFormHelper {

    /**
     *订单下游单据下查
     * */
    public static void trackDown(IFormView view, String operateKey, List<Long> pksList) {
        // Result maps each target entity key to the ids of bills of that entity traced from the
        // given orders; it may be null.
        Map<String, HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills("scp_order",
            pksList.toArray(new Long[0]));
        Set<Long> value;
        // Operation keys other than the two cases open nothing and show no message.
        switch (operateKey) {
            case "acceptapplytrackdown":
                value = findTargetBills == null ? null : findTargetBills.get("scp_accept_apply");
                if (value == null || value.size() == 0) {
                    // 没有关联数据
                    view.showTipNotification(ResManager.loadKDString("没有关联数据。", "ScpOrderFormHelper_1", "scm-scp-formplugin", new Object[0]));
                    return;
                } else {
                    QFilter qf = new QFilter("id", "in", value);
                    // Tracker ids are kept only if the acceptance application has tarbilltype "2";
                    // the query sorts by id, so pkIds comes out in ascending order.
                    qf.and("tarbilltype", "=", "2");
                    List<Long> pkIds = new ArrayList<>(8);
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet("ScpOrderFormHelper_SalQuery1", "scp_accept_apply",
                            "id", new QFilter[] {qf}, "id")) {
                        dataSet.forEach(row -> pkIds.add(row.getLong("id")));
                    }
                    // Linked bills can all be filtered out by tarbilltype, and this case gets the
                    // same tip as having no link.
                    if (CollectionUtils.isEmpty(pkIds)) {
                        view.showTipNotification(ResManager.loadKDString("没有关联数据。", "ScpOrderFormHelper_1", "scm-scp-formplugin", new Object[0]));
                        return;
                    }
                    // One remaining id opens that bill in view mode; more ids open a list filtered
                    // to them.
                    view.showForm(ScpSaloutStockFormHelper.getShowAcceptApplyParam(pkIds, "scp_accept_apply"));
                }
                break;
            case "saltrackdown":
                value = findTargetBills == null ? null : findTargetBills.get("scp_saloutstock");
                if (value == null || value.size() == 0) {
                    // 没有关联数据
                    view.showTipNotification(ResManager.loadKDString("没有关联数据。", "ScpOrderFormHelper_1", "scm-scp-formplugin", new Object[0]));
                    return;
                } else {
                    QFilter qf = new QFilter("id", "in", value);
                    // Sales outbound bills are kept only with tarbilltype "1", the counterpart of
                    // the "2" filter above.
                    qf.and("tarbilltype", "=", "1");
                    List<Long> pkIds = new ArrayList<>(8);
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet("ScpOrderFormHelper_SalQuery2", "scp_saloutstock",
                            "id", new QFilter[] {qf}, "id")) {
                        dataSet.forEach(row -> pkIds.add(row.getLong("id")));
                    }
                    if (CollectionUtils.isEmpty(pkIds)) {
                        view.showTipNotification(ResManager.loadKDString("没有关联数据。", "ScpOrderFormHelper_1", "scm-scp-formplugin", new Object[0]));
                        return;
                    }
                    // A non-empty pkIds is guaranteed here, so getShowParam never returns null on
                    // this path.
                    view.showForm(ScpSaloutStockFormHelper.getShowParam(pkIds));
                }
            default:
                break;
        }
    }
}
