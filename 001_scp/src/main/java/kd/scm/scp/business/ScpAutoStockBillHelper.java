/*
 * Turns material rows of a consumption bill that point at a purchase order into push parameters,
 * writes generated bill numbers back onto those rows, and decides for each organization whether a
 * receipt bill, receipt notice or in-stock bill is created automatically. buildParam is called
 * once per row and fills three caller-owned collections: order id to entry ids, order entry id to
 * a list of parameter maps, and the ids of the rows used. Each parameter map comes from
 * assembleCosmicParam, which suffixes every key with the order entry id and appends
 * SDK-transferred extension values. updateSalOutStockReceiptBillNO takes a result map keyed by
 * material row id, loads the scp_saloutstock bills owning those rows, sets autorecbillno and
 * saves. The three verify methods read the same per-organization system parameters, but each
 * decides the result in its own way.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ParamUtil;

/**
 * desc: 寄售消耗单-推送各个单据--SRM辅助类
 *
 */
public final class ScpAutoStockBillHelper {
    public static final String PM_PURORDER = "pm_purorderbill";
    public static final String IM_PURRECEIVEBILL = "im_purreceivebill";
    public static final String PM_PURACCEPTBILL = "pm_puracceptbill";

    private static final Log log = LogFactory.getLog(ScpAutoStockBillHelper.class.getName());

    /**
     * 消耗单PM_PURORDER:pushOrderData-单据数据-（订单主键（pom_purorder:pobillid）:[订单行主键（pom_purorder-materialentry:poentryid）]）
     * 消耗单rowSalOutInfoMap-消耗行参数数据-（订单行主键（pom_purorder-materialentry:poentryid）:[{name:value...]）
     * 消耗单salOutEntryIds-材料行明细-（材料行明细id（scp_saloutstock-materialentry:id））
     * autoExtEntryPro-消耗标准扩展字段-（名称:值）
     *
     * @param bill              消耗单单据数据
     * @param row               材料行明细
     * @param pushOrderData     单据数据
     * @param rowSalOutInfoMap  消耗行参数数据
     * @param salOutEntryIds    材料行明细id
     * @param autoExtEntryPro   扩展字段
     * @param isAccept          是否生成验收单
     */
    public static void buildParam(DynamicObject bill, DynamicObject row,
                                  Map<Long, Collection<Long>> pushOrderData,
                                  LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap,
                                  Set<String> salOutEntryIds,
                                  Map<String, String> autoExtEntryPro, Boolean isAccept) {
        // The collections passed in are owned by the caller and grow across calls, so running this
        // over every row of a bill leaves all linked orders, their entries and one parameter map
        // per row.
        String poBillId = row.getString("pobillid");
        String poEntryId = row.getString("poentryid");
        // 跳过无订单数据，不需要回写的行
        if (poBillId.isEmpty() || poEntryId.isEmpty()) {
            return;
        }
        // Only rows carrying both an order id and an order entry id get this far, so
        // salOutEntryIds holds just the rows linked to an order.
        salOutEntryIds.add(row.getString("id"));
        // Entry ids are grouped under their order id: rows (order 100, entry 1) and (100, 2) give
        // {100: [1, 2]}. The HashSet drops a repeated entry id. Long.parseLong throws on text that
        // is not a number.
        Collection<Long> orderEntry = pushOrderData.get(Long.parseLong(poBillId));
        if (orderEntry != null) {
            orderEntry.add(Long.parseLong(poEntryId));
        } else {
            orderEntry = new HashSet<>(16);
            orderEntry.add(Long.parseLong(poEntryId));
            pushOrderData.put(Long.parseLong(poBillId), orderEntry);
        }
        // Parameter maps are listed per order entry, not per row, so two rows pointing at entry 7
        // give two maps under key "7". The LinkedHashMap keeps entries in the order they were
        // first seen.
        List<Map<String, String>> salOutInfoS = rowSalOutInfoMap.get(poEntryId);
        Map<String, String> cosmicParam = ScpAutoStockBillHelper.assembleCosmicParam(poEntryId, bill, row, autoExtEntryPro, isAccept);
        if (salOutInfoS != null) {
            salOutInfoS.add(cosmicParam);
        } else {
            salOutInfoS = new ArrayList<>();
            salOutInfoS.add(cosmicParam);
            rowSalOutInfoMap.put(poEntryId, salOutInfoS);
        }
    }

