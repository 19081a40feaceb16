// Stand-in for the host platform's workflow service: no bill is in a process; a trigger is shown, no process starts.
package kd.bos.servicehelper.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;

public class WorkflowServiceHelper {
    public static boolean inProcess(String businessKey) {
        return false;
    }

    public static void tryTriggerProcess(String businessKey, String operationKey, String entityNumber, Map<String, Object> variables) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("bill", businessKey);
        shown.put("operation", operationKey);
        shown.put("entity", entityNumber);
        Host.show("workflow trigger (no process defined)", shown);
    }
}
