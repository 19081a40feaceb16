// Stand-in for the vendor module's arguments of a data-handle plug-in's assemble step.
package kd.scm.common.helper.scdatahandle.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AssembleHandleArgs {
    private final DynamicObject[] dynamicObjects;

    public AssembleHandleArgs(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }
}
