/*
 * Unchecked exception that carries one of three error categories beside its message and optional
 * cause; every constructor passes through one that replaces a null category with OTHERS, so
 * getErrorType never returns null.
 */
package com.pelsavio.pixiebob.source.exception;

public class LuwakException extends RuntimeException {

    private ErrorType errorType;

    /**
     * Message-only form, with the category defaulting to OTHERS.
     */
    public LuwakException(String message) {
        this(ErrorType.OTHERS, message);
    }

    public LuwakException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType == null ? ErrorType.OTHERS : errorType;
    }

    public LuwakException(String message, Throwable cause) {
        this(ErrorType.OTHERS, message, cause);
    }

    public LuwakException(ErrorType errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType == null ? ErrorType.OTHERS : errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public enum ErrorType {
        INVALID_DEVICE_ID,
        UNSUPPORTED_LOG,
        OTHERS;
    }
}
