// Stand-in for the host platform's loader of referenced data.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, DynamicObjectType type);
}
