// Stand-in for the platform interface kd.bos.entity.datamodel.IDataModel: the data behind a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    Object getValue(String name);

    void setValue(String name, Object value);

    DynamicObjectCollection getEntryEntity(String entryName);

    Object getProperty(String name);
}
