// Stand-in for the vendor module's mall order helpers.
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MalNewOrderUtils {
    /** Whether the business type (bd_biztype) is a goods (mall) one: number 140 or its isgoods flag. */
    public static boolean checkIsGoodsBizTypeId(Long bizTypeId) {
        if (bizTypeId == null || bizTypeId == 0L) {
            return false;
        }
        DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
        return type != null && ("140".equals(type.getString("number")) || type.getBoolean("isgoods"));
    }

    /** The same for a business type object; false for none. */
    public static boolean checkIsGoodsBizType(DynamicObject businessType) {
        return businessType != null && checkIsGoodsBizTypeId(host.Store.id(businessType.getPkValue()));
    }
}
