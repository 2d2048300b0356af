/*
 * Stand-in for the host platform's delete service: removes the stored records that match.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRunner;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : QueryRunner.load(entityName, filters)) {
            EntityStore.remove(entityName, record.getPkValue());
            count++;
        }
        return count;
    }
}
