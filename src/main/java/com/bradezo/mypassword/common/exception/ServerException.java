/*
 * Unchecked exception for server-side conditions; PreferenceCrypto throws it with code 1403 when
 * the stored server secret version does not match.
 */
package com.bradezo.mypassword.common.exception;

public class ServerException extends RuntimeException {
    /**
     * Stays 0 unless a code is given.
     */
    int code;

    public ServerException() {
    }

    public ServerException(int errorCode) {
        super(Integer.toString(errorCode));
        this.code = errorCode;
    }

    public ServerException(String detailMessage) {
        super(detailMessage);
    }

    public ServerException(String detailMessage, int errorCode) {
        super(detailMessage);
        this.code = errorCode;
    }

    public int getCode() {
        return code;
    }

}
