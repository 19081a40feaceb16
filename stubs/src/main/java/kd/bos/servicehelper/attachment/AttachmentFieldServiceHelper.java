// Stand-in for the host platform's attachment-field service: a panel's uploaded files stored as bos_attachment records.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class AttachmentFieldServiceHelper {
    public static List<DynamicObject> saveAttachments(String entityKey, String pageId, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> file : attachments) {
            DynamicObject a = new DynamicObject(Host.type("bos_attachment"));
            a.set("FBillType", entityKey);
            a.set("FNUMBER", String.valueOf(file.get("uid")));
            a.set("name", file.get("name"));
            a.set("url", file.get("url"));
            saved.add(Store.save("bos_attachment", a));
        }
        return saved;
    }
}
