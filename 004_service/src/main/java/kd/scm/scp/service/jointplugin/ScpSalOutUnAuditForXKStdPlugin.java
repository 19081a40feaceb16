/*
 * Supplies no joint parameters for unauditing sales-out bills on the XK side: assembleJointParam
 * ignores its rows and returns null.
 */
package kd.scm.scp.service.jointplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * 描述: 集成XK平台，出库单反审核逆向处理（不组装参数）
 */
public final class ScpSalOutUnAuditForXKStdPlugin extends AbstractCustomParamPlugin {
    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        return null;
    }
}
