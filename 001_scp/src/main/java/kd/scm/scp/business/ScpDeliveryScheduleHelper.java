/*
 * Supports the supplier-side delivery schedule bill (entity scp_scheduledelivery): it screens
 * selected material entries, runs the confirm-promise operation, and turns deliverable entries
 * into sales out-stock bills. Delivery runs executeDeliver → doMultiRowExecute, which groups entry
 * ids by bill, → pushMultiRowExecute, which builds push arguments with a rule chosen by
 * getConvertRuleElement, → executePush, which pushes pur_deliveryschedule rows into
 * scp_saloutstock and saves the result. The screening methods are separate calls that the delivery
 * path itself does not invoke; they either throw KDException or return a map keyed by "succed" and
 * "message". Several lookups and write-backs are forwarded to IPurDeliveryScheduleService in the
 * pur app through DispatchServiceHelper. The class holds no state apart from its logger.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.LanguageHelper;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 销售发货通知单辅助类
 */
public final class ScpDeliveryScheduleHelper {

    //销售发货通知单实体
    public static final String SCP_SCHEDULE_DELIVERY = "scp_scheduledelivery";
    /**
     * Used only by pushMultiRowExecute, which logs the localized name of the chosen conversion
     * rule.
     */
    private static final Log log = LogFactory.getLog(ScpDeliveryScheduleHelper.class.getName());

    /**
     * 发送通知后、调用执行的方法
     *
     * @param dynamicObjects 发货通知单数据
     * @param deliverEntryId 待发货分录ID
     * @return object
     */
    public static Map<String, Object> executeDeliver(DynamicObject[] dynamicObjects, Set<String> deliverEntryId) {
        // Starts as a success result; the push result is merged over it, so on success it can also
        // carry "data" with the saved bill ids.
        Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed", Boolean.TRUE);

        // An empty id set skips the push entirely and reports that no row meets the delivery
        // conditions.
        if (deliverEntryId.size() > 0) {
            // Builds a new, empty ordered map that is passed down to doMultiRowExecute with the
            // entry ids.
            Map<String, String> deliveryExtEntryPro = ScpDeliveryScheduleHelper.assembleDeliveryExtEntryPro();

            // putAll lets the push result's "succed", "message" and "data" replace the defaults
            // set above.
            returnMap.putAll(doMultiRowExecute(dynamicObjects, new ArrayList<>(deliverEntryId), deliveryExtEntryPro));
        } else {//不满足生单条件
            returnMap.put("succed", Boolean.FALSE);
            returnMap.put("message", ResManager.loadKDString("不存在满足发货条件的行。", "ScpDeliveryScheduleHelper_1",
                    "scm-scp-business", new Object[0]));
        }
        return returnMap;
    }

    /**
     * 校验发货通知单是否已经全部发货完成
     *
     * @param billId 发货通知单ID
     * @return boolean
     */
    public static Boolean verifyIsDraw(Long billId) {
        // The remote service returns its answer as an Object, so it is cast to Boolean here; the
        // call passes only the bill id.
        return (Boolean) DispatchServiceHelper.invokeBizService("scm", "pur",
                "IPurDeliveryScheduleService", "verifyIsDraw", new Object[]{billId});
    }

