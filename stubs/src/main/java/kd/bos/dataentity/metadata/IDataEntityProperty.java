// Stand-in for the host platform's property contract.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    LocaleString getDisplayName();

    IDataEntityType getParent();

    default void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }
}
