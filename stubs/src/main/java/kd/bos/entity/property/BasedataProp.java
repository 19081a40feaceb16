// Stand-in for the host platform's base-data reference property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    public BasedataProp() {
    }

    public BasedataProp(String name) {
        super(name);
    }

    /** The base-data entity the field refers to, where its form declares it; else null. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Whether the field must be filled: the host's forms do not check it. */
    public void setMustInput(boolean mustInput) {
        // not checked here
    }
}
