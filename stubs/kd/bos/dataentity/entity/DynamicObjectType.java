/*
 * Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObjectType. The real class
 * describes an entity's metadata; here it only carries the entity's name.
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
