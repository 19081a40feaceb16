/*
 * Acts as a custom parameter plugin for sending order change confirmation; its assembleJointParam
 * ignores the objects and returns null.
 */
package kd.scm.scp.service.jointplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 发送订单变更单确认
 */
public final class ScpOrderChangeConfirmForXKStdPlugin extends AbstractCustomParamPlugin {


    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> objs) {
        return null;
    }
}
