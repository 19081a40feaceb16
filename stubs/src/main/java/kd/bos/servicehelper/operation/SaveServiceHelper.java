// Stand-in for the host platform's save service: plain store writes, or the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import host.Operations;
import host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            if (o.getParent() instanceof DynamicObject) {
                // entry rows are written into their bill: what changed on them, new rows added
                DynamicObject bill = (DynamicObject) o.getParent();
                while (bill.getParent() instanceof DynamicObject) {
                    bill = (DynamicObject) bill.getParent();
                }
                Store.saveChanges(bill.getDataEntityType().getName(), bill);
                continue;
            }
            Store.save(o.getDataEntityType().getName(), o);
        }
        return dataEntities;
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            Store.save(type.getName(), (DynamicObject) o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        save(type, dataEntities);
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute("save", entityNumber, dataEntities, option);
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities) {
        return saveOperate(entityNumber, dataEntities, OperateOption.create());
    }
}
