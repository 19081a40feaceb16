// Stand-in for the host platform's base-data service: unit conversions from the stored bd_measureunitconv data.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /**
     * The conversion (numerator, denominator) from one unit to another: the material's own conversion,
     * else a general one (no material), else the reverse one turned round; null when none is stored.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        for (Object material : new Object[] {materialId, 0L}) {
            DynamicObject conv = find(material, srcUnitId, desUnitId);
            if (conv != null) {
                return conv;
            }
            conv = find(material, desUnitId, srcUnitId);
            if (conv != null) {
                Object n = conv.get("numerator");
                conv.set("numerator", conv.get("denominator"));
                conv.set("denominator", n);
                return conv;
            }
        }
        return null;
    }

    private static DynamicObject find(Object materialId, Long srcUnitId, Long desUnitId) {
        return QueryServiceHelper.queryOne("bd_measureunitconv", "id,numerator,denominator",
                new QFilter[] {new QFilter("material", "=", materialId).and(new QFilter("srcunit", "=", srcUnitId))
                        .and(new QFilter("desunit", "=", desUnitId))});
    }
}
