// Stand-in for the host platform's bill or row handed to validators and operation events.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final DynamicObject bill;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this(dataEntity, dataEntity, dataEntityIndex, rowIndex);
    }

    public ExtendedDataEntity(DynamicObject dataEntity, DynamicObject bill, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.bill = bill;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The bill that the row belongs to (the data entity itself for a bill). */
    public DynamicObject getBill() {
        return bill;
    }

    public Object getBillPkId() {
        return bill.getPkValue();
    }

    public String getBillNo() {
        return bill.getString("billno");
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
