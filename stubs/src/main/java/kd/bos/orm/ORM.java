// Stand-in for the host platform's ORM entry point: DataSet rows as plain data entities.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        DynamicObjectType type = new DynamicObjectType("dataset");
        for (String n : names) {
            type.register(n, null);
        }
        List<DynamicObject> list = new ArrayList<>();
        for (Row row : dataSet) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                o.getValues().put(names[i], row.get(i));
            }
            list.add(o);
        }
        return new DynamicObjectCollection(type, null, list);
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = host.Host.newId();
        }
        return ids;
    }
}