    /**
     * 组装参数
     *
     * @param poEntryId 订单行id
     * @param bill      消耗单单据数据
     * @param row       材料行明细
     * @param isAccept  是否生成验收单
     */
    private static Map<String, String> assembleCosmicParam(String poEntryId, DynamicObject bill, DynamicObject row,
                                                                             Map<String, String> autoExtEntryPro, Boolean isAccept) {
        // Every key gets the suffix _<poEntryId> so maps for different order entries can be merged
        // without clashing. For entry 7, qty is stored as qty_7.
        Map<String, String> salOutInfoMap = new LinkedHashMap<>(50);
        String billNo = bill.getString("billno");
        String billId = bill.getString("id");
        String entryId = row.getString("id");
        // toPlainString writes the number without exponent notation, so a value of 1E+3 is sent as
        // "1000".
        BigDecimal qty = row.getBigDecimal("qty");//实际消耗数量
        BigDecimal basicQty = row.getBigDecimal("basicqty");
        // Without acceptance the map carries quantity, base quantity, source bill number, id and
        // row id, and optional lot and dates. With acceptance it uses the soubill* keys, leaves
        // out base quantity and adds the row's note.
        if (!isAccept) {
            salOutInfoMap.put("qty_" + poEntryId, qty.toPlainString());
            salOutInfoMap.put("basicqty_" + poEntryId, basicQty.toPlainString());
            salOutInfoMap.put("saloutNo_" + poEntryId, billNo);
            salOutInfoMap.put("saloutId_" + poEntryId, billId);
            salOutInfoMap.put("saloutEntryId_" + poEntryId, entryId);
            // Dates are sent as "yyyy-MM-dd HH:mm:ss" text. A new formatter is made on each call,
            // so no formatter instance is shared between threads.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String suplot1 = row.getString("suplot");
            Date proddate1 = row.getDate("proddate");
            Date duedate1 = row.getDate("duedate");
            // A null lot or date is left out of the map rather than sent as an empty value.
            if (suplot1 != null) {
                salOutInfoMap.put("suplot_" + poEntryId, suplot1);
            }
            if (proddate1 != null) {
                salOutInfoMap.put("proddate_" + poEntryId, sf.format(proddate1));
            }
            if (duedate1 != null) {
                salOutInfoMap.put("duedate_" + poEntryId, sf.format(duedate1));
            }
        } else {
            String note = row.getString("note");
            salOutInfoMap.put("qty_" + poEntryId, qty.toPlainString());
            salOutInfoMap.put("soubillnumber_" + poEntryId, billNo);
            salOutInfoMap.put("soubillid_" + poEntryId, billId);
            salOutInfoMap.put("soubillentryid_" + poEntryId, entryId);
            if (note != null) {
                salOutInfoMap.put("entrycomment_" + poEntryId, note);
            }
        }
        // 增加根据SDK转换标准对扩展字段值获取赋值
        Map<String, String> autoExtStockBill = assembleAutoExtStockBill(row, autoExtEntryPro);
        // Extension values are suffixed the same way and put last, so an extension field named qty
        // would replace the qty_<poEntryId> value set above.
        if (!autoExtStockBill.isEmpty()) {
            for (Map.Entry<String, String> entry : autoExtStockBill.entrySet()) {
                salOutInfoMap.put(entry.getKey() + "_" + poEntryId, entry.getValue());
            }
        }
        return salOutInfoMap;
    }

