// Stand-in for the host platform's ORM helpers.
package kd.bos.dataentity.utils;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class OrmUtils {
    /** A deep copy of a data entity with its entries; ids are left out when asked. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = Store.copy(source, source.getDynamicObjectType());
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.getValues().remove("id");
        obj.getValues().values().forEach(v -> {
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                ((kd.bos.dataentity.entity.DynamicObjectCollection) v).forEach(OrmUtils::clearIds);
            }
        });
    }
}
