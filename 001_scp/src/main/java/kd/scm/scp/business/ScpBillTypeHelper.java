/*
 * Builds query select lists from entity metadata and unpacks serialized list selections into entry
 * ids. getEntityFields walks the header and entry entities of a bill and turns each requested key
 * into a select expression, so callers can pass bare field keys without knowing which entity holds
 * them. assembleSelectRowIds parses a JSON selection and collects its entry primary keys. Both
 * methods are static and share no state.
 */
package kd.scm.scp.business;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 单据实体类型辅助类
 *
 */
public final class ScpBillTypeHelper {

    /**
     * 获取实体字段属性
     *
     * @param entityNumber 实体名称
     * @param properties 字段属性
     * @return
     */
    public static String getEntityFields(String entityNumber, Collection<String> properties) {
        // Requested keys that match no field of a header or entry entity produce nothing, and an
        // empty key collection yields an empty string.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        StringBuilder entityFields = new StringBuilder();
        //此处只遍历<b>BillEntityType</b>、<b>EntryType</b>
        Map<String, EntityType> entityTypeAllEntities = mainEntityType.getAllEntities();
        for (Map.Entry<String, EntityType> entry : entityTypeAllEntities.entrySet()) {
            String entryKey = entry.getKey();
            EntityType entityType = entry.getValue();
            // Exact classes are compared rather than using instanceof, so subentries and any
            // subclass of these two entity types are skipped.
            if(!(BillEntityType.class.equals(entityType.getClass())
                    || EntryType.class.equals(entityType.getClass()))){
                continue;
            }
            Map<String, IDataEntityProperty> entityTypeFields = entityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> propertyEntry : entityTypeFields.entrySet()) {
                String propertyEntryKey = propertyEntry.getKey();
                IDataEntityProperty dataEntityProperty = propertyEntry.getValue();
                if(properties.contains(propertyEntryKey)) {
                    if(entityFields.length() > 0) {
                        entityFields.append(',');
                    }
                    // Basedata fields select their id under the plain key as alias, for example a
                    // header field supplier becomes "supplier.id supplier" and an entry field
                    // material in materialentry becomes "materialentry.material.id material".
                    if(dataEntityProperty.getClass().equals(BasedataProp.class)) {
                        // The header entity is recognised by its key matching the bill number,
                        // ignoring case, so header fields need no entity prefix.
                        if(entryKey.equalsIgnoreCase(entityNumber)) {
                            entityFields.append(propertyEntryKey).append(".id").append(' ').append(propertyEntryKey);
                        }else {
                            entityFields.append(entryKey).append('.').append(propertyEntryKey).append(".id").append(' ').append(propertyEntryKey);
                        }
                    }else if(dataEntityProperty.getClass().equals(MulBasedataProp.class)) {
                        if(entryKey.equalsIgnoreCase(entityNumber)) {
                            entityFields.append(propertyEntryKey).append(".fbasedataid.id").append(' ').append(propertyEntryKey);
                        }else {
                            entityFields.append(entryKey).append('.').append(propertyEntryKey).append(".fbasedataid.id").append(' ').append(propertyEntryKey);
                        }
                    }else {
                        // Plain header fields are emitted bare, while entry fields get the entry
                        // prefix plus an alias back to the bare key, so every column reads under
                        // the key the caller asked for; a key present in two entities is emitted
                        // for both.
                        if(entryKey.equalsIgnoreCase(entityNumber)) {
                            entityFields.append(propertyEntryKey);
                        }else {
                            entityFields.append(entryKey).append('.').append(propertyEntryKey).append(' ').append(propertyEntryKey);
                        }
                    }
                }
            }
        }
        return entityFields.toString();
    }

    /**
     * 组装勾选集合明细行id
     *
     * @param listselectedrowcollection
     * @return
     */
    public static Set<Long> assembleSelectRowIds(String listselectedrowcollection) {
        // A blank string, a null deserialized collection or an empty one all give an empty set
        // rather than null.
        Set<Long> selectRows = new HashSet<>(156);
        if (StringUtils.isNotBlank(listselectedrowcollection)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) SerializationUtils.fromJsonString(listselectedrowcollection, ListSelectedRowCollection.class);
            if (rows != null && !rows.isEmpty()) {
                // Only entry primary keys are gathered; each goes through its string form, so a
                // non-numeric value throws NumberFormatException, and repeated ids collapse into
                // one element.
                Object[] entryPrimaryKeyValues = rows.getEntryPrimaryKeyValues();
                if (entryPrimaryKeyValues != null) {
                    Arrays.stream(entryPrimaryKeyValues).forEach(row -> {
                        selectRows.add(Long.valueOf(row.toString()));
                    });
                }
            }
        }
        return selectRows;
    }
}
