/*
 * Static helpers for delivery bills and their entries (the materialentry collection); none of them
 * keeps state between calls, and the logger is the only shared field. One group reads bill entries
 * into maps and sets keyed by order, order entry or schedule entry. A second group finds or
 * removes automatic receipt documents, locally through queries and business services and remotely
 * through K3CloudUtil requests. Another group checks for draft bills, sends back shipped
 * quantities and totals the quantity each order entry has already used. Methods that report an
 * outcome return a map whose "succed" key holds a Boolean and, in most cases, a "message" key.
 */
package kd.scm.scp.business;

import com.alibaba.fastjson.JSONArray;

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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.helper.transfer.SRMTransferDataHelper;
import kd.scm.common.helper.transfer.entity.TransferInfo;
import kd.scm.common.k3cloud.util.K3CloudUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.scp.business.transfer.AutoStockSupportDefault;

import net.sf.json.JSONObject;

/**
 * 发货单相关Helper，当前类中收纳与业务相关的代码逻辑
 */
public final class ScpSalOutStockBillHelper {

    private static final Log log = LogFactory.getLog(ScpSalOutStockBillHelper.class.getName());

    /**
     * 清除发货单对应的云星空采购收货单，调用云星空的删除接口实现。
     */
    public static Map<String, Object> clearXKAutoReceiptInfo(DynamicObject[] dynamicObjects) {
        // The result starts as a success with an empty message; later steps can only turn it into
        // a failure, so a caller reads "succed" first and shows "message" only when it is false.
        Map<String, Object> resultOfMap = new HashMap<>(2);
        resultOfMap.put("succed", Boolean.TRUE);
        resultOfMap.put("message", "");
        // The set drops repeated bill IDs, so each one appears once in the remote filter.
        Set<String> idSet = new HashSet<>(1024);
        for (DynamicObject dyn : dynamicObjects) {
            idSet.add(dyn.getString("id"));
        }
        // 拼接发货单ID作为收货单查询条件
        StringBuilder idStr = new StringBuilder();
        // Each ID is put in single quotes and followed by a comma; IDs 11 and 12 give
        // "'11','12',", and the trailing comma is cut off just below.
        for (String id : idSet) {
            idStr.append("'").append(id).append("'").append(",");
        }
        String str = "";
        // With no input bills the builder is empty and str stays an empty string.
        if (idStr.length() > 0) {
            str = idStr.subSequence(0, idStr.toString().length() - 1).toString();
        }
        //校验云星空采购收货单据状态
        Map<String, Object> paramMap = new HashMap<>(1024);
        // Asks the remote system for the ID and document status of every receive bill whose
        // F_CQ_SalDeliId field matches one of these delivery bill IDs; the zero paging values are
        // sent as they are.
        paramMap.put("FormId", "PUR_ReceiveBill");
        paramMap.put("FieldKeys", "FID,FDocumentStatus");
        paramMap.put("FilterString", "F_CQ_SalDeliId in (" + str + ")");
        paramMap.put("OrderString", "");
        paramMap.put("TopRowCount", 0);
        paramMap.put("StartRow", 0);
        paramMap.put("Limit", 0);
        Object querReturnStr = K3CloudUtil.sendStandardRequest(paramMap, "ExecuteBillQuery", null);
        // The reply is parsed as a JSON array with one inner list per receive bill, in FieldKeys
        // order: index 0 is FID and index 1 is FDocumentStatus.
        List<Object> returnList = JSONArray.parseArray(String.valueOf(querReturnStr));
        Set<Object> XKIdSet = new HashSet<>(1024);
        if (returnList.size() > 0) {
            for (Object obj : returnList) {
                List<Object> objList = (List) obj;
                // Any returned receipt whose status is outside Z, D and A stops the scan and marks
                // the result as failed. Receipt IDs collected before that row are discarded, so
                // the delete below does not run.
                if (!objList.get(1).equals("Z") && !objList.get(1).equals("D") && !objList.get(1).equals("A")) {
                    resultOfMap.put("succed", Boolean.FALSE);
                    resultOfMap.put("message", ResManager.loadKDString(
                            "发货单采购方正在处理中，不能撤销发货，如需修改，请联系采购员删除对应收货单。",
                            "ScpBillUnauditPlugin_1", "scm-scp-opplugin", new Object[0]));
                    XKIdSet.clear();
                    break;
                }
                // Reached only for receive bills whose status is Z, D or A; their IDs are the ones
                // that may be deleted.
                XKIdSet.add(objList.get(0));
            }
        }
        // The delete runs only when at least one receive bill was collected and no row stopped the
        // scan.
        if (XKIdSet.size() > 0) {
            idStr.setLength(0);
            // The receive bill IDs are joined without quotes, so IDs 501 and 502 become "501,502".
            for (Object id : XKIdSet) {
                idStr.append(id).append(",");
            }
            String idStr1 = "";
            if (idStr.length() > 0) {
                idStr1 = idStr.subSequence(0, idStr.toString().length() - 1).toString();
            }
            // The query keys are removed first so they are not sent with the delete request that
            // reuses this map.
            paramMap.clear();
            paramMap.put("CreateOrgId", 0);
            paramMap.put("Numbers", new ArrayList<String>(1024));
            paramMap.put("Ids", idStr1);
            paramMap.put("NetworkCtrl", "");
            Object deleteReturnStr1 = K3CloudUtil.sendStandardRequest(paramMap, "Delete", "PUR_ReceiveBill");
            StringBuilder errStr = new StringBuilder();
            // A null reply to the delete leaves errStr empty, and the result stays a success.
            if ((null != deleteReturnStr1)) {
                // The reply is read as Result.ResponseStatus.IsSuccess; parseBoolean of the string
                // form treats any value other than "true" (in any case) as false.
                Map<String, Object> resultOfXkDelete = JSONObject.fromObject(deleteReturnStr1);
                Map<String, Object> result = (Map) resultOfXkDelete.get("Result");
                Map<String, Object> responseStatusMap = (Map) result.get("ResponseStatus");
                boolean IsSuccess = Boolean.parseBoolean(String.valueOf(responseStatusMap.get("IsSuccess")));
                if (!IsSuccess) {
                    // When the delete fails, each message in the Errors list becomes one line of
                    // errStr.
                    List<String> errmsgList = (List) responseStatusMap.get("Errors");
                    for (String msg : errmsgList) {
                        errStr.append(msg).append("\n");
                    }
                }
            }
            // In this case the message value is the builder holding the collected error lines.
            if (errStr.length() > 0) {
                resultOfMap.put("succed", Boolean.FALSE);
                resultOfMap.put("message", errStr);
            }
        }
        return resultOfMap;
    }


