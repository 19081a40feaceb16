// Stand-in for the vendor module's answer of the invoice cloud.
package kd.scm.common.invcloud.bean;

public class InvoiceCloudResp {
    private String errcode;
    private String description;

    public InvoiceCloudResp() {
    }

    public InvoiceCloudResp(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }
}
