/*
 * Reject plugin for the XK cloud channel; assembleJointParam ignores its input and returns null,
 * so no joint parameters are produced.
 */
package kd.scm.scp.service.jointplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * 订单退回，与XK云交互
 */
public final class ScpOrderRejectForXkStdPlugin extends AbstractCustomParamPlugin {

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        return null;
    }
}
