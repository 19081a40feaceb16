// Stand-in for the host platform's bill entity type.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    public String getBillStatus() {
        return "billstatus";
    }

    public String getBillNo() {
        return "billno";
    }
}
