// Stand-in for the host platform's common operation event args: the bills and the operation key.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class OperationArgs {
    private final String operationKey;
    private DynamicObject[] dataEntities;
    private boolean cancelOperation;

    public OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        List<ExtendedDataEntity> list = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            list.add(new ExtendedDataEntity(dataEntities[i], i, 0));
        }
        return list;
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return getValidExtDataEntities();
    }

    public boolean isCancelOperation() {
        return cancelOperation;
    }

    public void setCancelOperation(boolean cancelOperation) {
        this.cancelOperation = cancelOperation;
    }
}
