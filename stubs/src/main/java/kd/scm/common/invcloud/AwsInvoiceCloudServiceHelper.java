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

    /** The held invoices (the script's "invcloud.invoices" parameter, a list of invoices) of these serial numbers; an unknown number has none. */
    static List<InvoiceData> invoices(Collection<String> serialNos) {
        Object held = Session.params.get("invcloud.invoices");
        List<InvoiceData> list = new ArrayList<>();
        for (InvoiceData invoice : held == null ? new ArrayList<InvoiceData>() : JSON.parseArray(JSON.toJSONString(held), InvoiceData.class)) {
            if (serialNos.contains(invoice.getSerialNo())) {
                list.add(invoice);
            }
        }
        return list;
    }
}
