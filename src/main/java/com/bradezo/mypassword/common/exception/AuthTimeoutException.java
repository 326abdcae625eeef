/*
 * Unchecked exception thrown when the unlock session has expired, with an optional integer code.
 */
package com.bradezo.mypassword.common.exception;

public class AuthTimeoutException extends RuntimeException {
    /**
     * Remains 0 when a constructor without errorCode is used.
     */
    int code;

    public AuthTimeoutException() {
    }

    public AuthTimeoutException(int errorCode) {
        super(Integer.toString(errorCode));
        this.code = errorCode;
    }

    public AuthTimeoutException(String detailMessage) {
        super(detailMessage);
    }

    public AuthTimeoutException(String detailMessage, int errorCode) {
        super(detailMessage);
        this.code = errorCode;
    }

    public int getCode() {
        return code;
    }

}
