/*
 * Acts as a custom parameter plugin whose assembleJointParam yields null for every input list, so
 * it adds no call arguments.
 */
package kd.scm.scp.service.jointplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

public final class  ScpOrderChangeConfirmForEasStdPlugin  extends AbstractCustomParamPlugin {

	public ScMultiParamArgs assembleJointParam(List<DynamicObject> objs){
		return null;
	}

}
