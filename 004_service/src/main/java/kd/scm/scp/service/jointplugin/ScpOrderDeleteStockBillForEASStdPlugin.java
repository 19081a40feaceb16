/*
 * Gates deletion of order lines on the EAS channel on auto-receipt being enabled for every order
 * organization. Only the organization field is read, and no request is ever built, because
 * assembleJointParam returns null.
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
 * 说明:订单行删除调用标准接口<br>
 */
public final class ScpOrderDeleteStockBillForEASStdPlugin extends AbstractCustomParamPlugin {

    @Override
    protected Collection<String> getProperty() {
        // Only the organization is loaded, since the enable check below needs nothing else.
        Set<String> propertys = new HashSet<>(1);
        propertys.add("org");
        return propertys;
    }

    @Override
    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        Boolean isAutoReceive = Boolean.FALSE;
        Collection<Long> unitOrgIds = new HashSet<>(16);
        for (DynamicObject bill : dynamicObjects) {
            // Read as "org", which is the property selected above.
            unitOrgIds.add(bill.getLong("org"));
        }
        Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptBill(unitOrgIds);
        // True only when all flags are true, including when the map is empty.
        isAutoReceive = autoReceiptNoticeBill.values().stream().allMatch(row -> {
            return row;
        });
        return isAutoReceive;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> list) {
        // This channel never sends a delete request.
        return null;
    }
}