    /**
     * 以全部分录作为选中行，校验可发货的分录
     *
     * @param dynamicObjects 当前单 DynamicObject []
     * @return objet
     */
    @Deprecated
    public static Set<String> assembleCanDeliveryData(DynamicObject[] dynamicObjects) {
        // Treats every material entry of every given bill as selected, then runs the two-argument
        // check, which throws if any entry fails.
        Set<Long> selectRows = new HashSet<>(156);
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialentry) {
                selectRows.add(row.getLong("id"));
            }
        }
        return assembleCanDeliveryData(dynamicObjects, selectRows);
    }

    /**
     * 校验选中分录是否可发货，存在不可发货的分录时抛出异常
     *
     * @param dynamicObjects dy ds
     * @param selectRows     entry s ds
     * @return ds
     */
    public static Set<String> assembleCanDeliveryData(DynamicObject[] dynamicObjects, Set<Long> selectRows) {
        // Only entries whose id is in selectRows are checked. All failures are gathered first, so
        // either every selected entry passes or one exception lists every failing row.
        Set<String> canDeliveryEntry = new HashSet<>(156);

        StringBuilder checkMessage = new StringBuilder();
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialentry) {
                Long entryId = row.getLong("id");
                if (selectRows.contains(entryId)) {
                    String seq = row.getString("seq");
                    String promisestatus = row.getString("promisestatus");
                    String entrystatus = row.getString("entrystatus");
                    BigDecimal promiseqty = row.getBigDecimal("promiseqty");
                    BigDecimal sumoutstockqty = row.getBigDecimal("sumoutstockqty");

                    // A row whose confirmed qty is above zero and already fully shipped is
                    // rejected. Example: promiseqty 10 and sumoutstockqty 10 gives a message;
                    // promiseqty 0 skips this check and falls through to the status check.
                    if (promiseqty.compareTo(BigDecimal.ZERO) > 0 && sumoutstockqty.compareTo(promiseqty) >= 0) {
                        checkMessage.append(ResManager.loadKDString("第{0}行已发货数量小于确认数量时才能发货。", "ScpDeliveryScheduleHelper_5", "scm-scp-business",
                                new Object[]{seq})).append("\r\n");
                        continue;
                    }
                    // A row is deliverable only when promisestatus is "B" and entrystatus is "A",
                    // compared without regard to case; ids are returned as strings.
                    if ("B".equalsIgnoreCase(promisestatus) &&
                            "A".equalsIgnoreCase(entrystatus)) {
                        canDeliveryEntry.add(String.valueOf(entryId));
                    } else {
                        checkMessage.append(ResManager.loadKDString("第{0}行行状态为正常且供应商已确认的分录才允许发货。", "ScpDeliveryScheduleHelper_6", "scm-scp-business",
                                new Object[]{seq})).append("\r\n");
                    }
                }
            }
        }
        // Each message ends in CRLF, so the exception text shows one failing row per line.
        if (checkMessage.length() > 0) {
            throw new KDException(new ErrorCode("SRMEXCEPTIONCODE001", checkMessage.toString()));
        }
        return canDeliveryEntry;
    }

    /**
     * Returns true unless the selection mixes entries that have a source bill id with entries that
     * have none. Example: sources {"100","0"} fills both sets and gives false; {"100","200"} gives
     * true; no selected entries gives true.
     */
    public static boolean verifyUniqueSourceBill(DynamicObject[] dynamicObjects, Set<Long> selectRows) {
        Set<String> sourceOrderEntry = new HashSet<>(selectRows.size());
        Set<String> sourceEmptyEntry = new HashSet<>(selectRows.size());

        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialentry) {
                Long entryId = row.getLong("id");
                if (selectRows.contains(entryId)) {
                    String srcbillid = row.getString("srcbillid");
                    // An empty string or "0" counts as no source bill.
                    if (!srcbillid.isEmpty() && !"0".equals(srcbillid)) {
                        sourceOrderEntry.add(srcbillid);
                    } else {
                        sourceEmptyEntry.add(srcbillid);
                    }
                }
            }
        }

        return (sourceOrderEntry.isEmpty() || sourceEmptyEntry.isEmpty());
    }

    /**
     * 检验采购订单来源
     *
     * @param dynamicObjects p dy ds
     * @param selectRows     entry s ds
     * @return boolean
     */
    public static boolean verifySourceOrderBill(DynamicObject[] dynamicObjects, Set<Long> selectRows) {
        // Returns true when at least one selected entry has a source bill id other than empty or
        // "0"; an empty selection gives false.
        Set<String> sourceOrderEntry = new HashSet<>(selectRows.size());
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialentry) {
                Long entryId = row.getLong("id");
                if (selectRows.contains(entryId)) {
                    String srcbillid = row.getString("srcbillid");
                    if (!srcbillid.isEmpty() && !"0".equals(srcbillid)) {
                        sourceOrderEntry.add(srcbillid);
                    }
                }
            }
        }
        return !sourceOrderEntry.isEmpty();
    }

    /**
     * 校验是否存在未提交、未审核的销售出库单
     *
     * @param dynamicObjects dy ds
     * @param selectRows     entry s ds
     * @return map
     */
    public static Map<String, Object> verifyDraftSaloutStockBill(DynamicObject[] dynamicObjects, Set<Long> selectRows) {
        // Gathers three sets from the selected entries: entry ids for the draft out-stock check,
        // schedule bill ids for the fully-shipped check, and source purchase order ids for the
        // order check. Ids that are empty or "0" are left out.
        Set<String> checkScheduleEntry = new HashSet<>(selectRows.size());
        Set<Long> scheduleBillIds = new HashSet<>(selectRows.size());
        Set<Long> orderBillIds = new HashSet<>(selectRows.size());
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialentry) {
                Long entryId = row.getLong("id");
                if (selectRows.contains(entryId)) {
                    String billid = bill.getString("id");

                    String entryid = row.getString("id");
                    String srcbillid = row.getString("srcbillid");
                    if (!entryid.isEmpty() && !"0".equals(entryid)) {
                        checkScheduleEntry.add(entryid);
                    }
                    if (!billid.isEmpty() && !"0".equals(billid)) {
                        scheduleBillIds.add(Long.parseLong(billid));
                    }
                    if (!srcbillid.isEmpty() && !"0".equals(srcbillid)) {
                        orderBillIds.add(Long.parseLong(srcbillid));
                    }
                }
            }
        }
        Map<String, Object> resultMap = new HashMap<>(3);
        resultMap.put("succed", Boolean.TRUE);

        // Checks run only when at least one selected entry was found. The schedule check runs only
        // when the order check passed, so a failed order check's "succed" and "message" are kept.
        if (!checkScheduleEntry.isEmpty()) {
            // The purchase order check is delegated to ScpOrderBillHelper with the collected
            // source order ids.
            resultMap.putAll(ScpOrderBillHelper.assembleEntryCheckMessage(orderBillIds));
            if ((Boolean) resultMap.get("succed")) {
                resultMap.putAll(assembleEntryCheckMessage(scheduleBillIds));
            }
            //参数控制是否校验草稿态的销售出库单
            if (!ScpBillParamHelper.getBooleanBillParam("scp_saloutstock",
                    "verifydraftbill")) {
                resultMap.putAll(ScpSalOutStockBillHelper.verifySalOutDraftData(checkScheduleEntry, Boolean.FALSE));
            }
            scheduleBillIds.clear();
            checkScheduleEntry.clear();
        }
        return resultMap;
    }

    /**
     * 判断是否全部行都已经发送了
     *
     * @param scheduleBillIds de ids
     * @return ds
     */
    public static Map<String, Object> assembleEntryCheckMessage(Set<Long> scheduleBillIds) {
        // Fails with a "all shipped" message when none of the given schedule bills has an entry
        // left to ship.
        Map<String, Object> resultMap = new HashMap<>(3);
        resultMap.put("succed", Boolean.TRUE);
        Set<Long> allSalOutEntry = assembleAvailableEntry(scheduleBillIds);

        if (allSalOutEntry.isEmpty()) {
            resultMap.put("succed", Boolean.FALSE);
            String tips = ResManager.loadKDString("你选择的数据已全部发货。", "ScpDeliveryScheduleHelper_3", "scm-scp-business", new Object[0]);
            resultMap.put("message", tips);
        }
        return resultMap;
    }

    /**
     * 拼装可发货数据
     *
     * @param scheduleBillIds de ids
     * @return sds
     */
    public static Set<Long> assembleAvailableEntry(Set<Long> scheduleBillIds) {
        Set<Long> allSalOutEntry = new HashSet<>(16);
        // Matches entries whose related out-stock base qty is still below the confirmed base qty.
        // Example: relateoutstockbasicqty 4 and promisebasicqty 10 is returned; 10 and 10 is not.
        try (DataSet deliverData = QueryServiceHelper.queryDataSet("",
                "scp_scheduledelivery",
                "id,materialentry.id entryid",
                new QFilter[]{new QFilter("id", "in", scheduleBillIds)
                        .and(QFilter.of("materialentry.relateoutstockbasicqty < materialentry.promisebasicqty ", new Object[0]))
                },
                "id")) {
            while (deliverData.hasNext()) {
                Row row = deliverData.next();
                Long entryid = row.getLong("entryid");
                allSalOutEntry.add(entryid);
            }
        }
        return allSalOutEntry;
    }

    /**
     * 确认到料前校验
     *
     * @param pkIds             pks
     * @param listSelectedRows  list ds
     * @return OperationResult
     */
    public static OperationResult executeConfirmPromiseCheck(Object[] pkIds, ListSelectedRowCollection listSelectedRows) {
        // Runs the confirmpromise operation on primary keys only, with isOnlyValidator set to
        // "true", so only its validators run.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", "scp");
        operateOption.setVariableValue("isOnlyValidator", "true");
        String listSelectedRowsJson = SerializationUtils.toJsonString(listSelectedRows);
        // The selected rows are handed to the operation as JSON under
        // bos_listselectedrowcollection, so the validators can limit themselves to those entries.
        operateOption.setVariableValue("bos_listselectedrowcollection", listSelectedRowsJson);
        return OperationServiceHelper.executeOperate("confirmpromise", SCP_SCHEDULE_DELIVERY, pkIds, operateOption);
    }

    /**
     * 确认到货
     *
     * @param dynamicObjects   dys
     * @param listSelectedRows list ds
     */
    public static OperationResult executeConfirmPromise(DynamicObject[] dynamicObjects, ListSelectedRowCollection listSelectedRows) {
        OperateOption operateOption = OperateOption.create();
        // Collects the selected entry primary keys; entries not in this set are skipped by the
        // check below and reset in the second loop.
        Set<Object> selectedEntryIds = new HashSet<>(listSelectedRows.size());
        for (ListSelectedRow selectedRow : listSelectedRows) {
            selectedEntryIds.add(selectedRow.getEntryPrimaryKeyValue());
        }

        operateOption.setVariableValue("currbizappid", "scp");
        String listSelectedRowsJson = SerializationUtils.toJsonString(listSelectedRows);
        operateOption.setVariableValue("bos_listselectedrowcollection", listSelectedRowsJson);

        StringBuilder validFalseSelectRowIds = new StringBuilder();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("materialentry");

            for (DynamicObject row : rows) {
                Object entryPkId = row.getPkValue();
                // The row's seq is what the error message shows, not its index in the collection.
                int rowIndex = row.getInt("seq");
                if (!selectedEntryIds.contains(entryPkId)) {
                    continue;
                }
                BigDecimal promiseqtyValue = row.getBigDecimal("promiseqty");
                Date promisedateValue = row.getDate("promisedate");
                // A selected row fails when it has no confirmed date or its confirmed qty equals
                // zero.
                if (promisedateValue == null || promiseqtyValue.compareTo(BigDecimal.ZERO) == 0) {
                    validFalseSelectRowIds.append(rowIndex).append(",");
                }
            }
        }

        // Drops the trailing comma. Example: rows 2 and 5 build "2,5," and the message shows
        // "2,5".
        if (validFalseSelectRowIds != null && validFalseSelectRowIds.length() > 0) {
            validFalseSelectRowIds.deleteCharAt(validFalseSelectRowIds.length() - 1);
            String errorMessage = MessageFormat.format(
                    ResManager.loadKDString("第（{0}）行确认数量和确认到货日期不能为空。", "ScpDeliveryScheduleHelper_0", "scm-scp-business", new Object[0]),
                    validFalseSelectRowIds.toString());
            // Returns a failed result without running the operation, so no bill is saved when any
            // selected row is incomplete.
            OperationResult result = new OperationResult();
            result.setMessage(errorMessage);
            result.setSuccess(false);
            return result;
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("materialentry");
            // The properties are looked up once per bill from the entry type; a null property is
            // skipped so the reset works when a field is absent.
            DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();
            DynamicProperty promiseqty = dynamicObjectType.getProperty("promiseqty");
            DynamicProperty promisebasicqty = dynamicObjectType.getProperty("promisebasicqty");
            DynamicProperty promisedate = dynamicObjectType.getProperty("promisedate");
            DynamicProperty supplierremark = dynamicObjectType.getProperty("supplierremark");
            for (DynamicObject row : rows) {
                Object entryPkId = row.getPkValue();
                // Rows that were edited but not selected have their confirmed qty, base qty, date
                // and supplier remark cleared, so only the selected rows' edits reach the
                // operation.
                if (row.getDataEntityState().isChanged() && !selectedEntryIds.contains(entryPkId)) {
                    if (promiseqty != null) {
                        promiseqty.setValue(row, BigDecimal.ZERO);
                    }
                    if (promisebasicqty != null) {
                        promisebasicqty.setValue(row, BigDecimal.ZERO);
                    }
                    if (promisedate != null) {
                        promisedate.setValue(row, null);
                    }
                    if (supplierremark != null) {
                        supplierremark.setValue(row, "");
                    }
                }
            }
        }
        // The operation gets the whole bills with the selected rows in its options, unlike the
        // pk-only validation call.
        return OperationServiceHelper.executeOperate("confirmpromise", SCP_SCHEDULE_DELIVERY, dynamicObjects, operateOption);
    }

    /**
     * 内部发货执行方法
     *
     * @param dynamicObjects 发货通知单数据
     * @param canDeliverEntryId 可发货分录ID
     * @param deliveryExtEntryPro 表单扩展属性
     * @return map
     */
    private static Map<String, Object> doMultiRowExecute(DynamicObject[] dynamicObjects, List<String> canDeliverEntryId,
                                                         Map<String, String> deliveryExtEntryPro) {
        Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed", Boolean.TRUE);
        returnMap.put("message", "");

        //按照单据ID将可发货的数据进行分类
        Map<Long, Collection<Long>> pushScheduleData = new LinkedHashMap<>(20);
        // Keyed by entry id string; each value is a one-element list holding a map from
        // "entryid_<entryId>" to the row's srcentryid, later sent as a push custom parameter.
        LinkedHashMap<String, List<Map<String, String>>> rowDeliverInfoMap = new LinkedHashMap<>(56);
        List<Map<String, String>> orderInfoS = null;
        Map<String, String> orderInfoMap = null;
        //将关联订单的分录id，集中传到下推到销售出库单。获取销售出库单中关联源采购订单（通知单上无记录值）
        Collection<Long> srcOrderEntryIds = new HashSet<>(1024);
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialentry) {
                Long billId = bill.getLong("id");
                Long entryId = row.getLong("id");
                // canDeliverEntryId holds ids as strings, so the entry id is compared in string
                // form.
                if (canDeliverEntryId.contains(entryId.toString())) {
                    orderInfoMap = new HashMap<>();
                    Collection<Long> orderEntry = pushScheduleData.get(billId);
                    if (orderEntry != null) {
                        orderEntry.add(entryId);
                    } else {
                        orderEntry = new ArrayList<>(16);
                        orderEntry.add(entryId);
                        pushScheduleData.put(billId, orderEntry);
                    }

                    orderInfoMap.put("entryid_" + entryId, row.getString("srcentryid"));

                    orderInfoS = new ArrayList<>(1024);
                    orderInfoS.add(orderInfoMap);

                    // srcentryid must be numeric text, or Long.parseLong throws
                    // NumberFormatException and the whole delivery stops.
                    srcOrderEntryIds.add(Long.parseLong(row.getString("srcentryid")));
                    rowDeliverInfoMap.put(entryId.toString(), orderInfoS);
                }
            }
        }
        // Nothing is pushed when no entry matched, and the default success map is returned.
        if (!pushScheduleData.isEmpty()) {
            returnMap.putAll(pushMultiRowExecute(pushScheduleData, rowDeliverInfoMap, srcOrderEntryIds));
        }
        return returnMap;
    }

    /**
     * 调用下推规则（不按照每行下推，全部拼装）<br>
     * 只做销售出库单
     *
     * @param pushOrderData       pid de s ds
     * @param rowDeliverInfoMap d map
     * @return pid,msg
     */
    @Deprecated
    public static Map<String, Object> pushMultiRowExecute(Map<Long, Collection<Long>> pushOrderData, LinkedHashMap<String, List<Map<String, String>>> rowDeliverInfoMap) {
        // Passes an empty set of source order entry ids, so the push gets "srcOrderEntryIds" as an
        // empty JSON array.
        Collection<Long> srcOrderEntryIds = new HashSet<>(1024);
        return pushMultiRowExecute( pushOrderData,  rowDeliverInfoMap,srcOrderEntryIds);
    }

    /**
     * 调用下推规则（不按照每行下推，全部拼装）<br>
     * 只做销售出库单
     *
     * @param pushOrderData       pid de s ds
     * @param rowDeliverInfoMap d map
     * @param srcOrderEntryIds  关联采购订单分录ID
     * @return pid,msg
     */
    public static Map<String, Object> pushMultiRowExecute(Map<Long, Collection<Long>> pushOrderData,
                                                          LinkedHashMap<String, List<Map<String, String>>> rowDeliverInfoMap,
                                                          Collection<Long> srcOrderEntryIds) {
        Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed", Boolean.TRUE);
        returnMap.put("message", "");

        ConvertRuleElement convertRuleElementParam = getConvertRuleElement();
        // When no usable rule is found, the method returns the success map with an empty message
        // and pushes nothing.
        if (convertRuleElementParam == null) {
            return returnMap;
        }

        log.info(convertRuleElementParam.getName().getLocaleValue());
        PushArgs pushArgs = new PushArgs();

        // One ListSelectedRow per entry: bill id as primary key, "materialentry" as entry entity
        // and the entry id as entry key.
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        for (Map.Entry<Long, Collection<Long>> entry : pushOrderData.entrySet()) {
            Long entryKey = entry.getKey();

            for (Long next : entry.getValue()) {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(entryKey);
                listSelectedRow.setEntryEntityKey("materialentry");
                listSelectedRow.setEntryPrimaryKeyValue(next);
                selectedRowList.add(listSelectedRow);
            }
        }

        // The push reads from pur_deliveryschedule and writes scp_saloutstock, with a conversion
        // report built so failures can be read back per bill.
        pushArgs.setSourceEntityNumber("pur_deliveryschedule");
        pushArgs.setTargetEntityNumber("scp_saloutstock");
        pushArgs.setBuildConvReport(true);
        pushArgs.setRuleId(convertRuleElementParam.getId());
        pushArgs.setSelectedRows(selectedRowList);

        // Each entry's order info goes in as its own custom parameter named by the entry id
        // string.
        for (Map.Entry<String, List<Map<String, String>>> entry : rowDeliverInfoMap.entrySet()) {
            pushArgs.addCustomParam(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
        }
        pushArgs.addCustomParam("srcOrderEntryIds", SerializationUtils.toJsonString(srcOrderEntryIds));

        // executePush adds its own "ignorechecksource" parameter before pushing.
        returnMap.putAll(ScpDeliveryScheduleHelper.executePush(pushArgs));
        return returnMap;
    }

    /**
     * 获取发货计划到销售出库单的下推转换规则 ruleid=1722045229550613504，
     * 该规则不可用时取第一个启用的规则
     *
     * @return crelement
     */
    private static ConvertRuleElement getConvertRuleElement() {
        // A fixed rule id is tried first; the list lookup runs only when that rule is missing or
        // disabled.
        String ruleId = "1722045229550613504";
        ConvertRuleElement convertRuleElementParam = ConvertMetaServiceHelper.loadRule(ruleId);
        if (convertRuleElementParam == null || !convertRuleElementParam.isEnabled()) {
            List<ConvertRuleElement> ruleList = ConvertMetaServiceHelper.loadRules("pur_deliveryschedule", "scp_saloutstock");
            if (ruleList != null && !ruleList.isEmpty()) {
                // Both branches stop at the first enabled rule in list order, whether or not it is
                // the default. The result stays null or disabled when no enabled rule exists.
                for (ConvertRuleElement convertRuleElement : ruleList) {
                    if (convertRuleElement.isEnabled() && convertRuleElement.isDefRule()) {
                        convertRuleElementParam = convertRuleElement;
                        break;
                    } else if (convertRuleElement.isEnabled()) {
                        convertRuleElementParam = convertRuleElement;
                        break;
                    }
                }
            }
        }
        return convertRuleElementParam;
    }

    /**
     * 执行下推并保存生成的销售出库单
     *
     * @param pushArgs 下推参数
     * @return pid,msg
     */
    public static Map<String, Object> executePush(PushArgs pushArgs) {
        Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed", Boolean.TRUE);
        returnMap.put("message", "");

        // Adds "ignorechecksource" = "true" to the custom parameters of every push made through
        // this method.
        pushArgs.addCustomParam("ignorechecksource", "true");

        // A null result gets the fixed push-failure message; a failed result gets its own message
        // plus each bill report's failure message.
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        if (result != null) {
            if (result.isSuccess()) {
                MainEntityType mainType = EntityMetadataCache.getDataEntityType("scp_saloutstock");
                // Reference data is loaded through BusinessDataServiceHelper while the pushed
                // targets are turned into DynamicObjects; the result is released right after.
                IRefrencedataProvider refDataProvider = (dataEntitys, dType) -> BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
                List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
                result.release(refDataProvider, mainType);

                OperateOption operateOption = OperateOption.create();
                // The save runs with "ishasright" set to "true" in its options.
                operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                OperationResult operationResult = SaveServiceHelper.saveOperate("scp_saloutstock", targetData.toArray(new DynamicObject[0]), operateOption);
                if (operationResult != null) {
                    // Success needs both a successful save and at least one saved primary key; the
                    // saved ids go into "data".
                    if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                        returnMap.put("data", operationResult.getSuccessPkIds());
                        returnMap.put("succed", Boolean.TRUE);
                    } else {
                        returnMap.put("succed", Boolean.FALSE);
                        StringBuilder messageError = new StringBuilder();
                        messageError.append(operationResult.getMessage()).append("\r\n");
                        // The failure message joins the save message and every error or validation
                        // message, one per CRLF line.
                        operationResult.getAllErrorOrValidateInfo().forEach(row -> messageError.append(row.getMessage()).append("\r\n"));
                        returnMap.put("message", messageError.toString());
                    }
                }
            } else {
                // Push failure: the top message comes first, then one line per failed bill report.
                returnMap.put("succed", Boolean.FALSE);
                StringBuilder message = new StringBuilder();
                message.append(result.getMessage()).append("\r\n");
                result.getBillReports().forEach(row -> message.append(row.getFailMessage()).append("\r\n"));
                returnMap.put("message", message.toString());
            }
        } else {
            returnMap.put("succed", Boolean.FALSE);
            returnMap.put("message", ResManager.loadKDString("采购订单下推单据异常", "ScmcUtil_13", "scm-common", new Object[0]));
        }

        return returnMap;
    }

    /**
     * 根据操作标识获取操作名称
     *
     * @return string
     */
    public static String getOpName() {
        // Reads the confirmpromise operation metadata of the schedule entity and returns its
        // "name" in the current language.
        Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate(SCP_SCHEDULE_DELIVERY, "confirmpromise");
        return LanguageHelper.getLocalValue(entityOperate.get("name"));
    }

    /**
     * 根据操作标识获取操作成功提示
     *
     * @return string
     */
    public static String getOpMessage() {
        // Same metadata lookup as getOpName, but returns the localized "successMsg".
        Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate(SCP_SCHEDULE_DELIVERY, "confirmpromise");
        return LanguageHelper.getLocalValue(entityOperate.get("successMsg"));
    }

    /**
     * 判断供应商是否可以操作
     *
     * @param billId bi id
     * @return Boolean
     */
    public static Boolean verifySupplierUserCanDo(Object billId) {
        // Returns true only when the bill exists, has billstatus "C" and passes the
        // business-partner filter from BizPartnerUtil; the query runs under the request's trace
        // id.
        Set<Long> availablePks = new HashSet<>(1);

        // 查询
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), SCP_SCHEDULE_DELIVERY, "id",
                new QFilter[]{
                        new QFilter("id", "=", billId)
                                .and(new QFilter("billstatus", "=", "C"))
                                .and(BizPartnerUtil.assembleQFilterBizPartner())
                }, "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                availablePks.add(row.getLong("id"));
            }
        }
        // Any matching row, at most the one bill asked for, gives true.
        return !availablePks.isEmpty();
    }

    /**
     * 返回需要转换到下游单据的当前单据的特殊字段。（表头字段不做定义，保持一致）
     *
     * @return Map<String, String> sr ds
     */
    public static Map<String, String> assembleDeliveryExtEntryPro() {
        // Returns a new, empty ordered map on each call, so callers may fill it.
        Map<String, String> sdkEntryMap = new LinkedHashMap<>(16);
        return sdkEntryMap;
    }

    /**
     * 该状态仅用于界面拼装字段值，用于手工发货
     *
     * @param bill     当前单DynamicObject
     * @param sdkEntryMap 分录字段值
     * @return objet
     */
    public static Map<String, String> assembleDeliveryExtStockBill(DynamicObject bill,
                                                                   Map<String, String> sdkEntryMap) {
        Map<String, String> extStockData = new LinkedHashMap<>(16);
        // Delegates field conversion to SDKTransferHelper with the given entry field map and false
        // as the third argument; the result is copied into a new ordered map.
        extStockData.putAll(SDKTransferHelper.executeTransfer(bill, sdkEntryMap, false));
        return extStockData;
    }

    /**
     * 回写关联发货数量
     *
     * @param paramMap mld h
     */
    public static void writeBackRelateSalOutQty(Map<Long, Map<String, BigDecimal>> paramMap) {
        // Forwards the map from id to field-name/quantity pairs to the pur service's
        // updateRelateSalOutQty as one argument; nothing is returned.
        DispatchServiceHelper.invokeBizService("scm", "pur", "IPurDeliveryScheduleService",
                "updateRelateSalOutQty", new Object[]{
                        paramMap
                });
    }

    /**
     * 组装参数，返回FormShowParameter
     *
     * @param entryId entry
     * @return FormShowParameter
     */
    public static FormShowParameter assembleShowParameter(Object entryId) {
        // The form parameters are built by the pur service and cast back to FormShowParameter.
        return (FormShowParameter) DispatchServiceHelper.invokeBizService("scm", "pur",
                "IPurDeliveryScheduleService", "assembleShowParameter", new Object[]{entryId});
    }

    public static List<Long> getLinkSalStockBillIds(Collection<Long> entryIds) {
        // Entry ids are turned into strings before being used in the dsentryid "in" filter.
        Set<String> selectRowEntryIds = new HashSet<>();
        entryIds.forEach(row -> selectRowEntryIds.add(row.toString()));
        List<Long> linkSalOutIds = new ArrayList<>(56);
        // Returns the header ids of sales out-stock bills whose material entries carry one of the
        // given ids in dsentryid, ordered by id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "scp_saloutstock",
                "id",
                new QFilter[]{
                        new QFilter("materialentry.dsentryid", "in", selectRowEntryIds)
                }, "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                linkSalOutIds.add(row.getLong("id"));
            }
        }

        return linkSalOutIds;
    }

    /**
     * 从前端选中行中获取选中的分录id集合
     *
     * @param listselectedrowcollection 前端选中行
     * @return 选中的分录id集合
     */
    public static Set<Long> assembleSelectRowIds(String listselectedrowcollection) {
        // A blank string, an empty parse result or null entry keys all give an empty set.
        Set<Long> selectRows = new HashSet<>(156);

        if (StringUtils.isNotBlank(listselectedrowcollection)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) SerializationUtils.
                    fromJsonString(listselectedrowcollection, ListSelectedRowCollection.class);
            if (rows == null || rows.isEmpty()) {
                return selectRows;
            }
            Object[] entryPrimaryKeyValues = rows.getEntryPrimaryKeyValues();
            if (entryPrimaryKeyValues != null) {
                // Each entry key is read through toString and Long.valueOf, so a non-numeric key
                // throws NumberFormatException.
                Arrays.stream(entryPrimaryKeyValues).forEach(row -> selectRows.add(Long.valueOf(row.toString())));
            }
        }
        return selectRows;
    }
}
