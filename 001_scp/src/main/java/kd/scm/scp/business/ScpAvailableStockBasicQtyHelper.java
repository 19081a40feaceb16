/*
 * Computes available base quantities for purchase order rows and matchable quantities for purchase
 * detail rows. assembleOrderVerifyBasicQty queries order rows by entry identifier and combines the
 * order's available quantity, its base quantity, an already-deducted quantity and the caller's
 * quantity into one figure per row. The detail methods group rows by source bill type, ask the
 * IPurAvailableStockBasicQtyService of the pur application for matchable quantities, and write
 * them back into unmatchqty or unmatchqty3. The remaining methods forward straight to a shared
 * helper or to the same service.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.helper.SRMBillEntityTypeHelper;
import kd.scm.sccore.business.CheckAvailableBasicQtyHelper;
import kd.scm.sccore.business.OrderAvailableStockQtyHelper;

/**
 * 订单及采购明细可用量相关辅助类
 */
public final class ScpAvailableStockBasicQtyHelper {
    private static final Log log = LogFactory.getLog(ScpAvailableStockBasicQtyHelper.class);

    /**
     * 查询订单单据体数据
     * @param coreEntryIds 订单行业务标识
     * @param customParamMap 自定义参数
     * @return 订单数据
     */
    public static List<DynamicObject> queryOrderDataCoreEntryIds(Collection<String> coreEntryIds,
                                                           Map<String, String> customParamMap) {
        // The must-have field list is extended with the value property, sumoutstockbaseqty unless
        // customParamMap names another, so assembleOrderVerifyBasicQty can read it from every
        // returned row.
        Collection<String> properties = OrderAvailableStockQtyHelper.assmibleMustProperties();
        String valueProperty = customParamMap.getOrDefault("valueproperty",
                "sumoutstockbaseqty");
        properties.add(valueProperty);
        String entityFields = SRMBillEntityTypeHelper.getEntityFields("pur_order",
                properties);
        // Matches pur_order material rows whose poentryid is among the given identifiers.
        QFilter filter = new QFilter("materialentry.poentryid",
                "in", coreEntryIds);
        return OrderAvailableStockQtyHelper.queryOrderData(filter, entityFields,
                null, customParamMap);
    }

    /**
     * 组装订单可用量数据
     *
     * @param coreEntryIdBasicQtyMap core业务标识id与业务标识行数量map
     * @return 业务标识与可用量
     */
    public static Map<String, BigDecimal> assembleOrderVerifyBasicQty(Map<String, BigDecimal> coreEntryIdBasicQtyMap,
                                                           Map<String, String> customParamMap) {
        // Null or empty input throws before any query is made.
        if (coreEntryIdBasicQtyMap == null || coreEntryIdBasicQtyMap.isEmpty()) {
            throw new RuntimeException(ResManager
                    .loadKDString("\u53c2\u6570:orderEntryIds\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u5165\u53c2\u3002", "", ""));
        }
        // The value is read from the same valueproperty the query used, with
        // "sumoutstockbaseqty" as the default.
        String valueProperty = customParamMap.getOrDefault("valueproperty",
                "sumoutstockbaseqty");
        // The query is driven by the map's keys, and the caller's quantity for each row is read
        // back by the same key.
        List<DynamicObject> orderData = queryOrderDataCoreEntryIds(coreEntryIdBasicQtyMap.keySet(),
                customParamMap);
        Map<String, BigDecimal> orderAvailableBasicQtyMap = OrderAvailableStockQtyHelper.assembleOrderAvailableBasicQty(orderData);
        Map<Long, BigDecimal> orderBasicQtyMap = OrderAvailableStockQtyHelper.assembleOrderBasicQty(orderData, customParamMap);
        Map<String, BigDecimal> orderAvailableDataMap = new HashMap<>(1024);
        // Each row maps to the smaller of the available quantity and (base quantity − value
        // property + caller quantity). Example: base 100, value property 60 and caller 10 give 50.
        // With available 45 the row maps to 45; with available 70 it maps to 50.
        for (DynamicObject order : orderData) {
            // 业务标识
            String poentryid = order.getString("poentryid");
            // The base quantity is looked up by orderentryid (Long), while the available quantity
            // and the caller quantity are looked up by poentryid text. A missing lookup counts as
            // zero.
            Long entryId = order.getLong("orderentryid");
            BigDecimal coreSumBasicQty = coreEntryIdBasicQtyMap.get(poentryid);
            //订单按最新的汇总扣减数量
            BigDecimal valuePropertyBasicQty = order.getBigDecimal(valueProperty);
            //订单可用量
            BigDecimal orderAvailableBasicQty = orderAvailableBasicQtyMap.getOrDefault(poentryid,
                    BigDecimal.ZERO);
            //订单基本数量
            BigDecimal orderBasicQty = orderBasicQtyMap.getOrDefault(entryId,
                    BigDecimal.ZERO);
            // 订单基本数量-valuePropertyBasicQty+coreSumBasicQty，取与订单可用量中较小者
            BigDecimal availableValueBasicQty = orderBasicQty
                    .subtract(valuePropertyBasicQty).add(coreSumBasicQty);
            // compareTo <= 0 picks the available quantity on a tie. A later row with the same
            // poentryid overwrites an earlier one.
            orderAvailableDataMap.put(poentryid,
                    orderAvailableBasicQty.compareTo(availableValueBasicQty) <= 0
                            ? orderAvailableBasicQty : availableValueBasicQty);
        }
        // The guard avoids serializing the whole map to JSON when info logging is off.
        if (log.isInfoEnabled()) {
            log.info("ScpAvailableStockBasicQtyHelper#getOrderStockBasicQty#rowMap:{}",
                    SerializationUtils.toJsonString(orderAvailableDataMap));
        }
        return orderAvailableDataMap;
    }