    /**
     * 调用SDK转换获取数据,并且存入扩展字段
     */
    private static Map<String, String> assembleAutoExtStockBill(DynamicObject bill, Map<String, String> sdkEntryMap) {
        // The caller passes the material row as bill. Whatever the transfer returns is copied into
        // a new insertion-ordered map.
        Map<String, String> extStockData = new LinkedHashMap<>(16);
        // 处理SDK转换逻辑,存入拓展字段
        extStockData.putAll(SDKTransferHelper.executeTransfer(bill, sdkEntryMap));
        return extStockData;
    }

    /**
     * 回调更新，寄售消耗单：更新自动生成单据号
     *
     * @param messageMap 消耗单行id与对应的生成结果信息
     */
    public static void updateSalOutStockReceiptBillNO(Map<String, Object> messageMap) {

        // Keys are material row ids as text and each value must be a Map. A key that is not a
        // number makes Long.valueOf throw, and a value of another type makes the cast throw.
        if (!messageMap.isEmpty()) {
            // 物料明细行id和对应的自动生成单据号
            Map<Long, String> autoNoOfMap = new HashMap<>(16);
            for (Map.Entry<String, Object> entry : messageMap.entrySet()) {
                String entryKey = entry.getKey();
                @SuppressWarnings("unchecked")
                Map<String, Object> msgMap = (Map<String, Object>) entry.getValue();
                Object billstatus = msgMap.get("billstatus");
                // 去掉非正常生成的单据
                if (billstatus == null || "".equals(billstatus)) {
                    continue;
                }
                Object billnumberValue = msgMap.get("billnumber");
                // The bill number may be any object. String.valueOf turns it into text, and a null
                // or empty number skips the entry.
                String billnumber = billnumberValue == null ? null : String.valueOf(billnumberValue);
                if (billnumber == null || billnumber.isEmpty()) {
                    continue;
                }
                // putIfAbsent keeps the first number met for a row id. For example, keys "7" and
                // "07" both parse to 7, and only the first one iterated is kept.
                autoNoOfMap.putIfAbsent(Long.valueOf(entryKey), billnumber);
            }
            if (!autoNoOfMap.isEmpty()) {
                // 写入到寄售消耗单行
                DynamicObject[] dynamicObjects =
                        BusinessDataServiceHelper.load("scp_saloutstock",
                                "id,billno,materialentry.autorecbillno"
                                , new QFilter("materialentry.id", "in", autoNoOfMap.keySet()).toArray());
                // Only bills owning one of the listed rows are loaded, with just id, billno and
                // autorecbillno. Other rows of those bills find no number below and are left
                // unchanged.
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    for (DynamicObject bill : dynamicObjects) {
                        DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                        for (DynamicObject row : rows) {
                            // The lookup works because autoNoOfMap is keyed by Long, the same type
                            // that row.getLong returns.
                            Long entryId = row.getLong("id");
                            String autoBillNo = autoNoOfMap.get(entryId);
                            if (autoBillNo == null || autoBillNo.isEmpty()) {
                                continue;
                            }
                            row.set("autorecbillno", autoBillNo);
                        }
                    }
                }
                // All changed bills are saved in one call after every row has been updated.
                SRMStoreDataTraceHelper.saveStoreData(dynamicObjects);
            }
        }
    }

    /**
     * 判断当前组织是否生成收货单
     *
     * @param unitOrgIds 收货单位
     */
    public static Map<Long, Boolean> verifyAutoReceiptBill(Collection<Long> unitOrgIds) {
        // For each organization, its own isautoreceive overrides the global one when present. When
        // autocreatebilltype is set, the result is true only for "receiptbill" with auto receive
        // on. When it is absent, the auto-receive flag alone decides. Example: org flag "true"
        // with type "inbill" gives false; no org flag, global true and no type gives true.
        String paramKey = "autocreatebilltype";//生成单据类型
        Map<Long, Boolean> resultMap = new HashMap<>(unitOrgIds.size());
        //全局配置
        Boolean isAutoReceive = ParamUtil.getBooleanParam("eae607fb000143ac", "isautoreceive");
        for (Long unitOrg : unitOrgIds) {
            Map<String, Object> sysParaMap = ParamUtil.getSysParameter("eae607fb000143ac", unitOrg.toString());
            Object paramValue = sysParaMap.get(paramKey);
            //判断当前单据设置是否自动新增单据
            Object orgAutoReceive = sysParaMap.get("isautoreceive");
            // Boolean.valueOf(String) is true only for "true", ignoring case. Any other text, such
            // as "1", gives false.
            Boolean orgIsAutoReceive = orgAutoReceive != null ? Boolean.valueOf(orgAutoReceive.toString()) : isAutoReceive;
            if (paramValue != null) {
                if (orgIsAutoReceive && "receiptbill".equals(paramValue)) {
                    resultMap.put(unitOrg, true);
                } else {
                    resultMap.put(unitOrg, false);
                }
            } else {
                resultMap.put(unitOrg, orgIsAutoReceive);
            }
        }
        return resultMap;
    }

    /**
     * 判断当前组织是否生成收货通知单
     *
     * @param unitOrgIds 收货单位
     */
    public static Map<Long, Boolean> verifyAutoReceiptNoticeBill(Collection<Long> unitOrgIds) {
        // 生成单据类型
        String paramKey = "autocreatebilltype";
        // Unlike the receipt-bill check, a missing autocreatebilltype gives false here. True needs
        // auto receive on and the type "receiptnotice".
        Map<Long, Boolean> resultMap = new HashMap<>(unitOrgIds.size());
        //全局配置
        Boolean isAutoReceive = ParamUtil.getBooleanParam("eae607fb000143ac", "isautoreceive");
        for (Long unitOrg : unitOrgIds) {
            Map<String, Object> sysParaMap = ParamUtil.getSysParameter("eae607fb000143ac", unitOrg.toString());
            Object paramValue = sysParaMap.get(paramKey);
            //判断当前单据设置是否自动新增单据
            Object orgAutoReceive = sysParaMap.get("isautoreceive");
            Boolean orgIsAutoReceive = orgAutoReceive != null ? Boolean.valueOf(orgAutoReceive.toString()) : isAutoReceive;
            if (orgIsAutoReceive && "receiptnotice".equals(paramValue)) {
                resultMap.put(unitOrg, true);
            } else {
                resultMap.put(unitOrg, false);
            }
        }
        return resultMap;
    }

    /**
     * 判断当前组织是否生成入库单
     *
     * @param unitOrgIds 收货单位
     */
    public static Map<Long, Boolean> verifyAutoInStockBill(Collection<Long> unitOrgIds) {
        // 生成单据类型
        String paramKey = "autocreatebilltype";
        Map<Long, Boolean> resultMap = new HashMap<>(unitOrgIds.size());
        // Starts false with no global lookup.
        boolean isAutoReceive = Boolean.FALSE;
        for (Long unitOrg : unitOrgIds) {
            Map<String, Object> sysParaMap = ParamUtil.getSysParameter("eae607fb000143ac", unitOrg.toString());
            Object paramValue = sysParaMap.get(paramKey);
            //判断当前单据设置是否自动新增单据
            Object orgAutoReceive = sysParaMap.get("isautoreceive");
            boolean orgIsAutoReceive = orgAutoReceive != null ? Boolean.parseBoolean(orgAutoReceive.toString()) : isAutoReceive;
            // The fallback here is false, so only organizations that set isautoreceive to true
            // themselves and choose "inbill" get true. parseBoolean turns null or any text other
            // than "true" into false.
            if (orgIsAutoReceive && "inbill".equals(paramValue)) {
                resultMap.put(unitOrg, true);
            } else {
                resultMap.put(unitOrg, false);
            }
        }
        return resultMap;
    }
}
