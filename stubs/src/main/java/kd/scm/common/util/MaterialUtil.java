// Stand-in for the vendor module's material helpers: materials of groups, inventory info, row fields from the material.
package kd.scm.common.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialUtil {
    /** The materials (bd_material) of these material groups. */
    public static Set<Long> getMaterialByGroup(Object[] groupIds) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id", new QFilter[] {new QFilter("group", "in", groupIds)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The inventory info (bd_materialinventoryinfo, whole records) of the materials, by material id (masterid):
     * the record of the organisation (createorg) where there is one, else any record of the material.
     */
    public static Map<Object, DynamicObject> getMaterialInventoryinfo(Set<Long> materialIds, long orgId, String selectFields) {
        Map<Object, DynamicObject> map = new HashMap<>();
        for (DynamicObject info : BusinessDataServiceHelper.load("bd_materialinventoryinfo", selectFields,
                new QFilter[] {new QFilter("masterid", "in", materialIds)})) {
            Long material = host.Store.id(info.get("masterid"));
            if (!map.containsKey(material) || host.Store.id(info.get("createorg")) != null && host.Store.id(info.get("createorg")) == orgId) {
                map.put(material, info);
            }
        }
        return map;
    }

    /** After a material change on a materialentry row: its name, basic unit and (when empty) unit from the material. */
    public static void materialChanged(DynamicObject bill, int rowIndex) {
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").get(rowIndex);
        DynamicObject material = row.getDynamicObject("material");
        DynamicObject stored = material == null ? null : BusinessDataServiceHelper.loadSingleFromCache(material.getPkValue(), "bd_material");
        material = stored == null ? material : stored;
        if (material == null) {
            return;
        }
        row.set("materialname", material.get("name"));
        row.set("basicunit", material.get("baseunit"));
        if (row.get("unit") == null) {
            row.set("unit", material.get("baseunit"));
        }
    }
}
