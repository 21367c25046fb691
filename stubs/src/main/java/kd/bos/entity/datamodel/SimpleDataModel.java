// Stand-in implementation of the platform interface kd.bos.entity.datamodel.IDataModel: a form model over one DynamicObject.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class SimpleDataModel implements IDataModel {
    private final DynamicObject dataEntity;

    public SimpleDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    /** An entry (a collection, or nothing yet) gives an EntryProp, a reference a BasedataProp, anything else a plain property. */
    @Override
    public Object getProperty(String name) {
        Object value = dataEntity.getValues().get(name);
        if (value == null || value instanceof DynamicObjectCollection) {
            return new EntryProp(getEntryEntity(name).getDynamicObjectType());
        }
        if (value instanceof DynamicObject) {
            return new BasedataProp(name);
        }
        IDataEntityProperty property = () -> name;
        return property;
    }
}
