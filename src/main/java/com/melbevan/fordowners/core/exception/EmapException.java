/*
 * Unchecked exception carrying an integer error code beside its message; the no-argument
 * constructor leaves the code at 0 and the message null.
 */
package com.melbevan.fordowners.core.exception;

public class EmapException extends RuntimeException {
    public final static int ERROR_NETWORKS_NOT_AVAILABE = -1;

    private int error = 0;

    public EmapException() {
    }

    public EmapException(int error, String detailMessage) {
        super(detailMessage);
        this.error = error;
    }

    public int getError() {
        return error;
    }
}
