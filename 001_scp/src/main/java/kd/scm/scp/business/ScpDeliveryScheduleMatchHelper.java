/*
 * Supports matching sales outbound rows against delivery schedule rows and purchase orders. The
 * incoming DynamicObjects carry link fields suffixed with 1 (orderbillid1, schedulebillid1,
 * scheduleentryid1, orderentryid1); verifyDraftSaloutStockBill merges check results from the
 * order, schedule and sales outbound helpers, and executeScheduleMatchOrderDeliver groups matched
 * rows by schedule bill and entry before handing them to
 * ScpDeliveryScheduleHelper.pushMultiRowExecute. The query methods build select lists through
 * ScpBillTypeHelper.getEntityFields and derive available quantities inside the select expressions,
 * while getMaxAvailableOrderQty and storeInitStockQty correct order quantities from accumulated
 * receipt and instock amounts. Only the logger is shared between methods.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.sccore.business.OrderAvailableStockQtyHelper;

/**
 * 供应云通用辅助类
 *
 */
public final class ScpDeliveryScheduleMatchHelper {

    /**
     * Used by getMaxAvailableOrderQty to trace its inputs and intermediate values.
     */
    private static final Log log = LogFactory.getLog(ScpDeliveryScheduleMatchHelper.class.getName());

    /**
     * 组装匹配采购订单可发货库存行数据
     *
     * @param dynamicObjectCollection 销售出库单单据
     * @return
     */
    public static List<Long> assembleCanDeliveryData(List<DynamicObject> dynamicObjectCollection) {
        List<Long> canDeliveryEntry = new ArrayList<>(64);
        StringBuilder orderBillIds = new StringBuilder();
        for (DynamicObject bill:dynamicObjectCollection){
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row:materialentry) {
                Long.valueOf(row.getLong("id"));
            }
        }
        return canDeliveryEntry;
    }

    /**
     * 检查未确认采购订单数据
     *
     * @param dynamicObjects 销售出库单单据
     * @return
     */
    public static Map<Long, String> getUnConfirmOrderBillNos(List<DynamicObject> dynamicObjects) {
        // Order ids from all rows go into a set, so rows pointing to the same order are queried
        // once.
        Set<Long> orderBillIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            orderBillIds.add(dynamicObject.getLong("orderbillid1"));
        }
        Map<Long, String> unConfirmBillNoMap = new HashMap<>(16);
        // Only orders among those ids whose cfmstatus equals "A" come back, keyed by id with their
        // bill number; try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "scp_order",
                "id,billno",
                new QFilter[]{new QFilter("id", QCP.in, orderBillIds).and("cfmstatus", QCP.equals, "A")}, "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                unConfirmBillNoMap.put(row.getLong("id"), row.getString("billno"));
            }
        }
        return unConfirmBillNoMap;
    }

    /**
     * 校验选择的匹配采购订单数据正确的
     *
     * @param dynamicObjectCollection 销售出库跳转携带的数据
     * @return
     */
    public static Map<String, Object> verifyDraftSaloutStockBill(List<DynamicObject> dynamicObjectCollection) {
        Set<String> checkScheduleEntry = new HashSet<>(dynamicObjectCollection.size());
        Set<Long> scheduleBillIds = new HashSet<>(dynamicObjectCollection.size());
        Set<Long> orderBillIds = new HashSet<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String orderbillid1 = dynamicObject.getString("orderbillid1");
            String schedulebillid1 = dynamicObject.getString("schedulebillid1");
            String scheduleentryid = dynamicObject.getString("scheduleentryid1");
            // Empty strings and "0" count as no link, so such rows add nothing to the id sets.
            if (!orderbillid1.isEmpty() && !"0".equals(orderbillid1)) {
                orderBillIds.add(Long.parseLong(orderbillid1));
            }
            if (!scheduleentryid.isEmpty() && !"0".equals(scheduleentryid)) {
                checkScheduleEntry.add(scheduleentryid);
            }
            if (!schedulebillid1.isEmpty() && !"0".equals(schedulebillid1)) {
                scheduleBillIds.add(Long.parseLong(schedulebillid1));
            }
        }
        Map<String, Object> resultMap = new HashMap<>(3);

        // The result starts as success; because putAll replaces existing keys, each map merged
        // afterwards can overwrite "succed", and a later check wins over an earlier one with the
        // same key.
        resultMap.put("succed", true);
        // The checks only run when at least one row carries a schedule entry id; otherwise the map
        // holds only the success flag.
        if (!checkScheduleEntry.isEmpty()) {
            resultMap.putAll(ScpOrderBillHelper.assembleEntryCheckMessage(orderBillIds));
            resultMap.putAll(ScpDeliveryScheduleHelper.assembleEntryCheckMessage(scheduleBillIds));
            // 是否控制未提交相同行数据才允许再次提交
            if (!ScpBillParamHelper.getBooleanBillParam("scp_saloutstock", "verifydraftbill")) {
                // The draft check runs only when the verifydraftbill parameter of scp_saloutstock
                // is false.
                resultMap.putAll(ScpSalOutStockBillHelper.verifySalOutDraftData(checkScheduleEntry, false));
            }
            scheduleBillIds.clear();
            checkScheduleEntry.clear();
            orderBillIds.clear();
        }
        return resultMap;
    }

    /**
     * 匹配订单、送货通知处理
     *
     * @return
     */
    public static Map<String, Object> executeScheduleMatchOrderDeliver(List<DynamicObject> dynamicObjectCollection) {
        // The default success flag and empty message stay unless the push result carries the same
        // keys.
        Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed", true);
        returnMap.put("message","");
        Map<Long, Collection<Long>> pushScheduleData = new LinkedHashMap<>(20);
        LinkedHashMap<String, List<Map<String, String>>> rowDeliverInfoMap = new LinkedHashMap<>(56);
        Collection<Long> srcOrderEntryIds = new HashSet<Long>(1024);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Long schedulebillid = dynamicObject.getLong("schedulebillid1");
            Long scheduleentryid = dynamicObject.getLong("scheduleentryid1");
            // Rows lacking a schedule bill id or entry id are skipped entirely, so their order
            // entry ids are not collected either.
            if(!schedulebillid.equals(0L) && !scheduleentryid.equals(0L)) {
                // Example: rows (bill 10, entry 101), (10, 102) and (10, 101) give
                // pushScheduleData {10: [101, 102]} and rowDeliverInfoMap {"101": two parameter
                // maps, "102": one}; the LinkedHashMaps keep first-seen order.
                Collection<Long> collection = pushScheduleData.get(schedulebillid);
                if (collection == null) {
                    collection = new HashSet<>();
                }
                collection.add(scheduleentryid);
                pushScheduleData.put(schedulebillid, collection);
                // One schedule entry can be matched to several order rows, so each entry key holds
                // a list with one parameter map per incoming row.
                List<Map<String, String>> salOutInfoS = rowDeliverInfoMap.get(scheduleentryid.toString());
                if(salOutInfoS != null) {
                    salOutInfoS.add(assembleCosmicSelfParam(dynamicObject));
                }else {
                    salOutInfoS = new ArrayList<Map<String, String>>();
                    salOutInfoS.add(assembleCosmicSelfParam(dynamicObject));
                    rowDeliverInfoMap.put(scheduleentryid.toString(), salOutInfoS);
                }
                // Order entry ids are gathered into a set across all matched rows, so duplicates
                // collapse.
                srcOrderEntryIds.add(dynamicObject.getLong("orderentryid1"));
            }

        }
        // The push result is merged last, replacing the default success flag and message if it
        // returns those keys.
        returnMap.putAll(ScpDeliveryScheduleHelper.pushMultiRowExecute(pushScheduleData,rowDeliverInfoMap,srcOrderEntryIds));
        return returnMap;
    }

    /**
     * 组装传入下游参数
     *
     * @return
     */
    private static Map<String,String> assembleCosmicSelfParam(DynamicObject dynamicObject){
        // Every key ends with the schedule entry id, e.g. for entry 101 the map holds billid_101,
        // billno_101, entryid_101, matchorderbasicqty_101 and unit_101, so maps for different
        // entries never share keys.
        Map<String,String> orderInfoMap = new LinkedHashMap<>(64);
        String scheduleentryid = dynamicObject.getString("scheduleentryid1");
        String billId = dynamicObject.getString("orderbillid1");
        String billNo = dynamicObject.getString("orderbillno1");
        String entryId = dynamicObject.getString("orderentryid1");
        String unit = dynamicObject.getString("unit1.id");
        BigDecimal matchorderbasicqty = dynamicObject.getBigDecimal("matchorderbasicqty1");

        orderInfoMap.put("billid_" + scheduleentryid, billId);
        orderInfoMap.put("billno_" + scheduleentryid, billNo);
        orderInfoMap.put("entryid_" + scheduleentryid, entryId);
        // toPlainString keeps the quantity free of exponent notation, e.g. 1E+2 becomes "100";
        // matchorderbasicqty1 must be non-null or this line throws NullPointerException.
        orderInfoMap.put("matchorderbasicqty_" + scheduleentryid, matchorderbasicqty.toPlainString());
        orderInfoMap.put("unit_" + scheduleentryid, unit);
        return orderInfoMap;
    }

    /**
     * 收货剩余量、入库剩余量取最大值，按送货计划明细汇总
     *
     * @return
     */
    public static Map<String,BigDecimal> getSalOutAvailableQtyMap(List<String> dsEntryIds){
        // Keys are delivery schedule entry ids read as strings, and each value sums over all sales
        // outbound entries linked to that id.
        Map<String,BigDecimal> availableQtyMap = new HashMap<>(16);
        // The aliases sumreceiptqty and suminstockqty hold remaining amounts, basicqty minus the
        // accumulated receipt and instock quantities, not the accumulations themselves.
        try (DataSet salOutDataSet = QueryServiceHelper.queryDataSet("", "scp_saloutstock",
                "materialentry.basicqty basicqty," +
                        "materialentry.entrystatus entrystatus," +
                        "( materialentry.basicqty - materialentry.sumreceiptqty) sumreceiptqty," +
                        "( materialentry.basicqty - materialentry.suminstockqty) suminstockqty," +
                        "materialentry.dsentryid dsentryid," +
                        "materialentry.sumreceiptbaseqty sumreceiptbaseqty," +
                        "materialentry.suminstockbaseqty suminstockbaseqty",
                new QFilter[]{new QFilter("materialentry.dsentryid", QCP.in, dsEntryIds)}, "id")) {
            while (salOutDataSet.hasNext()){
                Row row = salOutDataSet.next();
                String dsentryid = row.getString("dsentryid");
                BigDecimal basicqty = row.getBigDecimal("basicqty");
                String entrystatus = row.getString("entrystatus");
                BigDecimal suminstockqty = row.getBigDecimal("suminstockqty");
                BigDecimal sumreceiptqty = row.getBigDecimal("sumreceiptqty");
                BigDecimal availableQty = availableQtyMap.get(dsentryid);
                // The first row seen for an entry starts its total at zero.
                if (availableQty == null){
                    availableQty = BigDecimal.ZERO;
                }
                BigDecimal maxStockQty = null;
                // Subtracting the larger remaining amount from basicqty yields the smaller
                // accumulated amount: with basicqty 100, receipt 80 and instock 50 the remainders
                // are 20 and 50, so maxStockQty is 100 - 50 = 50.
                if (suminstockqty.compareTo(sumreceiptqty) >= 0){
                    // 拿入库
                    maxStockQty = basicqty.subtract(suminstockqty);
                }else {
                    // 拿收货
                    maxStockQty = basicqty.subtract(sumreceiptqty);
                }
                // For status "B" a zero maxStockQty adds the whole basicqty, otherwise basicqty
                // minus maxStockQty is added, 50 in the example above; status "A" adds the
                // remaining instock alias, and any other status adds nothing but still records the
                // running total.
                if ("B".equals(entrystatus)){
                    if (maxStockQty.compareTo(BigDecimal.ZERO) == 0){
                        // 满入库
                        availableQty = availableQty.add(basicqty);
                    }else {
                        // 未满入库
                        availableQty = availableQty.add(basicqty.subtract(maxStockQty));
                    }
                }else if ("A".equals(entrystatus)){
                    availableQty = availableQty.add(suminstockqty);

                }
                availableQtyMap.put(dsentryid,availableQty);
            }
        }
        return availableQtyMap;
    }

    /**
     * The returned DataSet stays open and the caller must close it; header fields such as billno
     * appear bare, entry fields are aliased to their keys, and rows are ordered by bill number.
     */
    public static DataSet getScheduleDeliverData(List<Long> entryIds){
        Set<String> properties = new HashSet<>(64);
        properties.add("billno");
        properties.add("org");
        properties.add("supplier");
        properties.add("material");
        properties.add("basicunit");
        properties.add("unit");
        properties.add("deliverydate");
        properties.add("promisebasicqty");
        properties.add("promiseqty");
        properties.add("promisedate");
        properties.add("entryrcvorg");
        properties.add("estimateddeliverydate");
        properties.add("warehouse");
        properties.add("deliaddr");
        String entityFields = ScpBillTypeHelper.getEntityFields("scp_scheduledelivery", properties);
        return QueryServiceHelper.queryDataSet("", "scp_scheduledelivery",
                "id schedulebillid,materialentry.id scheduleentryid," + entityFields,
                new QFilter[]{new QFilter("materialentry.id", QCP.in, entryIds)}, "billno");
    }

    /**
     * Marked deprecated; getDeliverOrderCollectionData builds the same columns except
     * materialentry.id orderentryid and returns objects instead of an open DataSet.
     */
    @Deprecated
    public static DataSet getDeliverOrderData(QFilter qFilter) {
        // The collection from assmibleMustProperties must be modifiable, since four more keys are
        // added to it.
        Collection<String> properties = OrderAvailableStockQtyHelper.assmibleMustProperties();
        properties.add("org");
        properties.add("supplier");
        properties.add("entryrcvorg");
        properties.add("qty");
        String entityFields = ScpBillTypeHelper.getEntityFields("scp_order", properties);
        // Available quantities add refunds back: with basicqty 100, sumoutstockbaseqty 60 and
        // sumrefundbaseqty 10, availableqty is 100 - 60 + 10 = 50; receipt and instock
        // availability follow the same pattern, and auditdate ascending puts the earliest audited
        // orders first.
        return QueryServiceHelper.queryDataSet("", "scp_order",
                "id orderbillid,billno orderbillno,auditdate orderauditdate,materialentry.id orderentryid,materialentry.seq orderseq," +
                        "( materialentry.basicqty - materialentry.sumoutstockbaseqty + materialentry.sumrefundbaseqty) availableqty," +
                        "( materialentry.basicqty - materialentry.sumreceiptbaseqty + materialentry.sumrefundbaseqty) availablereceiptqty," +
                        "( materialentry.basicqty - materialentry.suminstockbaseqty + materialentry.sumrefundbaseqty) availableinstockqty," +
                        entityFields,
                new QFilter[]{qFilter}, "auditdate asc");
    }

    public static List<DynamicObject> getDeliverOrderCollectionData(QFilter qFilter) {
        Collection<String> properties = OrderAvailableStockQtyHelper.assmibleMustProperties();
        properties.add("org");
        properties.add("supplier");
        properties.add("entryrcvorg");
        properties.add("qty");
        String entityFields = ScpBillTypeHelper.getEntityFields("scp_order", properties);
        // Same columns and ordering as getDeliverOrderData without orderentryid, loaded through
        // OrderAvailableStockQtyHelper.queryOrderData with a new empty HashMap as its last
        // argument.
        return OrderAvailableStockQtyHelper.queryOrderData(qFilter,
                "id orderbillid,billno orderbillno,auditdate orderauditdate,materialentry.seq orderseq," +
                        "( materialentry.basicqty - materialentry.sumoutstockbaseqty + materialentry.sumrefundbaseqty) availableqty," +
                        "( materialentry.basicqty - materialentry.sumreceiptbaseqty + materialentry.sumrefundbaseqty) availablereceiptqty," +
                        "( materialentry.basicqty - materialentry.suminstockbaseqty + materialentry.sumrefundbaseqty) availableinstockqty," +
                        entityFields,
                "auditdate asc", new HashMap<>());
    }


    public static BigDecimal getMaxAvailableOrderQty(BigDecimal basicQty, BigDecimal relateoutstockbaseqty, BigDecimal sumrefundbaseqty,
                                                     BigDecimal availableSalOutQty, BigDecimal availableReceiptQty, BigDecimal availableInStockQty){
        // Double.MAX_VALUE acts as a sentinel so a null receipt or instock availability is simply
        // ignored; if both are null and the correction below does not run, this sentinel is
        // returned.
        BigDecimal minQty = BigDecimal.valueOf(Double.MAX_VALUE);
        // The guard avoids building the String.valueOf arguments when info logging is off.
        if (log.isInfoEnabled()){
            log.info("MaxAvailableOrderQty#basicQty:{},relateoutstockbaseqty:{},sumrefundbaseqty:{},availableSalOutQty:{},availableReceiptQty:{},availableInStockQty:{}",
                    String.valueOf(basicQty), String.valueOf(relateoutstockbaseqty), String.valueOf(sumrefundbaseqty),
                    String.valueOf(availableSalOutQty), String.valueOf(availableReceiptQty), String.valueOf(availableInStockQty));
        }
        if (availableInStockQty != null && minQty.compareTo(availableInStockQty) > 0){
            minQty = availableInStockQty;
        }
        if (availableReceiptQty != null && minQty.compareTo(availableReceiptQty) > 0){
            minQty = availableReceiptQty;
        }
        /**
         * 按订单已送货基本数量与已收货/入库消耗的数量修正可出库数量
         */
        BigDecimal fixedAvailableSalOutQty = BigDecimal.ZERO;
        // When all three correction inputs are present, the result is replaced by the corrected
        // outbound quantity, and the minimum above only feeds actMaxStockBillQty.
        if (availableSalOutQty != null && relateoutstockbaseqty != null && sumrefundbaseqty != null){
            BigDecimal actOrderBasicQty = basicQty.add(sumrefundbaseqty);
            BigDecimal actMaxStockBillQty = actOrderBasicQty.subtract(minQty);
            // Trace with basicQty 100, refund 0, receipt 70 and instock 80: minQty 70,
            // actMaxStockBillQty 30; relateoutstock 40 gives sub 10 and result 100 - 40 = 60,
            // relateoutstock 20 gives sub -10 and result 100 - 10 - 20 = 70, and relateoutstock 30
            // gives sub 0 and returns availableSalOutQty unchanged.
            BigDecimal subBasicQty = relateoutstockbaseqty.subtract(actMaxStockBillQty);
            if (subBasicQty.compareTo(BigDecimal.ZERO) > 0){
                fixedAvailableSalOutQty = actOrderBasicQty.subtract(relateoutstockbaseqty);
            }else if (subBasicQty.compareTo(BigDecimal.ZERO) < 0){
                fixedAvailableSalOutQty = actOrderBasicQty.subtract(subBasicQty.abs()).subtract(relateoutstockbaseqty);
            }else {
                fixedAvailableSalOutQty = availableSalOutQty;
            }
            minQty = fixedAvailableSalOutQty;
            if (log.isInfoEnabled()) {
                log.info("actOrderBasicQty:{},actMaxStockBillQty:{}:subBasicQty:{},fixedAvailableSalOutQty:{}", String.valueOf(actOrderBasicQty), String.valueOf(actMaxStockBillQty),
                        String.valueOf(subBasicQty), String.valueOf(fixedAvailableSalOutQty));
            }
        }
        return minQty;
    }

    /**
     * The passed filter is changed in place by the two and() calls, so the caller's QFilter keeps
     * these extra conditions after the call.
     */
    public static void storeInitStockQty(QFilter qFilter){
        // 已经入库或者收货的
        qFilter.and(new QFilter("materialentry.sumreceiptbaseqty", QCP.large_than, BigDecimal.ZERO).or(new QFilter("materialentry.suminstockbaseqty", QCP.large_than, BigDecimal.ZERO)));
        // 已送货基本数量或出库累计基本数量为0
        qFilter.and(new QFilter("materialentry.relateoutstockbaseqty", QCP.equals, BigDecimal.ZERO).or(new QFilter("materialentry.sumoutstockbaseqty", QCP.equals, BigDecimal.ZERO)));
        // Loads order entries with material, units and accumulated quantities so they can be
        // rewritten and handed on for storing.
        DynamicObject[] orders = BusinessDataServiceHelper.load("scp_order", "materialentry.material,materialentry.basicunit,materialentry.unit,"
                + "materialentry.relateoutstockqty,materialentry.sumoutstockqty,"
                + "materialentry.relateoutstockbaseqty,materialentry.sumoutstockbaseqty,"
                + "materialentry.sumreceiptbaseqty,materialentry.suminstockbaseqty,", new QFilter[]{qFilter});
        if (orders != null){
            for (DynamicObject order : orders) {
                DynamicObjectCollection rows = order.getDynamicObjectCollection("materialentry");
                // Property handles are taken once per order from the entry type and then used to
                // write each row.
                DynamicObjectType rowsDynamicObjectType = rows.getDynamicObjectType();
                DynamicProperty relateoutstockbaseqtyPro = rowsDynamicObjectType.getProperty("relateoutstockbaseqty");
                DynamicProperty relateoutstockqtyPro = rowsDynamicObjectType.getProperty("relateoutstockqty");
                DynamicProperty sumoutstockqtyPro = rowsDynamicObjectType.getProperty("sumoutstockqty");
                DynamicProperty sumoutstockbaseqtyPro = rowsDynamicObjectType.getProperty("sumoutstockbaseqty");

                for (DynamicObject row : rows) {
                    BigDecimal relateoutstockbaseqty = row.getBigDecimal("relateoutstockbaseqty");
                    BigDecimal relateoutstockqty = row.getBigDecimal("relateoutstockqty");
                    BigDecimal sumoutstockqty = row.getBigDecimal("sumoutstockqty");
                    BigDecimal sumoutstockbaseqty = row.getBigDecimal("sumoutstockbaseqty");
                    DynamicObject material = row.getDynamicObject("material");
                    DynamicObject basicunit = row.getDynamicObject("basicunit");
                    DynamicObject unit = row.getDynamicObject("unit");
                    BigDecimal sumreceiptbaseqty = row.getBigDecimal("sumreceiptbaseqty");
                    BigDecimal suminstockbaseqty = row.getBigDecimal("suminstockbaseqty");
                    // The larger of accumulated receipt and instock base quantity is taken, e.g.
                    // receipt 80 and instock 50 give 80, then converted from the basic unit to the
                    // row's unit through CommonUtil.getDesQtyConv.
                    BigDecimal maxStockBasicQty = sumreceiptbaseqty.compareTo(suminstockbaseqty) >= 0 ? sumreceiptbaseqty : suminstockbaseqty;
                    BigDecimal maxStockQty = CommonUtil.getDesQtyConv(material, basicunit, maxStockBasicQty, unit);
                    /**
                     * 存量出库只要处理出库累计数量和已送货数量
                     */
                    if(relateoutstockbaseqty.compareTo(BigDecimal.ZERO) != 0 && relateoutstockqty.compareTo(BigDecimal.ZERO) != 0) {
                        if (sumoutstockqty.compareTo(BigDecimal.ZERO) != 0 && sumoutstockbaseqty.compareTo(BigDecimal.ZERO) != 0){
                            continue;
                        }
                        sumoutstockbaseqtyPro.setValue(row, maxStockBasicQty);
                        sumoutstockqtyPro.setValue(row, maxStockQty);
                        continue;
                    }
                    // Remaining rows get all four fields set to the stock quantity, base fields in
                    // the basic unit and the others in the row unit.
                    relateoutstockbaseqtyPro.setValue(row, maxStockBasicQty);
                    sumoutstockbaseqtyPro.setValue(row, maxStockBasicQty);
                    relateoutstockqtyPro.setValue(row, maxStockQty);
                    sumoutstockqtyPro.setValue(row, maxStockQty);
                }
            }
            // Every loaded order, changed or not, goes to SRMStoreDataTraceHelper.saveStoreData in
            // one call.
            SRMStoreDataTraceHelper.saveStoreData(orders);
        }
    }
}
