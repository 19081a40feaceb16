// Stand-in for the host platform's operation service: runs the operation pipeline.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import host.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        return Operations.execute(operationKey, entityNumber, ids, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids) {
        return Operations.execute(operationKey, entityNumber, ids, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] bills, OperateOption option) {
        return Operations.execute(operationKey, entityNumber, bills, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] bills) {
        return Operations.execute(operationKey, entityNumber, bills, OperateOption.create());
    }
}
