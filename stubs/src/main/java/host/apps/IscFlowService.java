// Stand-in for the integration platform's flow service: runs a flow against the other ERP or the cloud ERP (records it, removes the receipts they hold for the deliveries).
package host.apps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Erp;
import host.Outside;

public class IscFlowService {
    public Map<String, Object> execute(String flowNumber, List<Object> salOutBillIds) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("flow", flowNumber);
        request.put("ids", salOutBillIds);
        Outside.record("integration flow", "execute", request);
        String system = flowNumber.contains("XK") ? "cloud ERP" : "other ERP";
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("flow", flowNumber);
        answer.put("deleted", Erp.deleteReceipts(system, salOutBillIds));
        return answer;
    }
}
