/*
 * Builds a standard-service call to PmSupColService.upLogisticsStatus in the pm app that updates
 * logistics status for purchase orders. Rows carry the purchase order id through the pobillid
 * alias, which is also the group key. Distinct parsed ids are sent with a status entry as a
 * GATHERMAP parameter map.
 */
package kd.scm.scp.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * 采购订单标准取消物流跟踪标准插件
 */

public final class ScpOrderUnConfirmLogisticsForCosmicStdPlugin extends AbstractCustomParamPlugin {

    @Override
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet(1);
        propertys.add("materialentry.pobillid pobillid");
        return propertys;
    }

    @Override
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<String>(1);
        groupKey.add("pobillid");
        return groupKey;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        //调用PmSupColService.upLogisticsStatus，按采购订单id更新物流状态
        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        scMultiParamArgs.setCloudId("scmc");
        scMultiParamArgs.setAppId("pm");
        scMultiParamArgs.setServiceName("PmSupColService");
        scMultiParamArgs.setMethodName("upLogisticsStatus");
        Set<Long> confirmIdSet = new HashSet<>();
        for (DynamicObject bill : dynamicObjects) {
            String poBillId = bill.getString("pobillid");
            // Only non-blank ids are parsed; a non-numeric value makes Long.parseLong throw
            // NumberFormatException out of this method. Duplicates from several lines of one order
            // merge in the set.
            if (poBillId != null && !poBillId.trim().isEmpty()) {
                confirmIdSet.add(Long.parseLong(poBillId));
            }
        }
        Map<String, Object> confirmMap = new HashMap<>(2);
        // The list holds each id once, in HashSet order; when no usable ids exist, the args are
        // still returned with an empty ids list.
        List<Long> confirmIds = new ArrayList<>(confirmIdSet);
        //物流状态 此处传空串
        confirmMap.put("status", "");
        confirmMap.put("ids", confirmIds);
        scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
        scMultiParamArgs.setParamMap(confirmMap);
        return scMultiParamArgs;
    }
}
