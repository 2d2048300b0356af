/*
 * Stand-in for the host platform's bill conversion: how one source bill converted.
 */
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final Object billId;

    private final String failMessage;

    public SourceBillReport(Object billId, String failMessage) {
        this.billId = billId;
        this.failMessage = failMessage;
    }

    public boolean isSuccess() {
        return failMessage == null;
    }

    public Object getBillId() {
        return billId;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
