// Stand-in for the vendor module's invoice query of the invoice cloud (picker flavour): records the request, answers with the invoices the cloud holds.
package kd.scm.common.invcloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.scm.common.invcloud.bean.InvoiceData;
import host.Outside;
import host.Session;

public class AwsInvoiceCloudServiceHelper {
    /** The invoices of the comma-separated serial numbers, for the organisation. */
    public static List<InvoiceData> queryCloudInvoice(Long orgId, String serialNos) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("org", orgId);
        request.put("serialNos", serialNos);
        Outside.record("invoice cloud", "queryCloudInvoice", request);
        return invoices(host.Host.list(serialNos == null ? "" : serialNos));
    }

    /** The held invoices of these serial numbers; an unknown number has none. */
    static List<InvoiceData> invoices(Collection<String> serialNos) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> invoice : held()) {
            if (serialNos.contains(invoice.get("serialNo"))) {
                list.add(invoice);
            }
        }
        return JSON.parseArray(JSON.toJSONString(list), InvoiceData.class);
    }

    /** The invoices the cloud holds: the script's "invcloud.invoices" parameter (a list of invoices), then those saved to it, less those deleted. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> held() {
        List<Map<String, Object>> given = new ArrayList<>();
        Object param = Session.params.get("invcloud.invoices");
        for (Object invoice : param == null ? new ArrayList<>() : (List<Object>) param) {
            given.add(new LinkedHashMap<>((Map<String, Object>) invoice));
        }
        return Outside.held("invoice cloud", "invoice", given);
    }
}
