/*
 * Static helpers for supplier-side orders (scp_order). They filter bills by confirm status and
 * check whether order entries can still produce a delivery bill. That check compares linked
 * outbound quantity against quantity plus refund quantity, and can add a draft-bill check. They
 * also ask the pur service which orders already have delivery plans, read linked orders by
 * purchase order entry, and write outbound quantities back onto order entries before refreshing
 * confirm status. No state is shared between methods, and every check returns a map or
 * ScpVerifyResult that the caller must inspect.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OrderUtil;
import kd.scm.scp.common.ScpVerifyResult;

public final class ScpOrderBillHelper {
    /**
     * 获取指定确认状态的单据编号集合
     *
     * @param objs            单据集合
     * @param confirmStatusValue 确认状态
     * @return Set<String>
     */
    public static Set<String> getBillNoSetOfConfirmStatus(DynamicObject[] objs, String confirmStatusValue) {
        Set<String> numbers = new HashSet(3);
        for (final DynamicObject bill : objs) {
            String billno = bill.getString("billno");
            // Keeps bills whose number is not blank after trimming and whose cfmstatus equals the
            // given value exactly. For example, (A01, B), (A02, C) and (blank, B) with value B
            // give {A01}. Repeated numbers collapse in the set.
            if (billno.trim().length() > 0
                    && bill.getString("cfmstatus").equals(confirmStatusValue)) {
                numbers.add(billno);
            }
        }
        return numbers;
    }

    @Deprecated
    public static Map<String, Object> verifyOrderCanStock(Set<Long> orderBillIds) {
        // Each order id is paired with an empty entry collection, so only the order-level check
        // has any effect and the draft-bill check receives no entry ids.
        Map<Long, Collection<Long>> checkMap = new HashMap<>(orderBillIds.size());
        orderBillIds.forEach(row -> checkMap.put(row, new HashSet<>(1)));
        return verifyOrderRowCanStock(checkMap);
    }

    /**
     * 校验订单分录是否可以生成发货单
     *
     * @param checkMap 订单ID与其分录ID集合
     * @return Map<String, Object> succed标识校验是否通过，message为校验失败返回内容
     */
    public static Map<String, Object> verifyOrderRowCanStock(Map<Long, Collection<Long>> checkMap) {
        // 订单分录重复生成发货单数量校验
        Map<String, Object> resultMap = new HashMap(3);
        // Starts from the order-level result, so succed is false with a message when none of the
        // orders has an entry left to ship.
        resultMap.putAll(assembleEntryCheckMessage(checkMap.keySet()));
        //发货单分录校验
        Set<String> checkSalOutEntry = new HashSet<>(1024);
        // Entry ids of all orders are flattened into one list and then turned into strings for the
        // draft delivery bill check.
        List<Long> listEntryIds = new ArrayList<>(1024);
        for (Map.Entry<Long, Collection<Long>> entry : checkMap.entrySet()) {
            listEntryIds.addAll(entry.getValue());
        }
        listEntryIds.forEach(row -> checkSalOutEntry.add(row.toString()));
        // The draft-bill check runs only when the verifydraftbill parameter of scp_saloutstock is
        // off. Its putAll replaces any key it shares with the order-level result.
        if (!ScpBillParamHelper.getBooleanBillParam("scp_saloutstock", "verifydraftbill")) {
            resultMap.putAll(ScpSalOutStockBillHelper.verifySalOutDraftData(checkSalOutEntry, Boolean.TRUE));
        }
        // Both collections are emptied before returning, including the caller's checkMap, so the
        // caller cannot reuse that map afterwards.
        listEntryIds.clear();
        checkMap.clear();
        return resultMap;
    }

    /** 订单分录是否可生成发货单
     * @param orderBillIds 订单ID
     */
    public static Map<String, Object> assembleEntryCheckMessage(Set<Long> orderBillIds) {
        Map<String, Object> resultMap = new HashMap(3);
        resultMap.put("succed", Boolean.TRUE);
        Set<Long> allSalOutEntry = assembleAvailableEntry(orderBillIds);
        if (allSalOutEntry.isEmpty()) {
            resultMap.put("succed", Boolean.FALSE);
            String tips = ResManager.loadKDString("你选择的数据已全部生成发货单或确认发货，请发货查询后处理。", "ScpOrderBillHelper_3", "scm-scp-business");
            resultMap.put("message", tips);
        }
        return resultMap;
    }

    /**
     * 筛选已关联出库数量小于（数量+退货数量）的订单分录
     * @param orderBillIds 订单ID
     * @return 仍可生成发货单的订单分录ID
     */
    public static Set<Long> assembleAvailableEntry(Set<Long> orderBillIds) {
        Set<Long> allSalOutEntry = new HashSet<>(16);
        // An entry stays available while relateoutstockqty is below qty plus sumrefundqty. With
        // qty 10 and refund 2, an entry linked for 8 is kept (8 < 12), but one linked for 12 is
        // not. The dataset is closed by try-with-resources.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("",
                "scp_order",
                "id,materialentry.id entryid",
                new QFilter[] {
                        new QFilter("id", "in", orderBillIds).and(QFilter.of("materialentry.relateoutstockqty < ( materialentry.qty + materialentry.sumrefundqty )"))
                },
                "id");) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long entryid = row.getLong("entryid");
                allSalOutEntry.add(entryid);
            }
        }
        return allSalOutEntry;
    }

    /**
     * 订单直接生成发货单之前的校验：已创建交货计划的订单分录不允许直接发货
     * @param selectedRows 选中的行
     * @return 校验结果，数据为不允许直接发货的ID
     */
    public static ScpVerifyResult verifyCanSalOutStock(List<ListSelectedRow> selectedRows) {
        // The remote call maps ids to Booleans; only ids mapped to true are collected as blocked.
        Map<Long, Boolean> executeRemote = executeRemote(selectedRows);

        ScpVerifyResult scpVerifyResult = new ScpVerifyResult();
        Set<Long> errorIds = new HashSet<>(1024);

        for (Map.Entry<Long, Boolean> entry : executeRemote.entrySet()) {
            if (entry.getValue()) {
                errorIds.add(entry.getKey());
            }
        }
        // The message is set even when nothing is blocked, so callers must decide by whether the
        // data set is empty.
        scpVerifyResult.setMessage(ResManager.loadKDString("已创建交货计划，不允许通过订单直接发货。请进入交货计划发货。", "ScpOrderBillHelper_4", "scm-scp-business"));
        scpVerifyResult.setData(errorIds);

        return scpVerifyResult;
    }

    /**
     * If the remote result is not a Map, this cast throws ClassCastException.
     */
    private static Map<Long, Boolean> executeRemote(List<ListSelectedRow> selectedRows){
        return (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("scm", "pur",
                "IPurOrderService", "verifyCanSalOutStock", new Object[] { selectedRows });
    }

    /**
     * 查询采购订单分录关联的订单数据
     * @param poEntryIdValues 采购订单分录id
     * @return 数据
     */
    public static List<DynamicObject> getLinkOrder(Set<String> poEntryIdValues) {
        ORM orm = ORM.create();
        List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
        // An empty id set skips the query and returns an empty list.
        if (!poEntryIdValues.isEmpty()) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "scp_order",
                    "logstatus,materialentry.pobillid pobillid,materialentry.poentryid poentryid,materialentry.qty qty",
                    new QFilter[] {
                            new QFilter("materialentry.poentryid", "in", poEntryIdValues)
                    },
                    "id");) {
                // Grouping on all four selected fields without aggregates leaves one row per
                // distinct combination of status, bill, entry and quantity.
                DataSet groupDataSet = dataSet.groupBy(new String[] {
                        "logstatus", "pobillid", "poentryid", "qty"
                }).finish();
                dynamicObjects.addAll(orm.toPlainDynamicObjectCollection(groupDataSet));
                // The grouped dataset is outside the try resources, so it is closed here by hand.
                groupDataSet.close();
            }
        }
        return dynamicObjects;
    }

    /**
     * 更新订单出库数量及基本单位出库数量
     *
     * @param poEntryBasicQtyMap {poEntryId:qty, poEntryId+"basicqty":basicqty}
     * @param updateScene 更新场景
     */
    public static void updateSrcOrderData(Map<String, BigDecimal> poEntryBasicQtyMap, BillStatusEnum updateScene) {
        // Finds the orders holding any of the map's keys as a purchase order entry id, then loads
        // them in full so their entry rows can be changed.
        Collection<Long> srcOrderIds = new HashSet<>(1024);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("updateSrcOrderData", "scp_order", "id",
                new QFilter[] { new QFilter("materialentry.poentryid", "in", poEntryBasicQtyMap.keySet()) }, "id");) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                srcOrderIds.add(row.getLong("id"));
            }
        }

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(srcOrderIds.toArray(),
                EntityMetadataCache.getDataEntityType("scp_order"));
        for (DynamicObject dynamicObject : dynamicObjects) {

            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("materialentry");
            DynamicObjectType rowsDynamicObjectType = rows.getDynamicObjectType();
            DynamicProperty relateOutStockQtyProperty = rowsDynamicObjectType.getProperty("relateoutstockqty");
            DynamicProperty relateOutStockBaseQtyProperty = rowsDynamicObjectType.getProperty("relateoutstockbaseqty");
            DynamicProperty sumOutStockQtyProperty = rowsDynamicObjectType.getProperty("sumoutstockqty");
            DynamicProperty sumOutStockBaseQtyProperty = rowsDynamicObjectType.getProperty("sumoutstockbaseqty");

            for (DynamicObject row : rows) {
                String poEntryId = row.getString("poentryid");
                // The map carries two keys per purchase order entry: the id for quantity and the
                // id plus basicqty for base quantity, e.g. {1001: 5, 1001basicqty: 50}. A row
                // changes only when both are present.
                BigDecimal orderQty = poEntryBasicQtyMap.get(poEntryId);
                String poEntryIdBasicQtyKey = poEntryId + "basicqty";
                BigDecimal orderBasicQty = poEntryBasicQtyMap.get(poEntryIdBasicQtyKey);
                if (orderBasicQty != null && orderQty != null) {
                    // AUDIT overwrites the cumulative outbound quantities and SAVE overwrites the
                    // linked outbound quantities, each with the given totals rather than adding to
                    // them. Any other scene leaves the row unchanged.
                    if (BillStatusEnum.AUDIT.equals(updateScene)) {
                        // 更新累计出库数量
                        sumOutStockBaseQtyProperty.setValue(row, orderBasicQty);
                        sumOutStockQtyProperty.setValue(row, orderQty);
                    } else if (BillStatusEnum.SAVE.equals(updateScene)) {
                        // 更新已关联出库数量
                        relateOutStockBaseQtyProperty.setValue(row, orderBasicQty);
                        relateOutStockQtyProperty.setValue(row, orderQty);
                    }
                }
            }
        }
        //更新订单确认状态
        OrderUtil.updateOrderCfmStatus(dynamicObjects, new ArrayList<>(poEntryBasicQtyMap.keySet()));

    }
}
