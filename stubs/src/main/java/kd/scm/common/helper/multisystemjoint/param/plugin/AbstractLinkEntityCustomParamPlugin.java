// Stand-in for the vendor module's joint plug-in base that may replace the rows by rows of a linked entity.
package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractLinkEntityCustomParamPlugin extends AbstractCustomParamPlugin {
    protected List<DynamicObject> getRefDynamicObjects(List<DynamicObject> objs) {
        return objs;
    }

}
