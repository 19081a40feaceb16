/*
 * Delete-order plugin for standard orders exchanged with XK cloud: it reads only each order's org,
 * checks whether automatic receipt generation is on for all of those orgs, and builds no request.
 */
package kd.scm.scp.service.jointplugin;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.scp.business.ScpAutoStockBillHelper;

/**
 * 删除订单，删除送货或退货收货不支持标准插件(与XK云交互标准订单)
 */
public class ScpOrderDeleteStockBillForXKCloudStdPlugin extends AbstractCustomParamPlugin{

    @Override
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet(1);
        propertys.add("org");
        return propertys;
    }

    /**
     * True only if every org reported by ScpAutoStockBillHelper has the option enabled, and also
     * true when that map is empty, for example when the input list is empty.
     */
    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        Boolean isAutoReceive = Boolean.FALSE;
        //是否勾选自动产生收货单
        Collection<Long> unitOrgIds = new HashSet(16);
        for (DynamicObject bill : dynamicObjects) {
            unitOrgIds.add(bill.getLong("org"));
        }
        Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptBill(unitOrgIds);
        isAutoReceive = autoReceiptNoticeBill.values().stream().allMatch(row -> row);
        return isAutoReceive;
    }

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // Returns null for any input, so no joint parameters are produced on this channel whatever
        // verifyEnable reports.
        return null;
    }
}