    /**
     * 计算采购明细可匹配量组装
     * @param checkData 校验数据：来源单据类型-来源行id
     * @return Map 来源行id与可匹配量
     */
    public static Map<String, BigDecimal> assembleAvailableMatchQty(Map<String, Collection<Long>> checkData) {
        // The service is called with an empty parameter map, and its result is copied into a new
        // HashMap. Callers look quantities up by source row id as text.
        Map<String, String> customParamMap = new HashMap<>(2);
        // 临时数据源集合
        Map<String, BigDecimal> orderAvailableDataMa = new HashMap<>(1024);
        orderAvailableDataMa.putAll((Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("scm",
                "pur", "IPurAvailableStockBasicQtyService",
                "getAvailableMatchQty",
                new Object[]{checkData, customParamMap}));
        return orderAvailableDataMa;
    }

    /**
     * 按采购明细的来源单据类型和来源行id查询可匹配量，写入未匹配数量
     * @param purDetailList 采购明细
     */
    public static void assembleDetailmatchQty(Collection<DynamicObject> purDetailList) {
        // 校验数据：srcbilltype-[entryid,]
        Map<String, Collection<Long>> checkData = new HashMap<>(1024);
        // Row ids are grouped by source bill type: rows (A, 1), (A, 2), (B, 3) give {A: [1, 2], B:
        // [3]}. Long.parseLong throws on an empty or non-numeric entryid.
        for (DynamicObject row : purDetailList) {
            String srcBillType = row.getString("srcbilltype");
            String srcEntryId = row.getString("entryid");
            Collection<Long> stepSrcEntryIds = checkData.get(srcBillType);
            if (stepSrcEntryIds == null) {
                stepSrcEntryIds = new HashSet<>(1024);
            }
            stepSrcEntryIds.add(Long.parseLong(srcEntryId));
            checkData.put(srcBillType, stepSrcEntryIds);
        }
        Map<String, BigDecimal> matchAvailableBasicQty = new HashMap<>(1024);
        // The service is only called when there is at least one row, so empty input makes no
        // remote call.
        if (!checkData.isEmpty()) {
            matchAvailableBasicQty.putAll(assembleAvailableMatchQty(checkData));
        }
        BigDecimal availableMatchQty = null;
        // In the second pass each row looks up its own entryid. A row with no result keeps its
        // current unmatchqty.
        for (DynamicObject row : purDetailList) {
            String srcEntryId = row.getString("entryid");
            availableMatchQty = matchAvailableBasicQty.get(srcEntryId);
            if (availableMatchQty != null) {
                row.set("unmatchqty", availableMatchQty);
            }
        }
    }

    /**
     * 交由核心组件处理采购明细
     */
    public static void assembleDetailBusinessDirect(Collection<DynamicObject> purDetailList) {
        // Passes the rows unchanged to the shared core helper, which works on them in place.
        CheckAvailableBasicQtyHelper.assembleDetailBusinessDirect(purDetailList);
    }

    /**
     * 按采购明细的srcbilltype3和entryid3查询可匹配量，写入unmatchqty3
     *
     * @param purDetailList 采购明细
     */
    public static void modifyDetailmatchQty(Collection<DynamicObject> purDetailList) {
        // 校验数据：srcbilltype3-[entryid3,]
        Map<String, Collection<Long>> checkData = new HashMap<>(1024);
        // Same grouping and write-back as assembleDetailmatchQty, but on srcbilltype3, entryid3
        // and unmatchqty3, so both can run on the same rows without overwriting each other's
        // results.
        for (DynamicObject row : purDetailList) {
            String srcBillType = row.getString("srcbilltype3");
            String srcEntryId = row.getString("entryid3");
            Collection<Long> stepSrcEntryIds = checkData.get(srcBillType);
            if (stepSrcEntryIds == null) {
                stepSrcEntryIds = new HashSet<>(1024);
            }
            stepSrcEntryIds.add(Long.parseLong(srcEntryId));
            checkData.put(srcBillType, stepSrcEntryIds);
        }
        Map<String, BigDecimal> matchAvailableBasicQty = new HashMap<>(1024);
        if (!checkData.isEmpty()) {
            matchAvailableBasicQty.putAll(assembleAvailableMatchQty(checkData));
        }
        BigDecimal availableMatchQty = null;
        for (DynamicObject row : purDetailList) {
            String srcEntryId = row.getString("entryid3");
            availableMatchQty = matchAvailableBasicQty.get(srcEntryId);
            if (availableMatchQty != null) {
                row.set("unmatchqty3", availableMatchQty);
            }
        }
    }

    /**
     * 计算采购订单组织可用量
     * @param orderEntryIds 采购订单行id
     * @param customParamMap 进行匹配的参数
     * @return Map-采购订单-订单行
     */
    public static Map<Long, Map<String, BigDecimal>> assembleOrderAvailableBasicQty(Collection<Long> orderEntryIds,
                                                           Map<String, String> customParamMap) {
        // Forwards the caller's ids and parameters to getOrderStockBasicQty. The result is cast
        // without a check, so a map of another shape only fails when its entries are read.
        return (Map<Long, Map<String, BigDecimal>>) DispatchServiceHelper.invokeBizService("scm",
                "pur", "IPurAvailableStockBasicQtyService",
                "getOrderStockBasicQty",
                new Object[]{orderEntryIds, customParamMap});
    }
}
