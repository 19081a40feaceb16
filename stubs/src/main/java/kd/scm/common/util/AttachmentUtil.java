// Stand-in for the vendor module's attachment helpers, over the stored bos_attachment records.
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import host.Host;
import host.Store;

public class AttachmentUtil {
    /** Deletes the attachments of the bills on the panel (records keyed by entity name as given, bill id and panel). */
    public static void deleteAttachements(String entityNumber, List<Long> billIds, String panelKey) {
        DeleteServiceHelper.delete("bos_attachment", new QFilter[] {new QFilter("entity", "=", entityNumber)
                .and(new QFilter("billid", "in", billIds)).and(new QFilter("panel", "=", panelKey))});
    }

    /** Copies the attachments of one bill's panel to another bill's panel. */
    public static void copyAttachment(String srcEntity, Long srcId, String srcPanel, String tgtEntity, Long tgtId, String tgtPanel) {
        for (DynamicObject a : BusinessDataServiceHelper.load("bos_attachment", "id", new QFilter[] {new QFilter("entity", "=", srcEntity)
                .and(new QFilter("billid", "=", srcId)).and(new QFilter("panel", "=", srcPanel))})) {
            DynamicObject copy = Store.copy(a, Host.type("bos_attachment"));
            copy.set("id", null);
            copy.set("entity", tgtEntity);
            copy.set("billid", tgtId);
            copy.set("panel", tgtPanel);
            SaveServiceHelper.save(new DynamicObject[] {copy});
        }
    }
}
