// Stand-in for the host platform's attachment service: uploaded attachments of a bill's panels stored as bos_attachment records.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class AttachmentServiceHelper {
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String entityKey, Object pkId, String appId, Map<String, Object> attachments) {
        // Only the bos_attachment records are written here: the file at the url is neither fetched
        // nor moved into file storage as the platform does, and appId is not used.
        attachments.forEach((panel, files) -> {
            for (Map<String, Object> file : (List<Map<String, Object>>) files) {
                DynamicObject a = new DynamicObject(Host.type("bos_attachment"));
                a.set("fattachmentpanel", panel);
                a.set("FInterID", String.valueOf(pkId));
                a.set("FBillType", entityKey);
                a.set("FNUMBER", String.valueOf(file.get("uid")));
                a.set("name", file.get("name"));
                a.set("url", file.get("url"));
                Store.save("bos_attachment", a);
                Host.show("attachment saved", entityKey + " " + pkId + " " + file.get("name"));
            }
        });
    }
}
