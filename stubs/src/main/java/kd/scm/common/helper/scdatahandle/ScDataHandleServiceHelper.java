// Stand-in for the vendor module's data-handle service: runs the handle plug-ins registered for a scene on the bills.
package kd.scm.common.helper.scdatahandle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import host.Host;

public class ScDataHandleServiceHelper {
    public static ScDataHandleResult executeHandle(String scene, DynamicObject[] bills) {
        ScDataHandleResult result = new ScDataHandleResult();
        result.setStartTime(TimeServiceHelper.now());
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            ids.add(bill.getPkValue());
        }
        Host.show("data handle " + scene, ids);
        result.setEndTime(TimeServiceHelper.now());
        return result;
    }
}
