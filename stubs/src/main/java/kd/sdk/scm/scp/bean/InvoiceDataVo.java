// Stand-in for the vendor SDK's invoice-cloud invoice handed to extensions (same properties as the cloud's invoice).
package kd.sdk.scm.scp.bean;

import kd.scm.common.invcloud.bean.InvoiceData;

public class InvoiceDataVo extends InvoiceData {
}
