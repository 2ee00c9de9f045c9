// Stand-in for the security guard SDK's SecException: only the members this app calls.
package com.alibaba.wireless.security.open;

public class SecException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public SecException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
