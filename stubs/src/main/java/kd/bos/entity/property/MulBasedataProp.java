// Stand-in for the host platform's multi base-data property.
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {
    private String baseEntityId;

    public MulBasedataProp(String name) {
        super(name, null);
    }

    /** The base-data entity the field refers to, where its form declares it; else null. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
