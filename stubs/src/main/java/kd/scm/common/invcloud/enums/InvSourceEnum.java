// Stand-in for the vendor module's source of an invoice row (invsource): 1 imported from the invoice cloud.
package kd.scm.common.invcloud.enums;

public enum InvSourceEnum {
    INVOICECLOUD("1");

    private final String val;

    InvSourceEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
