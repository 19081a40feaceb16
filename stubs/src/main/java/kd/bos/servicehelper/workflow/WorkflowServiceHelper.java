// Stand-in for the host platform's workflow service: a trigger starts a process for the bill when the script declares one for its entity; a bill is in a process once one started.
package kd.bos.servicehelper.workflow;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import host.Host;
import host.Session;

public class WorkflowServiceHelper {
    private static final Set<String> STARTED = new HashSet<>();

    public static synchronized boolean inProcess(String businessKey) {
        return STARTED.contains(businessKey);
    }

    /** Starts a process for the bill when the script's "workflow.<entity>" parameter (either key of the entity) is true. */
    public static synchronized void tryTriggerProcess(String businessKey, String operationKey, String entityNumber, Map<String, Object> variables) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("bill", businessKey);
        shown.put("operation", operationKey);
        shown.put("entity", entityNumber);
        Object declared = Session.params.get("workflow." + entityNumber);
        if (declared == null) {
            declared = Session.params.get("workflow." + Host.canonical(entityNumber));
        }
        if (Boolean.parseBoolean(String.valueOf(declared))) {
            STARTED.add(businessKey);
            Host.show("workflow process started", shown);
        } else {
            Host.show("workflow trigger (no process defined)", shown);
        }
    }

    /** The operation "outworkflow" ends the bill's process. */
    public static synchronized void endProcess(String businessKey) {
        if (STARTED.remove(businessKey)) {
            Host.show("workflow process ended", java.util.Collections.singletonMap("bill", businessKey));
        }
    }

    public static synchronized void clear() {
        STARTED.clear();
    }
}
