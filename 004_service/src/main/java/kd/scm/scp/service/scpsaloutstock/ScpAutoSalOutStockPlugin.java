/*
 * Turns supplier sales-out bills into push requests that make receive or accept bills from the
 * linked purchase order lines, for three back ends: Cosmic, EAS and XK. Each assemble method reads
 * the batch of bills from the handle-parameter proxy. It walks the "materialentry" rows, skipping
 * rows with status "B" and rows without an order link, and registers one or more argument objects
 * back on the same proxy. The Cosmic path turns the rows into order-id maps and per-order-entry
 * key/value maps, and sends several requests when one order entry is hit by several rows. The EAS
 * and XK paths pick a BOTP rule and send one grouped request. Their callbacks parse the returned
 * JSON and write the receive bill numbers back onto the sales-out bills.
 */
package kd.scm.scp.service.scpsaloutstock;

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
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.args.EASParamArgs;
import kd.scm.common.helper.scdatahandle.args.XkParamArgs;
import kd.scm.common.helper.scdatahandle.handleplugin.AbstractDataHandlePlugin;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.service.botp.BotpService;
import kd.scm.common.service.botp.entity.BotpRule;
import kd.scm.common.service.botp.impl.EasBotpServiceImpl;
import kd.scm.common.service.botp.impl.XkBotpServiceImpl;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.scp.business.ScpAutoStockBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;

/**
 * Final plugin whose five overrides are the three assemble methods and the EAS and XK callbacks;
 * the Cosmic path has no callback here.
 */
public final class ScpAutoSalOutStockPlugin extends AbstractDataHandlePlugin {
    /**
     * Entity numbers for the purchase order, receive bill and accept bill; the same strings are
     * passed as source and target entities in the push parameters.
     */
    private static final String PM_PURORDER = "pm_purorderbill";
    private static final String IM_PURRECEIVEBILL = "im_purreceivebill";
    private static final String PM_PURACCEPTBILL = "pm_puracceptbill";

