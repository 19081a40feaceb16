/*
 * Asks the in-platform service IPurSalOutStockToReceive.salOutStockDeleteReceive to delete receipt
 * notices created from orders. The rows are read with their auto receipt bill number and
 * organization and grouped by those two fields. The run goes ahead only when auto receipt notice
 * creation is enabled for every organization.
 */
package kd.scm.scp.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.scp.business.ScpAutoStockBillHelper;

/**
 * 自产生单方式删除收料通知单<br>
 * 标准场景
 *
 */
public final class ScpOrderDeleteReceiptNoticeForSelfCosmicStdPlugin extends AbstractCustomParamPlugin  {

    @Override
    protected Collection<String> getProperty() {
        // The "path alias" form gives the field the name autorecbillno that the group keys use.
        Set<String> propertys = new HashSet<>(1);
        propertys.add("materialentry.autorecbillno autorecbillno");
        propertys.add("org");
        return propertys;
    }

    @Override
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("autorecbillno");
        groupKey.add("org");
        return groupKey;
    }

    @Override
    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        Boolean isAutoReceive = Boolean.FALSE;
        Collection<Long> unitOrgIds = new HashSet<>(16);
        for (DynamicObject bill : dynamicObjects) {
            // The field is read as "org" because getProperty selects org directly, not org.id.
            unitOrgIds.add(bill.getLong("org"));
        }
        // This check uses the receipt-notice flag, not the receipt-bill flag that the create
        // plugins use.
        Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptNoticeBill(unitOrgIds);
        // True only if all organizations are enabled, and also when none are returned.
        isAutoReceive = autoReceiptNoticeBill.values().stream().allMatch(row -> {
            return row;
        });
        return isAutoReceive;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        scMultiParamArgs.setCloudId("scm");
        scMultiParamArgs.setAppId("scp");
        scMultiParamArgs.setServiceName("IPurSalOutStockToReceive");
        scMultiParamArgs.setMethodName("salOutStockDeleteReceive");
        Map<String, Object> toStockParamMap = new HashMap<>(2);
        // The parameter map is sent empty; the service gets only the method name and the grouping
        // context.
        scMultiParamArgs.setParamMap(toStockParamMap);
        // The full args are serialized only when info logging is on, so the JSON cost is avoided
        // otherwise.
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderConfirmForEasPlugin#scMultiParamArgs:{}", SerializationUtils.toJsonString(scMultiParamArgs));
        }
        return scMultiParamArgs;
    }
}
