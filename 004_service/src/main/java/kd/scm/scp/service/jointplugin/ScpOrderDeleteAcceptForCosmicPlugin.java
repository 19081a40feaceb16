/*
 * When delivery bills made from orders are deleted, asks the purchasing service to delete the
 * acceptance bills that were created with them. The rows are read with the acceptance line-type
 * flag, the auto receipt bill number and the organization, and grouped by those fields. The whole
 * run depends on one auto-accept parameter.
 */
package kd.scm.scp.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.ParamUtil;
import kd.scm.scp.business.ScpSalOutStockBillHelper;

/**
 * 说明:删除订单生成的交货单后，要将生成的验收单删除<br>
 * eae607fb000143ac -- 采购订单参数标识<br>
 *
 */
public final class ScpOrderDeleteAcceptForCosmicPlugin extends AbstractCustomParamPlugin {
    /**
     * Read once, when the plugin instance is created, rather than for each call.
     */
    private final Boolean isautoaccept = ParamUtil.getBooleanParam("eae607fb000143ac", "isautoaccept");

    @Override
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(16);
        // Each entry pairs a field path with an alias; the group keys and row reads below use the
        // alias names.
        propertys.add("materialentry.linetype.acceptance linetypeacceptance");
        propertys.add("materialentry.autorecbillno autorecbillno");
        propertys.add("org");
        return propertys;
    }

    @Override
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(16);
        // Rows are grouped by acceptance flag, receipt bill number and organization, so each group
        // has one combination of these.
        groupKey.add("linetypeacceptance");
        groupKey.add("autorecbillno");
        groupKey.add("org");
        return groupKey;
    }

    @Override
    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        // The same flag applies to every organization and batch.
        return isautoaccept;
    }

    @Override
    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs scMultiParamArgs = null;
        // A request is built only if at least one row has an acceptance line type; otherwise null
        // is returned.
        boolean linetypeacceptance = dynamicObjects.stream().anyMatch(row -> {
            return row.getBoolean("linetypeacceptance");
        });
        // Receipt numbers are collected before the branch, so they are also gathered when no
        // request is built.
        Set<String> assembleStdAutoReceiveBillNo = ScpSalOutStockBillHelper.assembleStdAutoReceiveBillNo(dynamicObjects);
        if (linetypeacceptance) {
            scMultiParamArgs = new ScMultiCosmicStdParamArgs();
            // The ids of the pm_puracceptbill bills to delete are sent under imReceiveBillIds,
            // together with the receipt numbers.
            Set<Long> assembleStdSalOutDataMap = ScpSalOutStockBillHelper.assembleStdCleanAutoReceive(dynamicObjects, "pm_puracceptbill");
            Map<String, Object> toStockParamMap = new HashMap<>(2);
            scMultiParamArgs.setCloudId("scm");
            scMultiParamArgs.setAppId("pur");
            scMultiParamArgs.setServiceName("IPurAcceptApplyToPuracceptbillService");
            scMultiParamArgs.setMethodName("acceptApplyDelPuracceptbill");
            toStockParamMap.put("imReceiveBillIds", assembleStdSalOutDataMap);
            toStockParamMap.put("imReceiveBillNo", assembleStdAutoReceiveBillNo);
            scMultiParamArgs.setParamMap(toStockParamMap);

        }
        return scMultiParamArgs;
    }

}
