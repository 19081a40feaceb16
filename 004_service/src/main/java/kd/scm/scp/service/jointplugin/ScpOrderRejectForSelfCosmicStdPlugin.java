/*
 * Reject plugin for in-group collaboration that builds no request: assembleJointParam returns null
 * for any input, and this class declares no properties or group keys of its own.
 */
package kd.scm.scp.service.jointplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * 订单退回其供应商客户标准插件类（集团内部协同）
 */
public final class ScpOrderRejectForSelfCosmicStdPlugin extends AbstractCustomParamPlugin {

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        return null;
    }
}
