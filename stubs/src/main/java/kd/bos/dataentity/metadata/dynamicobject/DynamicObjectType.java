// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: an entity or entry type, named, with the properties set on its rows.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObjectType implements java.io.Serializable {

    private final String name;

    private final DynamicObjectType parent;

    private final Map<String, IDataEntityProperty> properties = new ConcurrentHashMap<>();

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public boolean hasProperty(String property) {
        return properties.containsKey(property);
    }

    /** Records a property the first time a row of this type is given a value for it. */
    public void register(String property, Object value) {
        if (value instanceof DynamicObject) {
            properties.put(property, new BasedataProp(property));
        } else {
            properties.putIfAbsent(property, () -> property);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
