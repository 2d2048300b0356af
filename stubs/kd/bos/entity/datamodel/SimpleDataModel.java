/*
 * Stand-in for the host platform's form runtime: a data model over one bill record. getValue takes
 * "entry.field"; setValue writes the field on that row of an entry, never on the bill header. With
 * no metadata, the entry is one whose row count covers the index, preferably one whose row holds
 * the field.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SimpleDataModel implements IDataModel {

    private final DynamicObject bill;

    public SimpleDataModel(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return bill.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return bill.getDynamicObjectCollection(entryKey).get(row);
    }

    @Override
    public Object getValue(String name, int row) {
        int dot = name.indexOf('.');
        return getEntryRowEntity(name.substring(0, dot), row).get(name.substring(dot + 1));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObjectCollection rows = null;
        for (String property : bill.getPropertyNames()) {
            Object entry = bill.get(property);
            if (entry instanceof DynamicObjectCollection && ((DynamicObjectCollection) entry).size() > row) {
                rows = (DynamicObjectCollection) entry;
                if (rows.get(row).containsProperty(name)) {
                    break;
                }
            }
        }
        if (rows == null) {
            throw new IndexOutOfBoundsException("No entry has row " + row);
        }
        rows.get(row).set(name, value);
    }
}
