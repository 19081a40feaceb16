// Stand-in for the vendor module's bid status values (quo_bidbill.bidstatus): B while bidding.
package kd.scm.common.enums;

public enum BidStatusEnum {
    BIDDING("B");

    private final String val;

    BidStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
