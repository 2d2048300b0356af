/*
 * Stand-in for the host platform's query service, over the in-memory store (see QueryRunner).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRunner;

/**
 * Each method hands on to QueryRunner.query, where top 0 means no row limit; queryDataSet ignores
 * algoKey and wraps each result row in a Row.
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryRunner.query(entityName, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return QueryRunner.query(entityName, selectFields, filters, orderBy, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        return QueryRunner.query(entityName, selectFields, filters, orderBy, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject values : QueryRunner.query(entityName, selectFields, filters, orderBy, 0)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
