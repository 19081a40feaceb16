/*
 * Builds a call to the purchase service that turns purchase orders into purchase acceptance bills.
 * Whether the plugin runs depends only on a boolean parameter read when the instance is created.
 * When the receipt version check passes, assembleJointParam scans every material-entry row and
 * passes the acceptance-type rows to ScpAutoStockBillHelper.buildParam, which fills three shared
 * collections. Only if the order map ends up non-empty does it create the args, whose parameter
 * map comes from executeAcceptService.
 */
package kd.scm.scp.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.scp.business.ScpAutoStockBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;

/**
 立即集成到采购、生成验收单，自动生成采购验收单
 */
public final class ScpOrderCreateAcceptForCosmicPlugin extends AbstractCustomParamPlugin {

    /**
     * Read once per plugin instance, so a change to the parameter reaches only instances created
     * afterwards.
     */
    private final Boolean isautoaccept = ParamUtil.getBooleanParam("eae607fb000143ac", "isautoaccept");

    /**
     * Public access to the base class's loadDynamicObjects for the given primary keys.
     */
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        return super.loadDynamicObjects(pkIds);
    }

    /**
     * The data entities are ignored; enablement is exactly the parameter value read at
     * construction.
     */
    @Override
    protected Boolean verifyEnable(List<DynamicObject> dataEntities) {
        return isautoaccept;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // Stays null, so no call is built, when the version check fails or no row is of acceptance
        // type.
        ScMultiCosmicStdParamArgs scMultiParamArgs = null;
        if (ScmcUtil.checkReceiptVersion()) {
            // Map<purchaseOrderId, Set<orderEntryId>>
            Map<Long, Collection<Long>> pushAcceptOrderData = new LinkedHashMap<>(20);
            LinkedHashMap<String, List<Map<String, String>>> rowAcceptSalOutInfoMap = new LinkedHashMap<>(56);
            Set<String> acceptSalOutEntryIds = new HashSet<>(16);
            Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
            for (DynamicObject bill : dynamicObjects) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject row : rows) {
                    // 判断是否为验收行
                    boolean lineTypeacceptance = LineTypeUtil.isLineTypeacceptance(row);
                    if (lineTypeacceptance) {
                        // buildParam receives the bill, the row and all three collections. The
                        // final flag is true in this plugin.
                        ScpAutoStockBillHelper.buildParam(bill, row, pushAcceptOrderData, rowAcceptSalOutInfoMap, acceptSalOutEntryIds, autoExtEntryPro, true);
                    }
                }
            }
            // Args are created only once at least one order entry was collected.
            if (!CollectionUtils.isEmpty(pushAcceptOrderData)) {
                scMultiParamArgs = new ScMultiCosmicStdParamArgs();
                scMultiParamArgs.setCloudId("scm");
                scMultiParamArgs.setAppId("pur");
                scMultiParamArgs.setServiceName("IPurAcceptApplyToPuracceptbillService");
                scMultiParamArgs.setMethodName("acceptApplyToPuracceptbill");
                scMultiParamArgs.setParamMap(executeAcceptService(pushAcceptOrderData, rowAcceptSalOutInfoMap, acceptSalOutEntryIds));
            }
        }
        return scMultiParamArgs;
    }


    /**
     * 组装采购订单生成验收单的参数
     *
     * @param pushOrderData           订单id和关联订单分录id
     * @param rowSalOutInfoMap        分录id和关联分录信息
     * @param salOutEntryIds          关联分录id
     * @return ret 结果
     */
    private Map<String, Object> executeAcceptService(Map<Long, Collection<Long>> pushOrderData, LinkedHashMap<String,
            List<Map<String, String>>> rowSalOutInfoMap, Set<String> salOutEntryIds) {
        Map<String, Object> toStockParamMap = new HashMap<>(2);
        toStockParamMap.put("sourceEntity", "pm_purorderbill");
        toStockParamMap.put("targetEntity", "pm_puracceptbill");
        toStockParamMap.put("pushOrderData", pushOrderData);
        toStockParamMap.put("rowSalOutInfoMap", rowSalOutInfoMap);
        toStockParamMap.put("salOutEntryIds", salOutEntryIds);
        toStockParamMap.put("isAmountCriterion", "false");
        return toStockParamMap;
    }
}
