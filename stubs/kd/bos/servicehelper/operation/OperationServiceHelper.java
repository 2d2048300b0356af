/*
 * Stand-in for the host platform's bill operations (not rebuilt: no validators or plug-ins), over
 * the in-memory store. save stores the bills (billstatus A when empty) that are not stored as
 * audited; submit A->B, audit B->C, unaudit C->B and unsubmit B->A change the stored status;
 * delete removes bills that are not audited. A bill that is missing or in the wrong status fails
 * with a message naming it.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] bills,
                                                 OperateOption option) {
        if (!"save".equals(operationKey)) {
            Object[] pkIds = new Object[bills.length];
            for (int i = 0; i < bills.length; i++) {
                pkIds[i] = bills[i].getPkValue();
            }
            return executeOperate(operationKey, entityName, pkIds, option);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            DynamicObject stored = bill.getPkValue() == null ? null : EntityStore.load(entityName, bill.getPkValue());
            if (stored != null && "C".equals(stored.getString("billstatus"))) {
                result.addError(String.format("save: bill %s is audited.", name(stored)));
                continue;
            }
            String status = bill.getString("billstatus");
            if (status == null || status.isEmpty()) {
                bill.set("billstatus", "A");
            }
            EntityStore.save(bill);
            result.addSuccessPkId(bill.getPkValue());
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pkIds,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pkId : pkIds) {
            DynamicObject stored = EntityStore.load(entityName, pkId);
            String status = stored == null ? null : stored.getString("billstatus");
            if (stored == null) {
                result.addError(String.format("%s: bill %s does not exist.", operationKey, pkId));
            } else if ("delete".equals(operationKey)) {
                if ("C".equals(status)) {
                    result.addError(String.format("delete: bill %s is audited.", name(stored)));
                } else {
                    EntityStore.remove(entityName, pkId);
                    result.addSuccessPkId(pkId);
                }
            } else {
                String[] change = statusChange(operationKey);
                if (!change[0].equals(status)) {
                    result.addError(String.format("%s: bill %s is in status %s, not %s.",
                            operationKey, name(stored), status, change[0]));
                } else {
                    stored.set("billstatus", change[1]);
                    EntityStore.save(stored);
                    result.addSuccessPkId(pkId);
                }
            }
        }
        return result;
    }

    /** A bill is named by its number, or by its id while it has none. */
    private static String name(DynamicObject bill) {
        String billno = bill.getString("billno");
        return billno == null || billno.isEmpty() ? String.valueOf(bill.getPkValue()) : billno;
    }

    /** {status before, status after} of a status operation. */
    private static String[] statusChange(String operationKey) {
        switch (operationKey) {
            case "submit":
                return new String[]{"A", "B"};
            case "audit":
                return new String[]{"B", "C"};
            case "unaudit":
                return new String[]{"C", "B"};
            case "unsubmit":
                return new String[]{"B", "A"};
            default:
                throw new UnsupportedOperationException("Operation not supported: " + operationKey);
        }
    }
}
