// Stand-in for the host platform's type of a flex (auxiliary property) field.
package kd.bos.entity;

public class FlexEntityType extends EntityType {
    public FlexEntityType(String name) {
        super(name);
    }
}
