// Stand-in for the vendor module's invoices the invoice cloud's picker hands back.
package kd.scm.common.invcloud.bean;

import java.util.List;

public class ImportInvocieResp {
    private List<InvoiceData> invoiceData;

    public List<InvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<InvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }
}
