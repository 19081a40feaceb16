// Stand-in for the vendor module's invoice query of the invoice cloud (import flavour): records the request, answers with the invoices the cloud holds.
package kd.scm.common.invcloud;

import java.util.List;

import kd.scm.common.invcloud.bean.InvoiceData;
import host.Outside;

public class InvoiceCloudServiceHelper {
    public static List<InvoiceData> queryVerify(List<String> serialNos) {
        Outside.record("invoice cloud", "queryVerify", serialNos);
        return AwsInvoiceCloudServiceHelper.invoices(serialNos);
    }
}
