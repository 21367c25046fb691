// Stand-in for the platform class kd.bos.entity.MainEntityType: the type of a whole entity (a bill, a base data).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
