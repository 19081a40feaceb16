// Stand-in for the host platform's ORM helpers.
package kd.bos.dataentity.utils;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class OrmUtils {
    /** A deep copy of a data entity with its entries, as new data that keeps the bill's and rows' ids: saved, it takes its source's place. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // Both flags are ignored here; the platform's clone honours them.
        return Store.copy(source, source.getDynamicObjectType());
    }
}
