// Stand-in for the host platform's multi base-data property.
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {
    public MulBasedataProp(String name) {
        super(name, null);
    }
}
