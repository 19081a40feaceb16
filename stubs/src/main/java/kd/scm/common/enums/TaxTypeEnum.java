// Stand-in for the vendor module's tax types of an invoice (taxtype): 1 tax-exclusive price, 2 tax in price, 3 tax excluded from price but included in amounts.
package kd.scm.common.enums;

public enum TaxTypeEnum {
    TAXSEXPRICE("1"), TAXSINPRICE_INTAX("2"), TAXSEXPRICE_INTAX("3");

    private final String val;

    TaxTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
