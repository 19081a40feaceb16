// Stand-in for the vendor module's invoice cloud: records what is sent, keeps the invoices saved there, answers from the request.
package kd.scm.common.invcloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.invcloud.bean.InvoiceCloudResp;
import host.Outside;

public class InvoiceCloudHelper {
    /** The invoice's rows that came from the invoice cloud (invsource "1"); nothing is sent when there are none. */
    public static InvoiceCloudResp invoiceSave(DynamicObject invoice) {
        List<Map<String, Object>> rows = cloudRows(invoice);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("billno", invoice.getString("billno"));
        request.put("rows", rows);
        Outside.record("invoice cloud", "invoiceSave", request);
        for (Map<String, Object> row : rows) {
            if (String.valueOf(row.get("invserialnum")).trim().isEmpty()) {
                return new InvoiceCloudResp("1001", "invoice " + row.get("invno") + " has no serial number in the invoice cloud");
            }
        }
        Outside.held("invoice cloud", "invoice").addAll(rows);
        return new InvoiceCloudResp("0000", "saved");
    }

    public static void deleteInvoice(DynamicObject invoice) {
        List<Map<String, Object>> rows = cloudRows(invoice);
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("billno", invoice.getString("billno"));
        request.put("rows", rows);
        Outside.record("invoice cloud", "deleteInvoice", request);
        for (Map<String, Object> row : rows) {
            Outside.held("invoice cloud", "invoice").removeIf(r -> r.get("invserialnum").equals(row.get("invserialnum")));
        }
    }

    private static List<Map<String, Object>> cloudRows(DynamicObject invoice) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity")) {
            if ("1".equals(row.getString("invsource"))) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("invserialnum", row.getString("invserialnum"));
                r.put("invcode", row.getString("invcode"));
                r.put("invno", row.getString("invno"));
                rows.add(r);
            }
        }
        return rows;
    }
}