    /**
     * Splits rows into receive rows and accept rows by line type and builds a receive push and an
     * accept push from them. It has two strategies. In split-row mode each bill gets at most one
     * receive call and one accept call, and all rows of that bill go into them. Otherwise row ids
     * from every bill are collected and handed to the multi-pass executeService, which sends one
     * call per bill per pass.
     */
    @Override
    public void assembleCosmicHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        DynamicObject[] dynamicObjects = this.getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
        // Extension-field mapping used to copy extra header and row values into the push
        // parameters; it is built once and shared by every bill in the batch.
        Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
        // Both switches are read once for the whole batch from the same parameter group. When one
        // is off, the rows are still scanned, but no request of that kind is queued.
        Boolean isAutoReceive = ParamUtil.getBooleanParam("eae607fb000143ac", "isautoreceive");
        Boolean isautoaccept = ParamUtil.getBooleanParam("eae607fb000143ac", "isautoaccept");
        // The split-row branch runs only when both checks pass. Any other receipt version or
        // strategy falls back to the whole-row branch below.
        if (ScmcUtil.checkReceiptVersion() && "splitrow".equals(ScmcUtil.checkSplitStrategy())) {
            // 行拆单逻辑
            for (DynamicObject bill : dynamicObjects) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                // Each bill gets its own receive and accept collections, so one bill's rows never
                // mix with another's in a split-row request.
                Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(20);
                LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap = new LinkedHashMap<>(56);
                Set<String> salOutEntryIds = new HashSet<>(16);

                Map<Long, Collection<Long>> pushAcceptOrderData = new LinkedHashMap<>(20);
                LinkedHashMap<String, List<Map<String, String>>> rowAcceptSalOutInfoMap = new LinkedHashMap<>(56);
                Set<String> acceptSalOutEntryIds = new HashSet<>(16);
                for (DynamicObject row : rows) {
                    String entrystatus = row.getString("entrystatus");
                    // Status "B" rows are skipped here and in the EAS and XK paths, so they never
                    // reach any request.
                    if ("B".equals(entrystatus)) {
                        continue;
                    }
                    // Acceptance-type rows feed the accept collections; all other rows feed the
                    // receive collections.
                    boolean lineTypeacceptance = LineTypeUtil.isLineTypeacceptance(row);
                    if (!lineTypeacceptance) {
                        buildParam(bill, row, pushOrderData, rowSalOutInfoMap, salOutEntryIds, autoExtEntryPro, false);
                    } else {
                        buildParam(bill, row, pushAcceptOrderData, rowAcceptSalOutInfoMap, acceptSalOutEntryIds, autoExtEntryPro, true);
                    }

                }
                // Both calls for a bill use the bill id as the suffix. In this branch the flat
                // salOutInfoMap is null and the per-entry list map carries the row data.
                if (!CollectionUtils.isEmpty(pushOrderData) && isAutoReceive) {
                    executeService(dynamicObjects, pushOrderData, null, rowSalOutInfoMap, salOutEntryIds, bill.getString("id"));
                }
                if (!CollectionUtils.isEmpty(pushAcceptOrderData) && isautoaccept) {
                    executeAcceptService(dynamicObjects, pushAcceptOrderData, null, rowAcceptSalOutInfoMap, acceptSalOutEntryIds, bill.getString("id"));
                }
            }
        } else {
            //单据整行逻辑
            List<String> unDoData = new ArrayList<>();
            List<String> unDoAcceptData = new ArrayList<>();
            for (DynamicObject bill : dynamicObjects) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject row : rows) {
                    String entrystatus = row.getString("entrystatus");
                    if ("B".equals(entrystatus)) {
                        continue;
                    }
                    boolean lineTypeacceptance = LineTypeUtil.isLineTypeacceptance(row);
                    if (!lineTypeacceptance) {
                        unDoData.add(row.getString("id"));
                    } else {
                        unDoAcceptData.add(row.getString("id"));
                    }
                }
            }
            // Each kind is handed over as one list. executeService splits it into passes and
            // queues one call per bill per pass.
            if (!CollectionUtils.isEmpty(unDoData) && isAutoReceive) {
                executeService(dynamicObjects, autoExtEntryPro, unDoData, false);
            }
            if (!CollectionUtils.isEmpty(unDoAcceptData) && isautoaccept) {
                executeService(dynamicObjects, autoExtEntryPro, unDoAcceptData, true);
            }
        }

    }

    /**
     * Sends rows in passes so that, within one bill, an order entry appears at most once per call.
     * Example: a bill has rows A and B linked to order entry 100 and row C linked to 200. Pass 1
     * sends A and C with suffix bill id + "1" and defers B. Pass 2 sends B with suffix bill id +
     * "2". Pass 3 finds an empty list and the loop ends. The isAccept flag picks the receive or
     * the accept service for every call.
     */
    private void executeService(DynamicObject[] dynamicObjects, Map<String, String> autoExtEntryPro, List<String> unDoData, Boolean isAccept) {
        // Records every sales-out row already sent in any pass, keyed by row id with the order
        // entry id as value, so later passes skip it.
        Map<String, String> havePushSalOut = new LinkedHashMap<>(1024);
        int rowIndex = 1;
        // The loop always ends. In each pass the first remaining row for each order entry of each
        // bill is sent, and only later duplicates are deferred, so the list shrinks every time.
        while (unDoData.size() > 0) {
            List<String> unDoTempData = new ArrayList<>();
            // Created once per pass and filled across all bills of the pass, not reset per bill.
            Set<String> salOutEntryIds = new HashSet<>(16);
            for (DynamicObject bill : dynamicObjects) {
                // havePush is per bill and per pass, so the same order entry in two different
                // bills is sent in the same pass, each in its own bill's call.
                Map<String, String> havePush = new LinkedHashMap<>(1024);
                Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(20);
                Collection<Long> poEntryIdSet = null;
                Map<String, String> salOutInfoMap = new LinkedHashMap<>(50);
                Map<String, String> billMap = new HashMap<>(16);
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject row : rows) {
                    String entryId = row.getString("id");
                    String poBillId = row.getString("pobillid");
                    String poEntryId = row.getString("poentryid");
                    // Rows with no order link are skipped and never put into unDoTempData, so they
                    // are not retried. Rows not in this run's list (other line type, status "B",
                    // or not deferred to this pass) are skipped too. havePushSalOut also stops a
                    // row that was already sent in an earlier pass from being sent again.
                    if (poBillId.isEmpty() || poEntryId.isEmpty() || !unDoData.contains(entryId)
                            || havePushSalOut.containsKey(entryId)) {
                        continue;
                    }
                    //同一订单分录在一轮中只推送一次，其余留到下一轮
                    String entryHaveId = havePush.get(poEntryId);
                    if (entryHaveId != null) {
                        unDoTempData.add(entryId);
                        continue;
                    }
                    salOutEntryIds.add(entryId);
                    havePush.put(poEntryId, entryId);
                    havePushSalOut.put(entryId, poEntryId);
                    // Groups order entry ids under their order bill id, for example rows linked to
                    // order 9 with entries 100 and 101 give {9=[100, 101]}. Ids must be numeric
                    // strings, because Long.parseLong throws NumberFormatException otherwise.
                    poEntryIdSet = pushOrderData.get(Long.parseLong(poBillId));
                    if (poEntryIdSet == null) {
                        poEntryIdSet = new HashSet<>();
                        poEntryIdSet.add(Long.parseLong(poEntryId));
                        pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
                    } else {
                        poEntryIdSet.add(Long.parseLong(poEntryId));
                        pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
                    }
                    //公共参数
                    salOutInfoMap.putAll(assembleCosmicfParam(poEntryId, bill, row, autoExtEntryPro, isAccept));
                    // Header extension fields are computed from the first sent row of the bill and
                    // reused for the rest. Their keys have no entry suffix, so they are shared by
                    // all rows in the map.
                    if (billMap.isEmpty()) {
                        billMap.putAll(ScpSalOutStockBillHelper.assembleAutoExtStockBill(bill, autoExtEntryPro));
                        salOutInfoMap.putAll(billMap);
                    } else {
                        salOutInfoMap.putAll(billMap);
                    }
                }
                // The suffix is plain string concatenation, so bill "123" in pass 1 gives "1231".
                // The call is made even when none of the bill's rows were sent in this pass.
                String suffix = bill.getString("id") + rowIndex;
                if (!isAccept) {
                    executeService(dynamicObjects, pushOrderData, salOutInfoMap, null, salOutEntryIds, suffix);
                } else {
                    executeAcceptService(dynamicObjects, pushOrderData, salOutInfoMap, null, salOutEntryIds, suffix);
                }
            }
            // Only deferred duplicates carry over; rows skipped for a missing order link or an
            // earlier send are dropped for good.
            unDoData = unDoTempData;
            rowIndex++;

        }
    }

    /**
     * Queues a Cosmic call to the purchase app's accept service, which builds accept bills from
     * the given order entries. Exactly one of salOutInfoMap and rowSalOutInfoMap is non-null,
     * depending on which strategy called it.
     */
    private void executeAcceptService(DynamicObject[] dynamicObjects, Map<Long, Collection<Long>> pushOrderData, Map<String, String> salOutInfoMap, LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap, Set<String> salOutEntryIds, String suffix) {
        Map<String, Object> toStockParamMap = new HashMap<>(2);
        toStockParamMap.put("sourceEntity", PM_PURORDER);
        toStockParamMap.put("targetEntity", PM_PURACCEPTBILL);
        toStockParamMap.put("pushOrderData", pushOrderData);
        toStockParamMap.put("rowSalOutInfoMap", rowSalOutInfoMap);
        toStockParamMap.put("salOutInfoMap", salOutInfoMap);
        toStockParamMap.put("salOutEntryIds", salOutEntryIds);
        // Passed as the string "false", not a Boolean.
        toStockParamMap.put("isAmountCriterion", "false");//是否金额基准
        CosmicParamArgs cosmicParamArgs = new CosmicParamArgs();
        cosmicParamArgs.setDataServiceId(this.getScHandleParamProxy().getMajorDataParamArgs().getDataServiceId());
        cosmicParamArgs.setCloudId("scm");
        cosmicParamArgs.setAppId("pur");
        cosmicParamArgs.setServiceName("IPurAcceptApplyToPuracceptbillService");
        cosmicParamArgs.setMethodName("acceptApplyToPuracceptbill");
        cosmicParamArgs.setParamMap(toStockParamMap);
        cosmicParamArgs.setDynamicObjects(dynamicObjects);
        this.getScHandleParamProxy().putDataHandleArgs(cosmicParamArgs, suffix);
    }

    /**
     * Queues a Cosmic call to the scp receive service that pushes purchase orders to receive
     * bills, under the data-service id of the current batch. The map layout matches
     * executeAcceptService except for the target entity, service, app and the amount flag.
     */
    private void executeService(DynamicObject[] dynamicObjects, Map<Long, Collection<Long>> pushOrderData, Map<String, String> salOutInfoMap, LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap, Set<String> salOutEntryIds, String suffix) {
        Map<String, Object> toStockParamMap = new HashMap<>(2);
        toStockParamMap.put("sourceEntity", "pm_purorderbill");
        toStockParamMap.put("targetEntity", "im_purreceivebill");
        toStockParamMap.put("pushOrderData", pushOrderData);
        toStockParamMap.put("rowSalOutInfoMap", rowSalOutInfoMap);
        toStockParamMap.put("salOutInfoMap", salOutInfoMap);
        toStockParamMap.put("salOutEntryIds", salOutEntryIds);
        CosmicParamArgs cosmicParamArgs = new CosmicParamArgs();
        cosmicParamArgs.setDataServiceId(this.getScHandleParamProxy().getMajorDataParamArgs().getDataServiceId());
        cosmicParamArgs.setCloudId("scm");
        cosmicParamArgs.setAppId("scp");
        cosmicParamArgs.setServiceName("IPurSalOutStockToReceive");
        cosmicParamArgs.setMethodName("salOutStockToReceive");
        cosmicParamArgs.setParamMap(toStockParamMap);
        cosmicParamArgs.setDynamicObjects(dynamicObjects);
        this.getScHandleParamProxy().putDataHandleArgs(cosmicParamArgs, suffix);
    }

    /**
     * Used in split-row mode. It does not defer rows the way executeService does: every linked row
     * is kept. Order entry ids go into a set, and each row's parameters go into a list keyed by
     * order entry id. Example: rows A and B on order 9 entry 100 give pushOrderData {9=[100]},
     * rowSalOutInfoMap {"100"=[mapA, mapB]} and salOutEntryIds {A, B}.
     */
    private void buildParam(DynamicObject bill, DynamicObject row, Map<Long, Collection<Long>> pushOrderData, LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap, Set<String> salOutEntryIds, Map<String, String> autoExtEntryPro, Boolean isAccept) {
        String poBillId = row.getString("pobillid");
        String poEntryId = row.getString("poentryid");
        // Rows without an order bill or entry are left out of all three collections.
        if(poBillId.isEmpty() || poEntryId.isEmpty()) {
            return;
        }
        salOutEntryIds.add(row.getString("id"));
        Collection<Long> orderEntry = pushOrderData.get(Long.parseLong(poBillId));
        if (orderEntry != null) {
            orderEntry.add(Long.parseLong(poEntryId));
        } else {
            orderEntry = new HashSet<>(16);
            orderEntry.add(Long.parseLong(poEntryId));
            pushOrderData.put(Long.parseLong(poBillId), orderEntry);
        }
        // The list keeps row order, so the parameters of several rows for one order entry stay in
        // the sequence the rows appear in the bill.
        List<Map<String, String>> salOutInfoS = rowSalOutInfoMap.get(poEntryId);
        Map<String, String> cosmicParam = assembleCosmicfParam(poEntryId, bill, row, autoExtEntryPro, isAccept);
        if (salOutInfoS != null) {
            salOutInfoS.add(cosmicParam);
        } else {
            salOutInfoS = new ArrayList<>();
            salOutInfoS.add(cosmicParam);
            rowSalOutInfoMap.put(poEntryId, salOutInfoS);
        }
    }

    /**
     * Builds the per-row parameters with every key suffixed by "_" plus the order entry id. A row
     * for entry 100 with qty 5.00 yields "qty_100" = "5.00". Receive rows carry the sales-out bill
     * number, id and row id under "salout" keys, plus lot and dates. Accept rows carry the same
     * ids under "soubill" keys, plus the note.
     */
    private Map<String, String> assembleCosmicfParam(String poEntryId, DynamicObject bill, DynamicObject row, Map<String, String> autoExtEntryPro, Boolean isAccept) {
        Map<String, String> salOutInfoMap = new LinkedHashMap<>(50);
        String billNo = bill.getString("billno");
        String billId = bill.getString("id");
        String entryId = row.getString("id");
        BigDecimal qty = row.getBigDecimal("qty");
        if (!isAccept) {
            // toPlainString avoids exponent notation, so a quantity of 1E+3 is sent as "1000".
            salOutInfoMap.put("qty_" + poEntryId, qty.toPlainString());
            salOutInfoMap.put("saloutNo_" + poEntryId, billNo);
            salOutInfoMap.put("saloutId_" + poEntryId, billId);
            salOutInfoMap.put("saloutEntryId_" + poEntryId, entryId);

            // The formatter is created per call and used only for the two dates of this row.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String suplot1 = row.getString("suplot");
            Date proddate1 = row.getDate("proddate");
            Date duedate1 = row.getDate("duedate");
            // Missing lot and dates are left out rather than sent as empty strings.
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

            // The row's note goes under "entrycomment_"; it is left out when null.
            if (note != null) {
                salOutInfoMap.put("entrycomment_" + poEntryId, note);
            }
        }
        // Row-level extension fields get the same entry suffix so they cannot clash between order
        // entries in a merged map.
        Map<String, String> autoExtStockBill = assembleAutoExtStockBill(row, autoExtEntryPro);
        if (!autoExtStockBill.isEmpty()) {
            for (Map.Entry<String, String> entry : autoExtStockBill.entrySet()) {
                salOutInfoMap.put(entry.getKey() + "_" + poEntryId, entry.getValue());
            }
        }
        return salOutInfoMap;
    }

    /**
     * 组装采购入库单属性
     */
    public static Map<String, String> assembleAutoExtStockBill(DynamicObject bill, Map<String, String> sdkEntryMap) {
        // Runs the SDK transfer with the given field mapping and copies the result into a new
        // LinkedHashMap; in this file it is called with row objects.
        Map<String, String> extStockData = new LinkedHashMap<>(16);
        extStockData.putAll(SDKTransferHelper.executeTransfer(bill, sdkEntryMap));
        return extStockData;
    }

    /**
     * Builds one EAS request covering all bills: one map per linked row, grouped into lists by
     * sales-out bill id. Rows are not split by line type here and the auto-receive parameters are
     * not read. If no BOTP rule id is found, nothing is queued.
     */
    @Override
    public void assembleEASHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        DynamicObject[] dynamicObjects = this.getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
        Map<String, Object> customParam = new HashMap<>(3);
        customParam.put("srctype", "order");
        customParam.put("targetBillType", "receive");
        // Order bill and entry ids collected here are what the BOTP rule lookup is asked about.
        Set<String> entryIdSet = new HashSet<>(dynamicObjects.length);
        Set<String> billIdSet = new HashSet<>(dynamicObjects.length);
        Map<String, Object> dataMap = new HashMap<>(8);
        // Maps org number to org id for now; after a rule is found the values are replaced by each
        // org's receive-bill status parameter.
        Map<String, String> org_IdMap = new HashMap<>(1024);
        Set<String> recOrgIdSet = new HashSet<>(1024);
        Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
        // 单据中所有的原始数据拼装
        for (DynamicObject bill : dynamicObjects) {
            String billNo = bill.getString("billno");
            String billIdStr = bill.getString("id");
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null) {
                recOrgIdSet.add(org.getString("id"));
                org_IdMap.put(org.getString("number"), org.getString("id"));
            }
            // Header extension fields are computed once per bill, on its first linked row.
            Map<String, String> billMap = new HashMap<>(16);
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                String entrystatus = row.getString("entrystatus");
                if ("B".equals(entrystatus)) {
                    continue;
                }
                Map<String, Object> billInfoMap = new HashMap<>(16);
                String entryId = row.getString("id");
                String poBillId = row.getString("pobillid");
                String poEntryId = row.getString("poentryid");
                if(poBillId.isEmpty() || poEntryId.isEmpty()) {
                    continue;
                }
                entryIdSet.add(poEntryId);
                billIdSet.add(poBillId);
                billInfoMap.put("lot", row.getString("lot"));//批号
                billInfoMap.put("suplot", row.getString("suplot"));//供应商批号
                billInfoMap.put("srcEntryId", entryId);//出库单分录内码id
                billInfoMap.put("qty", row.getBigDecimal("qty"));
                billInfoMap.put("billid", poBillId);//采购订单内码id
                billInfoMap.put("entryId", poEntryId);//采购订单行号内码id
                billInfoMap.put("srcBillNo", billNo);//出库单单据编号
                billInfoMap.put("srcBillId", billIdStr);//出库单内码id

                // Production and due dates, and the supplier lot below, are each sent under two
                // keys with the same value.
                billInfoMap.put("proddate", row.getDate("proddate"));//生产日期
                billInfoMap.put("mfg", row.getDate("proddate"));//生产日期
                billInfoMap.put("duedate", row.getDate("duedate"));//失效日期
                billInfoMap.put("exp", row.getDate("duedate"));//失效日期
                // A missing unit, base unit, warehouse or trace reference is sent as an empty
                // string instead of null.
                billInfoMap.put("unit",row.getDynamicObject("unit") == null ? "" : row.getDynamicObject("unit").getString("number"));//单位number
                billInfoMap.put("basicUnit", row.getDynamicObject("basicunit") == null ? "" : row.getDynamicObject("basicunit").getString("number"));//基础单位number
                billInfoMap.put("warehouse", row.getDynamicObject("warehouse") == null ? "" : row.getDynamicObject("warehouse").getString("number"));//仓库
                billInfoMap.put("location", "");//库位
                billInfoMap.put("trace", row.getDynamicObject("trace") == null ? "" : row.getDynamicObject("trace").getString("number"));//保质期批次号

                billInfoMap.put("supplierlot", row.getString("suplot"));//供应商批次号
                // Header extension fields go in before the row-level ones, so a row field with the
                // same key replaces the header value.
                if (billMap.isEmpty()) {
                    billMap.putAll(ScpSalOutStockBillHelper.assembleAutoExtStockBill(bill, autoExtEntryPro));
                    billInfoMap.putAll(billMap);
                } else {
                    billInfoMap.putAll(billMap);
                }
                billInfoMap.putAll(ScpSalOutStockBillHelper.assembleAutoExtStockBill(row, autoExtEntryPro));

                // Lists the mapped field names so the receiver knows which extra keys in the map
                // are extension fields.
                billInfoMap.put("extFieldSet", autoExtEntryPro.values());
                // Keyed by sales-out row id, so each row contributes exactly one map.
                dataMap.put(entryId, billInfoMap);
            }
        }
        // 按出库单分组
        Map<String, Object> groupedData = new HashMap<>();
        // Regroups the row maps into lists keyed by sales-out bill id, for example {"55"=[row1,
        // row2]}.
        dataMap.forEach((key, val) -> {
            Map<String, Object> data = (Map<String, Object>) val;
            String srcBillId = String.valueOf(data.get("srcBillId"));
            List<Map<String, Object>> list = (List<Map<String, Object>>) groupedData.get(srcBillId);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(data);
            groupedData.put(srcBillId, list);
        });
        String botpNumber = null;
        BotpService botpService = new EasBotpServiceImpl();
        customParam.put("billId", billIdSet);
        customParam.put("entryId", entryIdSet);
        customParam.put("isclinknumber", this.getScHandleParamProxy().getMajorDataParamArgs().getIscDataLinkNumber());
        // Asks the EAS BOTP service for order-to-receive rules that apply to the collected order
        // bills and entries.
        List<BotpRule> ruleList = botpService.getRuleList("order", "receive", customParam);

        if (ruleList != null && !ruleList.isEmpty()) {
            // A rule flagged as default wins; otherwise the first rule in the list is used, and
            // only when its id is non-empty.
            Optional<BotpRule> first = ruleList.stream().filter(BotpRule::isDefRule).findFirst();
            if (first.isPresent()) {
                botpNumber = first.get().getId();
            }
            if (botpNumber == null || botpNumber.isEmpty()) {
                botpNumber = ruleList.get(0).getId();
            }
        }
        if (botpNumber != null && !botpNumber.isEmpty()) {
            // Each org's status parameter is looked up by id and stored under its number. Example:
            // {"O1"="10"} becomes {"O1"=status value for org 10}, and an org with no parameter
            // entry gets null.
            Map<String, String> paramMap = ParamUtil.getParam("eae607fb000143ac", "recbillstatus", recOrgIdSet);
            for (Map.Entry<String, String> map : org_IdMap.entrySet()) {
                org_IdMap.put(map.getKey(), paramMap.get(map.getValue()));
            }
            // Runs before the status and rule keys are added, so it sees only the bill-id groups.
            if (ApiConfigUtil.hasEASScmConfig()) {
                //行按行拆单
                ScmcUtil.putSplitStrategyMap(groupedData);
            }
            // These fixed keys sit in the same map as the bill-id groups.
            groupedData.put("billstatus1", org_IdMap);
            groupedData.put("billstatus", ParamUtil.getParam("eae607fb000143ac", "recbillstatus"));
            groupedData.put("botpNumber", botpNumber);
            Map<String, Object> param = new HashMap<>();
            param.put("tobilltype", "receive");
            param.put("billtype", "pur_outstock");
            param.put("data", groupedData);
            param.put("action", "receive");
            param.put("code", "200");
            // Adds user number data for the "scp_saloutstock" entity before the request is queued.
            ApiUtil.putUserNUmberData(param, "scp_saloutstock", dynamicObjects);
            EASParamArgs easParamArgs = new EASParamArgs();
            // EAS facade and method that receive the request; no suffix is given because only one
            // EAS request is queued per batch.
            easParamArgs.setFacade("facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade");
            easParamArgs.setMethod("doIerp2Receive");
            easParamArgs.setParamMap(param);
            easParamArgs.setDataServiceId(this.getScHandleParamProxy().getMajorDataParamArgs().getDataServiceId());
            this.getScHandleParamProxy().putDataHandleArgs(easParamArgs);
        }
    }

    /**
     * Builds the XK receive request only when the integration flow with this number does not exist
     * or is disabled; otherwise it only sets a result message. The row layout matches the EAS
     * path, except that extension fields are sent as strings. Rows are grouped in rounds so that
     * no group holds two rows for the same order entry.
     */
    @Override
    public void assembleXKHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("isc_service_flow", "enable", new QFilter[]{new QFilter("number", "=", "KD_SRM_SCP_Salout2CKReceive(CQ-XK)")});
        Boolean isExecute = Boolean.FALSE;
        // An enabled flow means the enabled integration flow handles this case, so this plugin
        // skips the call.
        if (dynamicObject != null) {
            isExecute = !dynamicObject.getBoolean("enable");
        } else {
            isExecute = Boolean.TRUE;
        }
        if (isExecute) {
            DynamicObject[] dynamicObjects = this.getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
            Map<String, Object> customParam = new HashMap<>(3);
            customParam.put("srctype", "order");
            customParam.put("targetBillType", "receive");
            Set<String> entryIdSet = new HashSet<>(dynamicObjects.length);
            Set<String> billIdSet = new HashSet<>(dynamicObjects.length);
            Map<String, Object> dataMap = new HashMap<>(8);
            Map<String, String> org_IdMap = new HashMap<>(1024);
            Set<String> recOrgIdSet = new HashSet<>(1024);
            Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
            // 单据中所有的原始数据拼装
            for (DynamicObject bill : dynamicObjects) {
                String billNo = bill.getString("billno");
                String billIdStr = bill.getString("id");
                DynamicObject org = bill.getDynamicObject("org");
                if (org != null) {
                    recOrgIdSet.add(org.getString("id"));
                    org_IdMap.put(org.getString("number"), org.getString("id"));
                }
                // Header extension fields become a "key:value;" string built once per bill and
                // reused for each of its rows as "HOtherFields".
                String extBillDataString = null;
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject row : rows) {
                    String entrystatus = row.getString("entrystatus");
                    if ("B".equals(entrystatus)) {
                        continue;
                    }
                    Map<String, Object> billInfoMap = new HashMap<>(16);
                    String entryId = row.getString("id");
                    String poBillId = row.getString("pobillid");
                    String poEntryId = row.getString("poentryid");
                    if(poBillId.isEmpty() || poEntryId.isEmpty()) {
                        continue;
                    }
                    entryIdSet.add(poEntryId);
                    billIdSet.add(poBillId);
                    billInfoMap.put("lot", row.getString("lot"));//批号
                    billInfoMap.put("suplot", row.getString("suplot"));//供应商批号
                    billInfoMap.put("srcEntryId", entryId);//出库单分录内码id
                    billInfoMap.put("qty", row.getBigDecimal("qty"));
                    billInfoMap.put("billid", poBillId);//采购订单内码id
                    billInfoMap.put("entryId", poEntryId);//采购订单行号内码id
                    billInfoMap.put("srcBillNo", billNo);//出库单单据编号
                    billInfoMap.put("srcBillId", billIdStr);//出库单内码id

                    billInfoMap.put("proddate", row.getDate("proddate"));//生产日期
                    billInfoMap.put("mfg", row.getDate("proddate"));//生产日期
                    billInfoMap.put("duedate", row.getDate("duedate"));//失效日期
                    billInfoMap.put("exp", row.getDate("duedate"));//失效日期
                    billInfoMap.put("unit", row.getDynamicObject("unit") == null ? "" : row.getDynamicObject("unit").getString("number"));//单位number
                    billInfoMap.put("basicUnit", row.getDynamicObject("basicunit") == null ? "" : row.getDynamicObject("basicunit").getString("number"));//基础单位number
                    billInfoMap.put("warehouse", row.getDynamicObject("warehouse") == null ? "" : row.getDynamicObject("warehouse").getString("number"));//仓库
                    billInfoMap.put("location", "");//库位
                    billInfoMap.put("trace", row.getDynamicObject("trace") == null ? "" : row.getDynamicObject("trace").getString("number"));//保质期批次号

                    billInfoMap.put("supplierlot", row.getString("suplot"));//供应商批次号
                    if (extBillDataString == null) {
                        Map<String, String> billMap = new HashMap<>(ScpSalOutStockBillHelper.assembleAutoExtStockBill(bill, autoExtEntryPro));
                        extBillDataString = assembleExtDataString(billMap);
                        billInfoMap.put("HOtherFields", extBillDataString);
                    } else {
                        billInfoMap.put("HOtherFields", extBillDataString);
                    }

                    // Row-level extension fields are sent separately as "EOtherFields" in the same
                    // string format.
                    String exEntryDataString = assembleExtDataString(ScpSalOutStockBillHelper.assembleAutoExtStockBill(row, autoExtEntryPro));
                    billInfoMap.put("EOtherFields", exEntryDataString);
                    dataMap.put(entryId, billInfoMap);
                }
            }
            // 按单按行处理：同一订单分录在同一组中只出现一次
            Map<String, Object> groupedData = new HashMap<>();
            // Each round adds rows to groups keyed by sales-out bill id plus round number and
            // defers a row whose order entry is already in that group. Example: bill "55" with
            // rows on entries 100, 100 and 200 gives "550"=[100, 200] and "551"=[100]. dataMap is
            // a HashMap, so which duplicate lands in round 0 is not fixed.
            List<Object> valueList = new ArrayList<>(dataMap.values());
            int num = 0;
            while (!valueList.isEmpty()) {
                List<Object> unDoData = new ArrayList<>();
                for (Object o : valueList) {
                    Map<String, Object> data = (Map<String, Object>) o;
                    String srcBillId = String.valueOf(data.get("srcBillId"));
                    String entryId = String.valueOf(data.get("entryId"));
                    String srcBillIdStr = srcBillId + num;
                    List<Map<String, Object>> list = (List<Map<String, Object>>) groupedData.get(srcBillIdStr);
                    if (list == null) {
                        list = new ArrayList<>();
                        list.add(data);
                        groupedData.put(srcBillIdStr, list);
                    } else {
                        // Order entry ids are compared as strings via equals against the stored
                        // "entryId" values.
                        boolean present = list.stream().filter(l -> l.get("entryId").equals(entryId)).findAny().isPresent();
                        if (!present) {
                            list.add(data);
                            groupedData.put(srcBillIdStr, list);
                        } else {
                            unDoData.add(data);
                        }
                    }
                }
                // Deferred rows become the next round's input; the loop stops when a round defers
                // nothing.
                valueList.clear();
                valueList.addAll(unDoData);
                num++;
            }
            String botpNumber = null;
            BotpService botpService = new XkBotpServiceImpl();
            customParam.put("billId", billIdSet);
            customParam.put("entryId", entryIdSet);
            customParam.put("isclinknumber", this.getScHandleParamProxy().getMajorDataParamArgs().getIscDataLinkNumber());
            List<BotpRule> ruleList = botpService.getRuleList("order", "receive", customParam);

            if (ruleList != null && !ruleList.isEmpty()) {
                Optional<BotpRule> first = ruleList.stream().filter(BotpRule::isDefRule).findFirst();
                if (first.isPresent()) {
                    botpNumber = first.get().getId();
                }
                if (botpNumber == null || botpNumber.isEmpty()) {
                    botpNumber = ruleList.get(0).getId();
                }
            }
            // As in the EAS path, nothing is queued without a rule id, and org numbers are mapped
            // to their receive status before sending.
            if (botpNumber != null && !botpNumber.isEmpty()) {
                Map<String, String> paramMap = ParamUtil.getParam("eae607fb000143ac", "recbillstatus", recOrgIdSet);
                for (Map.Entry<String, String> map : org_IdMap.entrySet()) {
                    org_IdMap.put(map.getKey(), paramMap.get(map.getValue()));
                }
                groupedData.put("billstatus1", org_IdMap);
                groupedData.put("billstatus", ParamUtil.getParam("eae607fb000143ac", "recbillstatus"));
                groupedData.put("botpNumber", botpNumber);
                Map<String, Object> param = new HashMap<>();
                param.put("tobilltype", "receive");
                param.put("billtype", "pur_outstock");
                param.put("data", groupedData);
                param.put("action", "receive");
                param.put("code", "200");
                ApiUtil.putUserNUmberData(param, "scp_saloutstock", dynamicObjects);
                XkParamArgs xkParamArgs = new XkParamArgs();
                // XK arguments carry an empty facade; only the method name identifies the call.
                xkParamArgs.setFacade("");
                xkParamArgs.setMethod("doIerp2Receive");
                xkParamArgs.setParamMap(param);
                xkParamArgs.setDataServiceId(this.getScHandleParamProxy().getMajorDataParamArgs().getDataServiceId());
                this.getScHandleParamProxy().putDataHandleArgs(xkParamArgs);
            }
        } else {
            // Records why nothing was queued, naming the flow that takes over.
            this.getScDataHandleResult().setMessage("execute isc_service_flow KD_SRM_SCP_Salout2CKReceive(CQ-XK)");
        }

    }

    @Override
    public void easCallBack(ScDataHandleResult scDataHandleResult) {
        // EAS and XK results are handled the same way: the returned receive bill numbers are
        // written back.
        storeAutoTrdReceiveBillNo(scDataHandleResult);
    }

    @Override
    public void xkCallBack(ScDataHandleResult scDataHandleResult) {
        storeAutoTrdReceiveBillNo(scDataHandleResult);
    }


    /**
     * 获取下游入库单号,并存储在出库单上
     **/
    private void storeAutoTrdReceiveBillNo(ScDataHandleResult scDataHandleResult) {
        // Parses the result message as a JSON object and passes it on to the helper that stores
        // receive bill numbers on the sales-out bills. A null message or an empty object does
        // nothing. Parse and update errors are logged with their stack trace and not rethrown, so
        // a failed write-back does not fail the callback.
        String message = scDataHandleResult.getMessage();
        if (message != null) {
            Map<String, Object> messageMap = new HashMap<>();
            try {
                messageMap.putAll((Map) JacksonJsonUtil.fromJson(message, Map.class));
                if (!messageMap.isEmpty()) {
                    ScpAutoStockBillHelper.updateSalOutStockReceiptBillNO(messageMap);
                }
            } catch (Throwable throwable) {
                logger.error(ExceptionUtil.getStackTrace(throwable));
            }
        }

    }

    /**
     * 组装多于字段值
     */
    private String assembleExtDataString(Map<String, String> billMap) {
        // Joins entries as "key:value;" in map order, for example {a=1, b=2} gives "a:1;b:2;". An
        // empty map gives "", and a null value is appended as "null".
        StringBuilder extDataString = new StringBuilder();
        for (Map.Entry<String, String> entry : billMap.entrySet()) {
            extDataString.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
        }
        return extDataString.toString();
    }
}
