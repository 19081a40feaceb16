// Stand-in for the vendor module's metadata reads: field keys of a form's entry, as the host's entity type knows them.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class MetaDataUtil {
    /** The field keys of the form's entry (a list the caller may extend). */
    public static List<String> getColumnKey(String formKey, String entryKey) {
        DynamicObjectType row = EntityMetadataCache.getDataEntityType(formKey).getEntryTypes().get(entryKey);
        List<String> keys = row == null ? new ArrayList<>() : DynamicObjectUtil.getEntryentityProperties(row);
        keys.remove("id");
        keys.remove("seq");
        return keys;
    }
}
