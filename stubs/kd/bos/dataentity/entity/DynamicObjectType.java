/*
 * Stand-in for the host platform: the type of a DynamicObject. It carries only its name, which for
 * a bill or base data record is the entity name and for an entry row is the entry's property name.
 */
package kd.bos.dataentity.entity;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
