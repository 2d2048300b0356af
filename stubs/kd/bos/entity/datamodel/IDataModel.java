/*
 * Stand-in for the host platform's form data model, which the host hands to a plug-in.
 * SimpleDataModel is the one plain implementation.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    Object getValue(String name, int row);

    void setValue(String name, Object value, int row);
}
