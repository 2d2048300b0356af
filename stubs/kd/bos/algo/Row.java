/*
 * Stand-in for the host platform: one row of a DataSet, read by column name or position.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    /**
     * Positions follow the order in which values were first set on the record, unlike the
     * platform's Row, which follows the query's columns.
     */
    public Object get(int index) {
        return values.get(index);
    }

    public Long getLong(String name) {
        return values.get(name) == null ? null : values.getLong(name);
    }

    public Integer getInteger(String name) {
        Object value = values.get(name);
        return value == null ? null : Integer.valueOf(((Number) value).intValue());
    }

    public String getString(String name) {
        return values.getString(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return values.getBigDecimal(name);
    }

    public Date getDate(String name) {
        return values.getDate(name);
    }
}
