/*
 * Stand-in for the host platform's manufacturing error codes: only the one the project uses.
 */
package kd.mmc.fmm.common.errorcode;

import kd.bos.exception.ErrorCode;

public class FMMErrorCode {

    public static final ErrorCode DEFAULT_VALUE_ERROR = new ErrorCode("DEFAULT_VALUE_ERROR", "%s");

    private FMMErrorCode() {
    }
}
