/*
 * Acquires and releases mutex locks on delivery-schedule rows, and builds the show parameters used
 * to open related forms. getUnLockEntry and clearEntryLock each turn every row id into a lock
 * description through getMutexLockInfo, so a given id yields the same lock info when it is
 * requested and when it is released. getShowFormParameter passes the row ids to the
 * schedule-matching form as a JSON custom parameter. assembleShowParameter picks between a list
 * view and a single-bill view of sales outbound bills, based on how many ids it receives.
 */
package kd.scm.scp.formplugin.formhelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;

/**
 * 交货计划单帮助类
 * 
 */
public final class ScpDeliverScheduleFormHelper {
    /**
     * Key of the custom parameter that carries the JSON-serialized list of row ids set by
     * getShowFormParameter.
     */
    public static final String MATCHDELIVERENTRYIDS = "matchdeliverentryids";

    /**
     * 获取没有被锁定的行ID
     * 
     * @param entryIds
     *            需要判断的所有行数据ID
     * @return 没有被锁定的行
     */
    public static List<Long> getUnLockEntry(List<Long> entryIds) {
        // Result holds only the ids whose lock was granted, so it can be shorter than the input;
        // an empty input list gives an empty result.
        List<Long> unLockEntryIds = new ArrayList<>(entryIds.size());
        DataMutex dataMutex = DataMutex.create();
        Map<String, Object> mutexLockInfo = null;
        List<Map<String, Object>> lockInfoList = new ArrayList<>(entryIds.size());
        for (Long entryId : entryIds) {
            mutexLockInfo = getMutexLockInfo(entryId);
            lockInfoList.add(mutexLockInfo);
        }
        // All locks are requested in one batch call; the returned map is keyed by the dataObjId
        // string of each lock info.
        Map<String, Boolean> batchRequireMap = dataMutex.batchrequire(lockInfoList);
        if (batchRequireMap != null && !batchRequireMap.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : batchRequireMap.entrySet()) {
                // Only keys mapped to true are kept, e.g. ids [101, 102] with a result of {"101":
                // true, "102": false} give [101]; a null or empty result gives an empty list.
                if (entry.getValue().booleanValue()) {
                    // Parsing the key back to Long works because getMutexLockInfo stores the id as
                    // String.valueOf(entryId).
                    unLockEntryIds.add(Long.parseLong(entry.getKey()));
                }
            }
        }

        return unLockEntryIds;
    }

    /**
     * 清除行的锁定
     * 
     * @param entryIds
     *            需要清除锁定的行
     */
    public static void clearEntryLock(List<Long> entryIds) {
        DataMutex  dataMutex = DataMutex.create();
        List<Map<String, Object>> lockInfoList = new ArrayList<>(entryIds.size());
        Map<String, Object> lockInfo = null;
        for (Long entryId : entryIds) {
            lockInfo = getMutexLockInfo(entryId);
            lockInfoList.add(lockInfo);
        }
        // The lock info is built exactly as in getUnLockEntry, so the release targets the same
        // entity, operation and group as the request.
        dataMutex.batchRelease(lockInfoList);
    }

    /**
     * 获取对应行的锁定参数
     * 
     * @param entryId
     *            行ID
     * @return 锁定参数
     */
    private static Map<String, Object> getMutexLockInfo(Long entryId) {
        // Only dataObjId varies between rows; entity key, modify operation, strict flag and group
        // are fixed, which keeps request and release consistent.
        Map<String, Object> lockInfo = new HashMap<>(4);
        lockInfo.put("dataObjId", String.valueOf(entryId));
        lockInfo.put("entityKey", "pur_deliveryschedule");
        lockInfo.put("operationKey", "modify");
        lockInfo.put("isStrict", Boolean.TRUE);
        lockInfo.put("groupId", "default_netctrl");
        return lockInfo;
    }

    /**
     * 获取交货协同界面形式参数
     * 
     * @param entryIds
     *            交货行ID
     * @return 交货协同界面形式参数
     */
    public static FormShowParameter getShowFormParameter(List<Long> entryIds) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("scp_schedulematchdelivery");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam(MATCHDELIVERENTRYIDS, SerializationUtils.toJsonString(entryIds));
        return formShowParameter;
    }
    /**
     * Returns null for an empty list, and a null list fails on isEmpty; e.g. [5] opens bill 5 in
     * view mode, while [5, 6] opens a list filtered to id in (5, 6).
     */
    public static FormShowParameter assembleShowParameter(List<Long>linkSalOutIds){
        FormShowParameter formShowParameter = null;
        if (!linkSalOutIds.isEmpty()){
            if (linkSalOutIds.size() > 1){
                formShowParameter = new ListShowParameter();
                // The isOpenNewTab flag is set only in the list branch, not for a single bill.
                formShowParameter.setCustomParam("isOpenNewTab",Boolean.TRUE);
                ((ListShowParameter) formShowParameter).setBillFormId("scp_saloutstock");
                ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().add(new QFilter("id","in",linkSalOutIds));
            }else{
                formShowParameter = new BillShowParameter();
                formShowParameter.setFormId("scp_saloutstock");
                ((BillShowParameter) formShowParameter).setPkId(linkSalOutIds.get(0));
                ((BillShowParameter) formShowParameter).setBillStatus(BillOperationStatus.VIEW);
            }
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }

        return formShowParameter;
    }

}