    /**
     * 按采购订单ID汇总发货单明细对应的采购订单分录ID（去重）
     */
    public static Map<Long, Set<Long>> assembleStdSalOutOrderMap(DynamicObject[] dynamicObjects) {
        // LinkedHashMap keeps order IDs in the order they are first met in the bills.
        Map<Long, Set<Long>> pushOrderData = new LinkedHashMap<>(20);
        Set<Long> poEntryIdSet = null;
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                String poBillId = row.getString("pobillid");
                String poEntryId = row.getString("poentryid");
                // Rows that lack either the order ID or the order entry ID are skipped; both
                // values are parsed with Long.parseLong, so a value that is not a number throws
                // NumberFormatException.
                if (!poBillId.isEmpty() && !poEntryId.isEmpty()) {
                    //记录的采购订单
                    poEntryIdSet = pushOrderData.get(Long.parseLong(poBillId));
                    if (poEntryIdSet == null) {
                        poEntryIdSet = new HashSet<>();
                        poEntryIdSet.add(Long.parseLong(poEntryId));
                        pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
                    } else {
                        poEntryIdSet.add(Long.parseLong(poEntryId));
                        pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
                    }
                }
            }
        }
        return pushOrderData;
    }


    /**
     * 按采购订单分录ID组装发货单的数量、单号、ID、批号及日期信息
     */
    public static Map<String, String> assembleStdSalOutDataMap(DynamicObject[] dynamicObjects) {
        // Returns a flat map whose keys are the field name, an underscore and the order entry ID,
        // with every value as a string.
        Map<String, String> salOutInfoMap = new LinkedHashMap<>(50);
        for (DynamicObject bill : dynamicObjects) {
            String billNo = bill.getString("billno");
            String billId = bill.getString("id");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                String entryId = row.getString("id");
                String poBillId = row.getString("pobillid");
                String poEntryId = row.getString("poentryid");
                BigDecimal qty = row.getBigDecimal("qty");
                // Only entries linked to both an order and an order entry are written, which
                // matches the filter in assembleStdSalOutOrderMap.
                if (!poBillId.isEmpty() && !poEntryId.isEmpty()) {
                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String suplot1 = row.getString("suplot");
                    Date proddate1 = row.getDate("proddate");
                    Date duedate1 = row.getDate("duedate");
                    // 按采购订单分录ID分别存储，避免多行数据互串
                    salOutInfoMap.put("qty" + "_" + poEntryId, qty.toPlainString());
                    salOutInfoMap.put("saloutNo" + "_" + poEntryId, billNo);
                    salOutInfoMap.put("saloutId" + "_" + poEntryId, billId);
                    salOutInfoMap.put("saloutEntryId" + "_" + poEntryId, entryId);
                    // The lot number and the two dates are written only when they are set, and the
                    // dates use the "yyyy-MM-dd HH:mm:ss" pattern.
                    if (suplot1 != null) {
                        salOutInfoMap.put("suplot" + "_" + poEntryId, suplot1);
                    }
                    if (proddate1 != null) {
                        salOutInfoMap.put("proddate" + "_" + poEntryId, sf.format(proddate1));
                    }
                    if (duedate1 != null) {
                        salOutInfoMap.put("duedate" + "_" + poEntryId, sf.format(duedate1));
                    }
                }
            }
        }
        return salOutInfoMap;
    }

    /**
     * Looks up the IDs of im_purreceivebill documents that have any entry whose srcsysbillid
     * equals one of the given bill IDs (as strings). A document that matches through several
     * entries is returned once, and an empty input returns an empty set without running a query.
     */
    public static Set<Long> assembleStdCleanAutoReceive(DynamicObject[] dynamicObjects) {
        Set<Long> imReceiveBillIds = new HashSet<>(dynamicObjects.length);
        Set<String> salOutBillIds = new HashSet<>(dynamicObjects.length);
        //尝试寻找，存在的自动收货单据
        for (DynamicObject bill : dynamicObjects) {
            String billId = bill.getString("id");
            salOutBillIds.add(billId);
        }
        if (!salOutBillIds.isEmpty()) {
            // The current trace ID is passed as the first argument of the query, and
            // try-with-resources closes the DataSet even if reading a row fails.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "im_purreceivebill", "id", new QFilter[]{
                            new QFilter("billentry.srcsysbillid", "in", salOutBillIds)}, "id");) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    imReceiveBillIds.add(row.getLong("id"));
                }
            }
        }
        return imReceiveBillIds;
    }

    /**
     * Same lookup as the array version, but the entity and the link field depend on targetEntity.
     */
    public static Set<Long> assembleStdCleanAutoReceive(List<DynamicObject> dynamicObjects, String targetEntity) {
        Set<Long> imReceiveBillIds = new HashSet<>(dynamicObjects.size());
        Set<String> salOutBillIds = new HashSet<>(dynamicObjects.size());
        Set<Long> salOutPuracceptbillBillIds = new HashSet<>(dynamicObjects.size());
        //尝试寻找，存在的自动收货单据
        for (DynamicObject bill : dynamicObjects) {
            String billId = bill.getString("id");
            salOutBillIds.add(billId);
            salOutPuracceptbillBillIds.add(bill.getLong("id"));
        }
        // pm_puracceptbill documents are matched on billentry.soubillid against the bill IDs as
        // Long values; every other entity is matched on billentry.srcsysbillid against the IDs as
        // strings.
        if ("pm_puracceptbill".equals(targetEntity)) {
            if (!salOutPuracceptbillBillIds.isEmpty()) {
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    targetEntity, "id", new QFilter[]{
                            new QFilter("billentry.soubillid", "in", salOutPuracceptbillBillIds)}, "id");) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        imReceiveBillIds.add(row.getLong("id"));
                    }
                    }
            }
        } else {
            if (!salOutBillIds.isEmpty()) {
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                        targetEntity, "id", new QFilter[]{
                                new QFilter("billentry.srcsysbillid", "in", salOutBillIds)}, "id");) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        imReceiveBillIds.add(row.getLong("id"));
                    }
                    }
            }
        }
        return imReceiveBillIds;
    }

    /**
     * 收集发货单明细上的自动收货单号
     */
    public static Set<String> assembleStdAutoReceiveBillNo(DynamicObject[] dynamicObjects) {
        Set<String> imReceiveBillIds = new HashSet<>(dynamicObjects.length);
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : dynamicObjectCollection) {
                String autorecbillno = row.getString("autorecbillno");
                // Blank or whitespace-only numbers are skipped, but the value stored is the
                // untrimmed one, so " R1" and "R1" would be two separate members.
                if (!autorecbillno.trim().isEmpty()) {
                    imReceiveBillIds.add(autorecbillno);
                }
            }
        }
        return imReceiveBillIds;
    }

    /**
     * 收集单据上的自动收货单号
     */
    public static Set<String> assembleStdAutoReceiveBillNo(List<DynamicObject> dynamicObjects) {
        Set<String> imReceiveBillIds = new HashSet<>(dynamicObjects.size());
        for (DynamicObject bill : dynamicObjects) {
            // This overload reads autorecbillno from each object itself, not from a materialentry
            // collection.
            String autorecbillno = bill.getString("autorecbillno");
            if (!autorecbillno.trim().isEmpty()) {
                imReceiveBillIds.add(autorecbillno);
            }
        }
        return imReceiveBillIds;
    }

    /**
     * EAS自动出库，当前直接返回成功
     */
    public static Map<String, Object> autoEASSalOutStock(DynamicObject[] dynamicObjects) {
        // The bills are not read; the map holds only "succed" = TRUE and has no "message" key.
        Map<String, Object> resultMap = new HashMap<>(3);
        resultMap.put("succed", Boolean.TRUE);
        return resultMap;
    }

    /**
     * 调用集成流程清理发货单关联的自动收货单，并清空发货单明细上的自动收货单号
     */
    public static Map<String, Object> cleanAutoTrdStockBill(DynamicObject[] dynamicObjects,String flowNumber) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "execute succed");
        // Every bill ID goes to the integration flow, including bills whose entries carry no
        // automatic receipt number.
        List<Object> salOutBillIds = new ArrayList<>(dynamicObjects.length);
        Set<String> numberSet = new HashSet<>(16);
        for (DynamicObject bill : dynamicObjects) {
            String billId = bill.getString("id");
            salOutBillIds.add(billId);
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                String autoBillNo = row.getString("autorecbillno");
                // Null or empty numbers are skipped, so numberSet holds only the distinct receipt
                // numbers actually present.
                if (autoBillNo != null && !autoBillNo.isEmpty()) {
                    numberSet.add(autoBillNo);
                }
            }
        }
        log.info(numberSet.toString());
        // When no entry carries a number, neither service is called and the default success result
        // is returned.
        if (!numberSet.isEmpty()) {
            try {
                // Runs the integration flow named by flowNumber over the delivery bill IDs; a
                // non-empty result map replaces the message with its toString form.
                Map<String, Object> iscResultMap =
                        (Map) DispatchServiceHelper.invokeBizService("isc", "iscb",
                        "IscFlowService", "execute", new Object[]{flowNumber, salOutBillIds});
                if (!iscResultMap.isEmpty()) {
                    resultMap.put("message", iscResultMap.toString());
                    resultMap.put("succed", Boolean.TRUE);
                }
                // The receipt numbers on the delivery entries are cleared only after the flow call
                // returns, so a failing flow leaves them in place.
                DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                        "clearSaloutEntryAutoRecBillno", new Object[]{numberSet});
            } catch (Throwable throwable) {
                resultMap.put("message", throwable.getMessage());
                resultMap.put("succed", Boolean.FALSE);
                log.error(ExceptionUtil.getStackTrace(throwable));
            }
        }
        return resultMap;
    }


    /**
     * Hands the bill and the entry map to SDKTransferHelper.executeTransfer and copies its output
     * into a new insertion-ordered map; sdkEntryMap has the same type as the map that
     * assembleAutoExtEntryPro returns.
     */
    public static Map<String, String > assembleAutoExtStockBill(DynamicObject bill, Map<String, String> sdkEntryMap) {
        Map<String, String> extStockData = new LinkedHashMap<>(16);
        extStockData.putAll(SDKTransferHelper.executeTransfer(bill, sdkEntryMap));
        return extStockData;
    }

    /**
     * Reads the "srmautostock" transfer setting; when its type map is empty, no lookup runs and an
     * empty map is returned.
     */
    public static Map<String, String> assembleAutoExtEntryPro() {
        Map<String, String> sdkEntryMap = new LinkedHashMap<>(16);
        TransferInfo transferInfo = SRMTransferDataHelper.getTransferInfo("srmautostock");
        Map<String, Object> transferTypeMap = transferInfo.getTransferTypeMap();
        if (!transferTypeMap.isEmpty()) {
            // When the setting has no number or interface key, the built-in defaults on these
            // lines are used.
            String number = (String)transferTypeMap.getOrDefault("number", "SCM_SCP_AUTOSTOCK_SUPPORT");
            String anInterface = (String)transferTypeMap.getOrDefault("interface",
                    "kd.sdk.scm.scp.extpoint.IAutoStockSupport");
            Class<?> type = null;
            try {
                // The interface is registered by name, and SDKTransferHelper then builds the entry
                // map for that number, with AutoStockSupportDefault as the fallback class.
                type = TypesContainer.getOrRegister(anInterface);
                sdkEntryMap.putAll(SDKTransferHelper.getSDKEntryMap(number, type, AutoStockSupportDefault.class));
            } catch (Throwable throwable) {
                log.error(throwable);
            }
        }
        return sdkEntryMap;
    }

    /**
     * Totals the entry quantity and basic quantity for each schedule entry and sends them to
     * ScpDeliveryScheduleHelper.writeBackRelateSalOutQty. Example: two entries on schedule entry 9
     * with qty 3 and 2 send qty 5 when isSave is true and -5 otherwise. isSave is unboxed, so it
     * must not be null.
     */
    public static void writeBackScheduleQty(DynamicObject[] dynamicObjects, Boolean isSave) {
        Map<Long, Map<String, BigDecimal>> paramMap = new LinkedHashMap<>(56);
        for (DynamicObject bill : dynamicObjects) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                String dsentryid = row.getString("dsentryid");
                // Entries with no schedule link, meaning an empty value or "0", are skipped; any
                // other value must parse as a long.
                if (!dsentryid.isEmpty() && !"0".equals(dsentryid)) {
                    BigDecimal qty = row.getBigDecimal("qty");
                    BigDecimal basicqty = row.getBigDecimal("basicqty");
                    Map<String, BigDecimal> dataMap = paramMap.get(Long.parseLong(dsentryid));
                    if (isSave) {
                        // 保存，组装已发货数
                        if (dataMap != null) {
                            // Several entries that share one schedule entry add up in a single
                            // map, so each schedule entry is written back once.
                            dataMap.put("qty", dataMap.get("qty").add(qty));
                            dataMap.put("basicqty", dataMap.get("basicqty").add(basicqty));
                        } else {
                            dataMap = new HashMap<>(2);
                            dataMap.put("qty", qty);
                            dataMap.put("basicqty", basicqty);
                            paramMap.put(Long.parseLong(dsentryid), dataMap);
                        }
                    } else {
                        // 非保存，回写的已发货数量取负数
                        BigDecimal revertQty = qty.negate();
                        BigDecimal revertBasicQty = basicqty.negate();
                        if (dataMap != null) {
                            dataMap.put("qty", dataMap.get("qty").add(revertQty));
                            dataMap.put("basicqty", dataMap.get("basicqty").add(revertBasicQty));
                        } else {
                            dataMap = new HashMap<>(2);
                            dataMap.put("qty", revertQty);
                            dataMap.put("basicqty", revertBasicQty);
                            paramMap.put(Long.parseLong(dsentryid), dataMap);
                        }
                    }
                }
            }
        }
        // The write-back is called only when at least one linked entry was found.
        if (!paramMap.isEmpty()) {
            // 销售已发货数量回写
            ScpDeliveryScheduleHelper.writeBackRelateSalOutQty(paramMap);
            paramMap.clear();
        }
    }

    /** <p>查询订单分录已存在的草稿状态发货单，返回发货单ID及提示信息</p>
     * @Param: [orderEntryFilterIds, dsDataIsNull]
     * @Return: java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> verifySalOutDraftData(Set<String> orderEntryFilterIds, Boolean dsDataIsNull) {
        Map<String, Object> resultMap = new HashMap<>(3);
        // When dsDataIsNull is true, only drafts whose entry dsentryid equals a single-space
        // string are matched; when it is false, only drafts with any other value are matched.
        QFilter qFilter = dsDataIsNull ? new QFilter("materialentry.dsentryid", "=", " ")
                                       : new QFilter("materialentry.dsentryid", "!=", " ");
        // Draft means billstatus "A"; the query returns one row for each matching entry of each
        // draft bill whose srcentryid is in orderEntryFilterIds.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "scp_saloutstock",
                "id,billno,materialentry.pobillno pobillno,materialentry.srcbillid srcbillid",
                new QFilter[] {new QFilter("materialentry.srcentryid", "in", orderEntryFilterIds)
                            .and(new QFilter("billstatus", "=", "A"))
                            .and(qFilter)}, "id");) {
            Set<Long> salOutStockBillIds = new HashSet<>(16);
            Map<String, Set<String>> poBillNoOfSalOutBillNos = new LinkedHashMap<>(16);
            // A bill with several matching entries comes back several times, and the sets keep
            // each bill ID and each bill number only once.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long salId = row.getLong("id");
                String billno = row.getString("billno");
                String pobillno = row.getString("pobillno");
                salOutStockBillIds.add(salId);
                // Bill numbers are grouped by order number, so the message below has one line per
                // order.
                Set<String> tempSet = poBillNoOfSalOutBillNos.get(pobillno);
                if (tempSet != null) {
                    tempSet.add(billno);
                } else {
                    tempSet = new HashSet<>(16);
                    tempSet.add(billno);
                    poBillNoOfSalOutBillNos.put(pobillno, tempSet);
                }
            }
            // When nothing is found, the map is returned empty with neither "data" nor "message",
            // so a caller can test for the "data" key.
            if (!salOutStockBillIds.isEmpty() && !poBillNoOfSalOutBillNos.isEmpty()) {
                resultMap.put("data", salOutStockBillIds);
                String tips = ResManager.loadKDString("订单", "ScpOrderBillHelper_0", "scm-scp-business", new Object[0]);
                String tips2 = ResManager.loadKDString("已存在草稿状态的发货单", "ScpOrderBillHelper_1",
                        "scm-scp-business", new Object[0]);
                String tips3 = ResManager.loadKDString("请及时处理。", "ScpOrderBillHelper_2",
                        "scm-scp-business", new Object[0]);
                StringBuilder message = new StringBuilder();
                // Each line is the order label, the order number, the draft notice, a full-width
                // comma and the reminder, ending in a tab and a newline.
                poBillNoOfSalOutBillNos.forEach((key, value) ->
                message.append(tips).append(key).append(tips2).append("，").append(tips3).append("\t\n"));
                poBillNoOfSalOutBillNos.clear();
                resultMap.put("message", message.toString());
            }
        }
        return resultMap;
    }

    /**<p>汇总各采购订单分录已被发货单占用的数量及基本数量</p>
     * @Param: [dynamicObjects, updateScene]
     * @Return: java.util.Map<java.lang.String,java.math.BigDecimal>
     */
    public static Map<String, BigDecimal> getPoEntryIdBasicQtyMap(DynamicObject[] dynamicObjects,
                                                                  BillStatusEnum updateScene) {
        // key:采购订单分录ID（基本数量为ID加basicqty后缀） value:数量
        Map<String,BigDecimal> poEntryBasicQtyMap = new HashMap<>(64);
        // Collects the distinct order entry IDs from all entries of the given bills; these become
        // the query filter and the keys that the zero-fill at the end guarantees.
        Collection<String> srcPoEntryIds = new HashSet<>(1024);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection(
                                               "materialentry");
            for (DynamicObject row : rows) {
                String poEntryId = row.getString("poentryid");
                srcPoEntryIds.add(poEntryId);
            }
        }
        // Only delivery bills whose status equals updateScene's value are counted.
        QFilter qFilter = new QFilter("materialentry.poentryid", "in", srcPoEntryIds)
                .and(new QFilter("billstatus", "=", updateScene.getVal()));
        // 查询目标单据明细上的累计入库数和累计到货通知数
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("getPoEntryIdBasicQtyMap",
                "scp_saloutstock",
            "materialentry.material material," +
         "materialentry.basicunit basicunit," +
         "materialentry.unit unit," +
         "materialentry.qty qty," +
         "materialentry.basicqty basicqty," +
         "materialentry.entrystatus entrystatus, " +
         "materialentry.sumreceiptqty sumreceiptqty," +
         "materialentry.suminstockqty suminstockqty," +
         "materialentry.poentryid poentryid," +
         "materialentry.sumreceiptbaseqty sumreceiptbaseqty," +
         "materialentry.suminstockbaseqty suminstockbaseqty",
         new QFilter[]{qFilter},
        "id");
        // The DataSet is used up as it is read, so a copy is made before the first pass; that pass
        // collects material and unit IDs, and the copy drives the totals.
        DataSet dataSet = queryDataSet.copy();
        Collection<Long> materialIds = new HashSet<>(1024);
        Collection<Long> unitIds = new HashSet<>(1024);
        while (queryDataSet.hasNext()) {
            Row row = queryDataSet.next();
            materialIds.add(row.getLong("material"));
            unitIds.add(row.getLong("unit"));
            unitIds.add(row.getLong("basicunit"));
        }
        // 缓存物料信息和计量单位信息,用于计量单位转换;
        Map<Object, DynamicObject> materialCaches = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(),
                "bd_material");
        Map<Object, DynamicObject> measureunitsCache = BusinessDataServiceHelper.loadFromCache(unitIds.toArray(),
                "bd_measureunits");
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String poEntryId = row.getString("poentryid");
            // The basic-quantity key is the entry ID with "basicqty" added and no separator, for
            // example "7basicqty".
            String poEntryIdBasicQtyKey = poEntryId + "basicqty";
            BigDecimal basicQty =  row.getBigDecimal("basicqty");
            BigDecimal qty = row.getBigDecimal("qty");
            String entrystatus = row.getString("entrystatus");
            Object material = row.get("material");
            Object unit = row.get("unit");
            Object basicunit = row.get("basicunit");
            BigDecimal suminstockqty = row.getBigDecimal("suminstockqty");
            // Because this starts at zero, a positive suminstockqty takes its base value from the
            // stored suminstockbaseqty when unit equals basicunit, and is converted through
            // CommonUtil.getDesQtyConv otherwise; a quantity that is not positive leaves zero.
            BigDecimal suminstockbaseqty = BigDecimal.ZERO;
            if (suminstockqty.compareTo(BigDecimal.ZERO) > 0) {
                if (suminstockbaseqty.compareTo(BigDecimal.ZERO) == 0) {
                    if (unit.equals(basicunit)) {
                        suminstockbaseqty = row.getBigDecimal("suminstockbaseqty");
                    } else {
                        suminstockbaseqty = CommonUtil.getDesQtyConv(materialCaches.get(material),
                                measureunitsCache.get(unit), suminstockqty, measureunitsCache.get(basicunit));
                    }
                } else {
                    suminstockbaseqty = row.getBigDecimal("suminstockbaseqty");
                }
            }
            BigDecimal sumreceiptqty = row.getBigDecimal("sumreceiptqty");
            BigDecimal sumreceiptBasicqty = row.getBigDecimal("sumreceiptbaseqty");
            // The stored receipt base quantity is kept unless it is zero while the receipt
            // quantity is positive and the units differ; only in that case is it converted from
            // sumreceiptqty.
            if (sumreceiptqty.compareTo(BigDecimal.ZERO) > 0) {
                if (sumreceiptBasicqty.compareTo(BigDecimal.ZERO) == 0) {
                    if (unit.equals(basicunit)) {
                        sumreceiptBasicqty = row.getBigDecimal("sumreceiptbaseqty");
                    } else {
                        sumreceiptBasicqty = CommonUtil.getDesQtyConv(materialCaches.get(material),
                                measureunitsCache.get(unit), sumreceiptqty, measureunitsCache.get(basicunit));
                    }
                } else {
                    sumreceiptBasicqty = row.getBigDecimal("sumreceiptbaseqty");
                }
            }
            BigDecimal maxStockQty = null;
            BigDecimal maxStockBasicQty = null;
            // Totals build up across rows, so several delivery entries that point at the same
            // order entry add into one figure.
            BigDecimal orderQty = poEntryBasicQtyMap.get(poEntryId);
            if (orderQty == null) {
                orderQty = BigDecimal.ZERO;
            }
            BigDecimal orderBasicQty = poEntryBasicQtyMap.get(poEntryIdBasicQtyKey);
            if (orderBasicQty == null) {
                orderBasicQty = BigDecimal.ZERO;
            }
            // 累计到货通知数量和累计入库数量取最大值
            if (suminstockqty.compareTo(sumreceiptqty) >= 0) {
                maxStockQty = suminstockqty;
                maxStockBasicQty = suminstockbaseqty;
            } else {
                maxStockQty = sumreceiptqty;
                maxStockBasicQty = sumreceiptBasicqty;
            }
            // 分录状态B取累计入库数量与累计到货通知数量的最大值;分录状态A取录入数量
            if ("B".equals(entrystatus)) {
                orderBasicQty = orderBasicQty.add(maxStockBasicQty);
                orderQty = orderQty.add(maxStockQty);
            } else if ("A".equals(entrystatus)) {
                orderBasicQty = orderBasicQty.add(basicQty);
                orderQty = orderQty.add(qty);
            }
            poEntryBasicQtyMap.put(poEntryId, orderQty);
            poEntryBasicQtyMap.put(poEntryIdBasicQtyKey, orderBasicQty);
        }
        // 未查到发货单数据的采购订单分录统一补充为0
        BigDecimal zero = BigDecimal.ZERO;
        // Order entries that have no matching delivery rows get zero under both keys, so the
        // caller can read every requested entry without checking for null.
        srcPoEntryIds.forEach(row -> {
            // 基本单位数量key
            String poEntryIdBasicQtyKey = row + "basicqty";
            if (!poEntryBasicQtyMap.containsKey(row)) {
                poEntryBasicQtyMap.put(row, zero);
            }
            if (!poEntryBasicQtyMap.containsKey(poEntryIdBasicQtyKey)) {
                poEntryBasicQtyMap.put(poEntryIdBasicQtyKey, zero);
            }
        });
        // The whole map is serialized to JSON only when info logging is on.
        if (log.isInfoEnabled()) {
            log.info("ScpSalOutStockBillHelper#getPoEntryIdBasicQtyMap#poEntryBasicQtyMap:{}", SerializationUtils.toJsonString(poEntryBasicQtyMap));
        }
        return poEntryBasicQtyMap;
    }

}
