/*
 * Pushes sales outbound entries into receipt bills (im_purreceivebill) or acceptance bills
 * (pm_puracceptbill) through a conversion rule, and deletes such receipt bills on request.
 * salOutStockToReceive unpacks the parameter map and passes every value to pushStockBill.
 * pushStockBill picks a rule, hands the push to ScmcUtil.pushStockBill and, unless told not to,
 * writes the generated bill numbers back onto scp_saloutstock entries. salOutStockDeleteReceive
 * runs the delete operation and then asks the pur service to clear those numbers. Both public
 * methods return a map whose succed key starts as true, and failures they detect are thrown as
 * KDException.
 */
package kd.scm.scp.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.scp.mservice.IPurSalOutStockToReceive;

/**
 *  销售出库单推自动收货服务
 *
 */
public final class PurSalOutStockToReceive implements IPurSalOutStockToReceive {

    private static final Log log = LogFactory.getLog(PurSalOutStockToReceive.class.getName());
    /**
     * 入库单备案类型
     */
    private static final String IM_PURRECEIVEBILL = "im_purreceivebill";
    /**
     * 领用单备案类型
     */
    private static final String PM_PURACCEPTBILL = "pm_puracceptbill";

    @Override
    public Map<String, Object> salOutStockToReceive(Map<String, Object> paramMap) {

        Map<String, Object> resultMap = new HashMap<>();
        // The push path never sets succed to false itself, so a failure shows up as an exception,
        // or as keys merged in from ScmcUtil that replace these.
        resultMap.put("succed", Boolean.TRUE);

        // Both entity numbers are required; a missing key fails here with a NullPointerException
        // from toString.
        String sourceEntity = paramMap.get("sourceEntity").toString();
        String targetEntity = paramMap.get("targetEntity").toString();
        // The casts are unchecked, so the caller must supply exactly these shapes; either info map
        // may be null or empty, and then its push is skipped.
        Map<Long, Collection<Long>>  pushOrderData = (Map<Long, Collection<Long>>) paramMap.get("pushOrderData");
        Set<String> salOutEntryIds = (Set<String>) paramMap.get("salOutEntryIds");
        Map<String,String> salOutInfoMap = (Map<String, String>) paramMap.get("salOutInfoMap");
        LinkedHashMap<String,List<Map<String , String>>> rowSalOutInfoMap = (LinkedHashMap<String,List<Map<String, String>>>) paramMap.get("rowSalOutInfoMap");
        /**
         * 默认为true :  true：推单后更新销售出库单单据分录上的备案生成单据编号字段 :  false : 不更新
         */
        Boolean needWriteBillNo = (Boolean) paramMap.getOrDefault("needWriteBillNo", Boolean.TRUE);

        // 开始推入库单
        if (IM_PURRECEIVEBILL.equals(targetEntity)) {
            return pushStockBill(resultMap, sourceEntity, targetEntity, pushOrderData, salOutEntryIds, salOutInfoMap, rowSalOutInfoMap, false,needWriteBillNo);
        }
        //开始推领用单
        if (PM_PURACCEPTBILL.equals(targetEntity)) {
            return pushStockBill(resultMap, sourceEntity, targetEntity, pushOrderData, salOutEntryIds, salOutInfoMap, rowSalOutInfoMap, true,needWriteBillNo);
        }
        // Any other target entity is ignored, and the caller gets back only succed true.
        return resultMap;
    }

