// Stand-in for the vendor module's invoice types, by the number of the invoice type base data.
package kd.scm.common.invcloud.enums;

public enum InvoiceTypeEnum {
    INVOICETYPE26("26"), INVOICETYPE27("27"), INVOICETYPE28("28"), INVOICETYPE29("29"), INVOICETYPE30("30");

    private final String val;

    InvoiceTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
