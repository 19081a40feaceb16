/*
 * Builds the cross-system request that removes the standard receipt bills generated from delivery
 * or return bills when orders are deleted, for in-group standard orders. getProperty asks for each
 * order's line acceptance flag, auto-receipt bill number and org, and getGroupKeys repeats the
 * aliases that follow the space in those entries. verifyEnable checks whether every org involved
 * has automatic receipt generation switched on. assembleJointParam returns a request for the scp
 * IPurSalOutStockToReceive service only when no row is flagged for acceptance, and null otherwise.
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
import kd.scm.scp.business.ScpSalOutStockBillHelper;

/**
 * 删除订单，删除送货或退货收货标准插件(订单是集团交互标准订单)
 */
public final class ScpOrderDeleteStockBillForSelfCosmicStdPlugin extends AbstractCustomParamPlugin {
    @Override
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet(16);
        propertys.add("materialentry.linetype.acceptance linetypeacceptance");
        propertys.add("materialentry.autorecbillno autorecbillno");
        propertys.add("org");
        return propertys;
    }

    @Override
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet(16);
        groupKey.add("linetypeacceptance");
        groupKey.add("autorecbillno");
        groupKey.add("org");
        return groupKey;
    }

    /**
     * Collects the distinct org ids and asks ScpAutoStockBillHelper which of them auto-create
     * receipt bills; the result is true only when every returned entry is true, so one org with
     * the option off disables the plugin.
     */
    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        Boolean isAutoReceive = Boolean.FALSE;
        //是否勾选自动产生收货单
        Collection<Long> unitOrgIds = new HashSet(16);
        for (DynamicObject bill : dynamicObjects) {
            unitOrgIds.add(bill.getLong("org"));
        }
        Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptBill(unitOrgIds);
        // allMatch on an empty map yields true, so an empty input list or an empty helper result
        // still enables the plugin.
        isAutoReceive = autoReceiptNoticeBill.values().stream().allMatch(row -> row);
        return isAutoReceive;
    }

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // Stays null when any row is flagged for acceptance, so in that case no call is built and
        // null is both logged and returned.
        ScMultiCosmicStdParamArgs scMultiParamArgs = null;
        //判断订单行中是否选中验收行
        boolean linetypeacceptance = dynamicObjects.stream().anyMatch(row -> row.getBoolean("linetypeacceptance"));
        //先查询对应订单号查询送货订单或退货通知单编号
        Set<String> assembleStdAutoReceiveBillNo = ScpSalOutStockBillHelper.assembleStdAutoReceiveBillNo(dynamicObjects);
        //订单行均未勾选验收时，删除送货或退货单对应的标准收货单
        if (!linetypeacceptance) {
            scMultiParamArgs = new ScMultiCosmicStdParamArgs();
            // The helper gathers receipt bill ids for the im_purreceivebill entity; they are sent
            // as imReceiveBillIds, alongside the bill numbers looked up above as imReceiveBillNo.
            Set<Long> assembleStdSalOutDataMap = ScpSalOutStockBillHelper.assembleStdCleanAutoReceive(dynamicObjects, "im_purreceivebill");
            Map<String, Object> toStockParamMap = new HashMap<>(2);
            scMultiParamArgs.setCloudId("scm");
            scMultiParamArgs.setAppId("scp");
            scMultiParamArgs.setServiceName("IPurSalOutStockToReceive");
            scMultiParamArgs.setMethodName("salOutStockDeleteReceive");
            toStockParamMap.put("imReceiveBillIds", assembleStdSalOutDataMap);
            toStockParamMap.put("imReceiveBillNo", assembleStdAutoReceiveBillNo);
            scMultiParamArgs.setParamMap(toStockParamMap);
        }
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderConfirmForEasPlugin#scMultiParamArgs:{}", SerializationUtils.toJsonString(scMultiParamArgs));
        }
        return scMultiParamArgs;
    }

}