    private Map<String, Object> pushStockBill(Map<String, Object> resultMap, String sourceEntity, String targetEntity, Map<Long, Collection<Long>> pushOrderData, Set<String> salOutEntryIds, Map<String, String> salOutInfoMap, LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap, Boolean isAccept,Boolean needWriteBillNo) {
        // The first enabled default rule wins at once; without one, the last enabled rule is kept.
        // Example: rules [R1 enabled, R2 disabled, R3 enabled] give R3; [R1 enabled, R2 enabled
        // default, R3 enabled] give R2.
        ConvertRuleElement convertRuleElementParam = null;
        List<ConvertRuleElement> ruleList = ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity);
        if (ruleList != null && !ruleList.isEmpty()) {
			for (ConvertRuleElement convertRuleElement : ruleList) {
				if (convertRuleElement.isEnabled() && convertRuleElement.isDefRule()) {
					convertRuleElementParam = convertRuleElement;
					break;
				}else if (convertRuleElement.isEnabled()) {
					convertRuleElementParam = convertRuleElement;
				}
			}
        }
        if (convertRuleElementParam != null) {
            log.info(convertRuleElementParam.getName().getLocaleValue());
            // 非领用单
            if (!isAccept) {
                if (salOutInfoMap != null && !salOutInfoMap.isEmpty()) {
                    // The header-level map is pushed before the row-level map, so any key returned
                    // by both pushes keeps the value from the row push.
                    resultMap.putAll(ScmcUtil.pushStockBill(convertRuleElementParam, pushOrderData,  salOutInfoMap));
                }
                if (rowSalOutInfoMap != null && !rowSalOutInfoMap.isEmpty()) {
                    resultMap.putAll(ScmcUtil.pushStockBill(convertRuleElementParam, pushOrderData, rowSalOutInfoMap));
                }
            } else {
                if (salOutInfoMap != null && !salOutInfoMap.isEmpty()) {
                    Map<String, Object> pushStockBill = ScmcUtil.pushStockBill(convertRuleElementParam, pushOrderData,  salOutInfoMap);
                    resultMap.putAll(pushStockBill);
                }
                if (rowSalOutInfoMap != null && !rowSalOutInfoMap.isEmpty()) {
                    Map<String, Object> pushStockBill = ScmcUtil.pushStockBill(convertRuleElementParam, pushOrderData, rowSalOutInfoMap);
                    resultMap.putAll(pushStockBill);
                }
            }

            // needWriteBillNo is unboxed here; it defaults to true only when the key is absent
            // from paramMap.
            if (needWriteBillNo) {
                // One query maps each source entry id to its generated bill number, ordered by id,
                // so when several target entries come from the same source entry the last one
                // wins. Try-with-resources closes the DataSet even if reading fails.
                Map<String, String> autoNoOfMap = new HashMap<>(16);
                // 一次性查出生成的单据编号，避免循环查询
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("", targetEntity, "billno,billentry.srcsysbillentryid srcsysbillentryid",
                        new QFilter[]{new QFilter("billentry.srcsysbillentryid", "in", salOutEntryIds)}, "id")){
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        autoNoOfMap.put(row.getString("srcsysbillentryid"), row.getString("billno"));
                    }
                }
                if (!autoNoOfMap.isEmpty()) {
                    // The message carries the id-to-number map as text; it is left unset when
                    // nothing was generated.
                    resultMap.put("message", autoNoOfMap.toString());
                }
                // 进行回写：销售出库单分录回写自动生成的单据编号
                Set<Long> salOutLongEntryIds = new HashSet<>(16);
                // The entry ids arrive as strings but the materialentry.id filter needs longs; a
                // non-numeric id throws NumberFormatException here.
                salOutEntryIds.forEach(salOutEntryId -> salOutLongEntryIds.add(Long.valueOf(salOutEntryId)));

                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("scp_saloutstock", "id,billno,materialentry.autorecbillno", new QFilter[]{new QFilter("materialentry.id", "in", salOutLongEntryIds)});
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    for (DynamicObject bill : dynamicObjects) {
                        DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                        for (DynamicObject row : rows) {
                            String entryId = row.getString("id");
                            String autoBillNo = autoNoOfMap.get(entryId);
                            // Only entries that got a number are changed, and the others keep
                            // their existing autorecbillno.
                            if (autoBillNo != null && !autoBillNo.isEmpty()) {
                                row.set("autorecbillno", autoBillNo);
                            }
                        }
                    }
                }
                // Persists the updated outbound bills through the SRM store trace helper rather
                // than a plain save.
                SRMStoreDataTraceHelper.saveStoreData(dynamicObjects);
            }
        } else {
            // Without an enabled rule, nothing is pushed and the caller gets SRMERRORCODE005.
            String errorMessage = ResManager.loadKDString("无可用的转换规则，自动收货失败。", "PurSalOutStockToReceive_0", "scm-pur-mservice", new Object[0]);
            throw new KDException(new ErrorCode("SRMERRORCODE005", errorMessage), errorMessage);
        }
        return resultMap;
    }

    /**
     * Deletes receipt bills by id and then clears the generated bill numbers on sales outbound
     * entries by bill number. A missing or empty id set does nothing and returns succed true with an empty
     * message.
     */
    @Override
    public Map<String, Object> salOutStockDeleteReceive(Map<String, Object> paramMap) {
        Map<String, Object> resultMap = new HashMap<String, Object> (3);
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");

        Set<Long> imReceiveBillIds = (Set<Long>) paramMap.get("imReceiveBillIds");
        Set<String> numberSet = (Set<String>) paramMap.get("imReceiveBillNo");
        if (imReceiveBillIds != null && !imReceiveBillIds.isEmpty()) {
            OperationResult operationResult = null;
            try {
                OperateOption operateOption = OperateOption.create();
                // The delete runs with ishasright set to the string true.
                operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                operationResult = OperationServiceHelper.executeOperate("delete", "im_purreceivebill", imReceiveBillIds.toArray(), operateOption);
                // A null result skips both branches, so the caller gets succed true.
                if (operationResult != null) {
                    // Success also needs at least one deleted primary key; an operation that
                    // reports success but deleted nothing goes to the error branch.
                    if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                        //更新销售出库单上的自动生成的收货单号
                        if (!numberSet.isEmpty()) {
                            // The numbers are cleared remotely by bill number, not by entry id,
                            // through the pur IBillGenericService.
                            DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService","clearSaloutEntryAutoRecBillno", new Object[]{numberSet});
                        }
                    } else {
                        resultMap.put("succed", Boolean.FALSE);
                        StringBuilder messageError = new StringBuilder();
                        messageError.append(operationResult.getMessage());
                        operationResult.getAllErrorOrValidateInfo().forEach(row -> messageError.append(row.getMessage()).append("\n\t"));
                        resultMap.put("message", messageError.toString());
                        // This exception is caught by the handler below and rethrown as
                        // SRMERRORCODE003 with the same text, so callers never receive
                        // SRMERRORCODE002.
                        throw new KDException(new ErrorCode("SRMERRORCODE002", messageError.toString()), messageError.toString());
                    }
                }
            } catch (Throwable throwable) {
                // Every failure in the block ends here. The map is filled with false and the stack
                // trace, but because the method rethrows, that map is never returned.
                log.error(throwable);
                resultMap.put("succed", Boolean.FALSE);
                resultMap.put("message", ExceptionUtil.getStackTrace(throwable));
                String errorMessage = throwable.getMessage()!=null?throwable.getMessage():ResManager.loadKDString("发生了意料之外的异常。", "PurSalOutStockToReceive_1", "scm-pur-mservice", new Object[0]);
                throw new KDException(new ErrorCode("SRMERRORCODE003", errorMessage),
                        errorMessage);
            }
        }
        return resultMap;
    }
}
