// Stand-in for the vendor module's direct store writes of bills.
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import host.Store;

public class SRMStoreDataTraceHelper {
    public static void saveStoreData(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            Store.save(bill.getDataEntityType().getName(), bill);
        }
    }

    public static void updateStoreData(DynamicObject[] bills) {
        saveStoreData(bills);
    }
}
