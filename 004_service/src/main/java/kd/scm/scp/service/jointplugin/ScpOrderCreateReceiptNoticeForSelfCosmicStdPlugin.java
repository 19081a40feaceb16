/*
 * Controls automatic receipt notices from purchase orders through the purchase-side receive
 * service. verifyEnable enables the plugin only when every organization of the batch has automatic
 * receipt notice on, as reported by ScpAutoStockBillHelper. assembleJointParam fills the service
 * and method names with an empty parameter map and ignores the bills.
 */
package kd.scm.scp.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.scp.business.ScpAutoStockBillHelper;

/**
 立即集成到采购、生成入库通知单，自动生成采购入库单
 */
public final class ScpOrderCreateReceiptNoticeForSelfCosmicStdPlugin extends AbstractCustomParamPlugin {

    /**
     * Public wrapper that loads bills by primary key through the base class.
     */
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        return super.loadDynamicObjects(pkIds);
    }

    /**
     * The org ids are gathered into a set, so each organization is checked once. Orgs A = true and
     * B = false give false. An empty result map gives true, because allMatch holds vacuously.
     */
    @Override
    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        Boolean isAutoReceive = Boolean.FALSE;
        Collection<Long> unitOrgIds = new HashSet<>(16);
        for (DynamicObject bill : dynamicObjects) {
            unitOrgIds.add(bill.getLong("org.id"));
        }
        Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptNoticeBill(unitOrgIds);
        isAutoReceive = autoReceiptNoticeBill.values().stream().allMatch(row -> row);
        return isAutoReceive;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // The target service and method are fixed. No bill data goes into the parameter map, which
        // stays empty.
        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        scMultiParamArgs.setCloudId("scm");
        scMultiParamArgs.setAppId("scp");
        scMultiParamArgs.setServiceName("IPurSalOutStockToReceive");
        scMultiParamArgs.setMethodName("salOutStockDeleteReceive");
        Map<String, Object> toStockParamMap = new HashMap<>(2);
        scMultiParamArgs.setParamMap(toStockParamMap);
        // JSON serialization runs only when info logging is enabled.
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderConfirmForEasPlugin#scMultiParamArgs:{}", SerializationUtils.toJsonString(scMultiParamArgs));
        }
        return scMultiParamArgs;
    }
}
