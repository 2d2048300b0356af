/*
 * Stand-in for the host platform's data reader: completes the references held by records (also
 * those in entry rows) with the properties of the stored records they point at.
 */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.EntityStore;

public class BusinessDataReader {

    private BusinessDataReader() {
    }

    /**
     * The type argument is ignored in this stub, unlike the platform, which takes the reference
     * properties to load from that type.
     */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object dataEntity : dataEntities) {
            completeReferences((DynamicObject) dataEntity);
        }
    }

    private static void completeReferences(DynamicObject record) {
        for (String name : record.getPropertyNames()) {
            Object value = record.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    completeReferences(row);
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject reference = (DynamicObject) value;
                DynamicObject stored = reference.getPkValue() == null ? null
                        : EntityStore.load(reference.getDataEntityType().getName(), reference.getPkValue());
                if (stored != null) {
                    for (String property : stored.getPropertyNames()) {
                        if (!reference.containsProperty(property)) {
                            reference.set(property, stored.get(property));
                        }
                    }
                }
            }
        }
    }
}
