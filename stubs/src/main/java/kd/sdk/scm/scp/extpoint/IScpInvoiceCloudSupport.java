// Stand-in for the vendor SDK's extension point of the invoice-cloud import: extra row values per imported invoice.
package kd.sdk.scm.scp.extpoint;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.scm.scp.bean.InvoiceDataVo;

public interface IScpInvoiceCloudSupport {
    /** Field to value for the invoice's new row; none by default. */
    default Map<String, Object> getExtensionData(InvoiceDataVo invoice) {
        return new HashMap<>();
    }
}
