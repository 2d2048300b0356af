/*
 * Stand-in for the host platform's coding rules: none are configured here.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static boolean isExist(String entityName, DynamicObject dataEntity, String orgId) {
        return false;
    }
}
