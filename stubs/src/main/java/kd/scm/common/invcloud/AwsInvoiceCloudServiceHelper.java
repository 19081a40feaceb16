// Stand-in for the vendor module's invoice query of the invoice cloud (picker flavour): records the request, answers one invoice per serial number.
package kd.scm.common.invcloud;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.invcloud.bean.InvoiceData;
import kd.scm.common.invcloud.enums.InvCheckStatusEnum;
import host.Outside;

public class AwsInvoiceCloudServiceHelper {
    /** The invoices of the comma-separated serial numbers, for the organisation. */
    public static List<InvoiceData> queryCloudInvoice(Long orgId, String serialNos) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("org", orgId);
        request.put("serialNos", serialNos);
        Outside.record("invoice cloud", "queryCloudInvoice", request);
        return invoices(host.Host.list(serialNos == null ? "" : serialNos));
    }

    /** The cloud's invoice of each serial number: what it holds under that number, else a record made from the number alone. */
    static List<InvoiceData> invoices(Collection<String> serialNos) {
        List<InvoiceData> list = new ArrayList<>();
        for (String serial : serialNos) {
            if (serial == null || serial.trim().isEmpty()) {
                continue;
            }
            Map<String, Object> held = new LinkedHashMap<>();
            for (Map<String, Object> r : Outside.held("invoice cloud", "invoice")) {
                if (serial.equals(r.get("invserialnum"))) {
                    held = r;
                }
            }
            InvoiceData invoice = new InvoiceData();
            invoice.setSerialNo(serial);
            invoice.setInvoiceNo(held.containsKey("invno") ? String.valueOf(held.get("invno")) : serial);
            invoice.setInvoiceCode(held.containsKey("invcode") ? String.valueOf(held.get("invcode")) : "");
            invoice.setInvoiceType("01");
            invoice.setInvoiceDate(TimeServiceHelper.now());
            invoice.setAmount(BigDecimal.ZERO);
            invoice.setTaxAmount(BigDecimal.ZERO);
            invoice.setTotalAmount(BigDecimal.ZERO);
            invoice.setCheckStatus(InvCheckStatusEnum.NOTCHECK.getVal());
            list.add(invoice);
        }
        return list;
    }
}
