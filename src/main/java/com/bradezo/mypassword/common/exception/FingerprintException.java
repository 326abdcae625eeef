/*
 * Unchecked exception for fingerprint failures, carrying an optional integer code next to its
 * message.
 */
package com.bradezo.mypassword.common.exception;

public class FingerprintException extends RuntimeException {
    int code;

    public FingerprintException() {
    }

    /**
     * Uses the code's decimal text as the message, so code 7 gives message "7".
     */
    public FingerprintException(int errorCode) {
        super(Integer.toString(errorCode));
        this.code = errorCode;
    }

    public FingerprintException(String detailMessage) {
        super(detailMessage);
    }

    public FingerprintException(String detailMessage, int errorCode) {
        super(detailMessage);
        this.code = errorCode;
    }

    public int getCode() {
        return code;
    }

}
