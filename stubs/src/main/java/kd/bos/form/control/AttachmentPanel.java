// Stand-in for the host platform's attachment panel: the files uploaded on it (maps).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listen(listener);
    }

    /** A copy of the files on the panel. */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    public void add(Map<String, Object> attachment) {
        attachments.add(attachment);
    }

    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
    }
}
