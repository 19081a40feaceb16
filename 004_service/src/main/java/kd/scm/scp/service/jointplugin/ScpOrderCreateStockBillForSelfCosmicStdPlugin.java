/*
 * Builds the parameters for the in-platform service that turns purchase order lines into receipt
 * notices. verifyEnable allows the run only when auto-receipt is enabled for every order
 * organization. assembleJointParam then gathers the non-acceptance lines through a shared helper
 * and wraps them in a call to IPurSalOutStockToReceive.salOutStockToReceive. It returns null when
 * the receipt version check fails or when no line yields push data.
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
import kd.scm.common.util.ScmcUtil;
import kd.scm.scp.business.ScpAutoStockBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;

/**
 * 说明:采购订单创建标准单据<br>
 *
 */
public final class ScpOrderCreateStockBillForSelfCosmicStdPlugin extends AbstractCustomParamPlugin {

    @Override
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        return super.loadDynamicObjects(pkIds);
    }
    
    @Override
    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        Boolean isAutoReceive = Boolean.FALSE;
        Collection<Long> unitOrgIds = new HashSet<>(16);
        for (DynamicObject bill : dynamicObjects) {
            unitOrgIds.add(bill.getLong("org.id"));
        }
        Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptBill(unitOrgIds);
        // True only when all organization flags are true. It is also true when no flags come back.
        isAutoReceive = autoReceiptNoticeBill.values().stream().allMatch(row -> {
            return row;
        });
        return isAutoReceive;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs scMultiParamArgs = null;
        // If this check fails, no lines are collected and the method returns null.
        if (ScmcUtil.checkReceiptVersion()) {
            // 将key值定义为行id,数组存放的是单据体
            Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(20);
            // A LinkedHashMap keeps the insertion order of the per-row sale-out info passed to the
            // service.
            LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap = new LinkedHashMap<>(56);
            Set<String> salOutEntryIds = new HashSet<>(16);
            // 构建扩展字段
            Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
            for (DynamicObject bill : dynamicObjects) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject row : rows) {
                    // 验收类型的行不参与自动创建
                    boolean lineTypeacceptance = LineTypeUtil.isLineTypeacceptance(row);
                	if (!lineTypeacceptance) {
                        // The helper fills the three shared collections for each row; passing
                        // false selects one of its modes.
                        ScpAutoStockBillHelper.buildParam(bill, row, pushOrderData, rowSalOutInfoMap, salOutEntryIds,
                                autoExtEntryPro, false);
                	}
                }
            }
            // Push data exists only when at least one row was added; otherwise the method returns
            // null.
            if (!CollectionUtils.isEmpty(pushOrderData)) {
                scMultiParamArgs = new ScMultiCosmicStdParamArgs();
                scMultiParamArgs.setCloudId("scm");
                scMultiParamArgs.setAppId("scp");
                scMultiParamArgs.setServiceName("IPurSalOutStockToReceive");
                scMultiParamArgs.setMethodName("salOutStockToReceive");
                scMultiParamArgs.setParamMap(executeService(pushOrderData, rowSalOutInfoMap, salOutEntryIds));
            }
        }
        return scMultiParamArgs;
    }

    /**
     * 构建推送收料通知单的参数
     */
    private Map<String, Object> executeService(Map<Long, Collection<Long>> pushOrderData,
                                               LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap, Set<String> salOutEntryIds) {
        // Source and target entity numbers fix the conversion from purchase order to purchase
        // receipt bill; the three collections go through unchanged.
        Map<String, Object> toStockParamMap = new HashMap<>(2);
        toStockParamMap.put("sourceEntity", "pm_purorderbill");//源单实体
        toStockParamMap.put("targetEntity", "im_purreceivebill");//目标单实体
        toStockParamMap.put("pushOrderData", pushOrderData);
        toStockParamMap.put("rowSalOutInfoMap", rowSalOutInfoMap);
        toStockParamMap.put("salOutEntryIds", salOutEntryIds);
        toStockParamMap.put("needWriteBillNo", Boolean.TRUE);//是否写入收货申请单单据编号到采购订单
        return toStockParamMap;
    }
}
