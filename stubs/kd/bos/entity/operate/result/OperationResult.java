/*
 * Stand-in for the host platform: the outcome of a bill operation, successful when no bill
 * failed, with the keys of the bills that went through, in order.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<IOperateInfo> errors = new ArrayList<>();

    public void addSuccessPkId(Object pkId) {
        successPkIds.add(pkId);
    }

    public void addError(String message) {
        errors.add(() -> message);
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public String getMessage() {
        return isSuccess() ? null : errors.get(0).getMessage();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
