/*
 * Gates automatic downstream bill creation for purchase orders on auto-receipt being enabled for
 * every order organization, but builds no request: assembleJointParam always returns null.
 */
package kd.scm.scp.service.jointplugin;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.scp.business.ScpAutoStockBillHelper;

/**
 * 说明:采购订单创建自动生成下游单据<br>
 */
public class ScpOrderCreateStockBillForXKCloudStdPlugin extends AbstractCustomParamPlugin {

    @Override
    public List<DynamicObject> getDynamicObjects(final Long[] pkIds) {
        return super.loadDynamicObjects(pkIds);
    }
    
    @Override // 校验参数是否开启
    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        Boolean isAutoReceive = Boolean.FALSE;
        Collection<Long> unitOrgIds = new HashSet<>(16);
        for (DynamicObject bill : dynamicObjects) {
            unitOrgIds.add(bill.getLong("org.id"));
        }
        Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptBill(unitOrgIds);
        // True only when every organization flag is true, and also when the map is empty.
        isAutoReceive = autoReceiptNoticeBill.values().stream().allMatch(row -> {
            return row;
        });
        return isAutoReceive;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> list) {
        // No parameters are ever built for this channel.
        return null;
    }

}
