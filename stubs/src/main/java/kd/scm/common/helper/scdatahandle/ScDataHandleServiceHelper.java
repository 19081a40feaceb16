// Stand-in for the vendor module's data-handle service: runs the scene's data-handle plug-ins, then its joint plug-ins, on the bills.
package kd.scm.common.helper.scdatahandle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.plugin.JointPluginRunner;
import kd.scm.common.helper.scdatahandle.handleplugin.DataHandleRunner;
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
        DataHandleRunner.run(scene, bills, result);
        JointPluginRunner.run(scene, bills, result);
        result.setEndTime(TimeServiceHelper.now());
        if (!result.isSuccess()) {
            Host.show("data handle " + scene + " failed", result.getMessage());
        }
        return result;
    }
}
