// Stand-in for the vendor module's select-list builder over an entity's fields.
package kd.scm.common.helper;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class SRMBillEntityTypeHelper {
    /**
     * The select list for the named fields of an entity: header fields by name, entry fields as
     * "entry.field field", references by their id ("f.id f").
     */
    public static String getEntityFields(String entityNumber, Collection<String> properties) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
            boolean header = entity.getValue() == type;
            for (Map.Entry<String, IDataEntityProperty> f : entity.getValue().getFields().entrySet()) {
                if (!properties.contains(f.getKey())) {
                    continue;
                }
                if (b.length() > 0) {
                    b.append(',');
                }
                String path = header ? f.getKey() : entity.getKey() + "." + f.getKey();
                if (f.getValue() instanceof BasedataProp) {
                    b.append(path).append(".id ").append(f.getKey());
                } else {
                    b.append(path).append(header ? "" : " " + f.getKey());
                }
            }
        }
        return b.toString();
    }
}
