/*
 * Acts as a link-entity parameter plugin that returns the input objects as its reference objects
 * and builds no joint parameters.
 */
package kd.scm.scp.service.jointplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractLinkEntityCustomParamPlugin;

public final class ScpCheckAuditUpdateStdForXKPlugin extends AbstractLinkEntityCustomParamPlugin {

    @Override
    protected List<DynamicObject> getRefDynamicObjects(List<DynamicObject> objs) {
        // The same list instance is returned, so no lookup or filtering happens here.
        return objs;
    }

    @Override
    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> sourceObjs) {
        // No parameter object is built; callers receive null.
        return null;
    }
}
