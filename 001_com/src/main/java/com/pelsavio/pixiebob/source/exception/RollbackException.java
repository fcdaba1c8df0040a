/*
 * Unchecked exception with no extra state, built from a message and an optional cause.
 */
package com.pelsavio.pixiebob.source.exception;

public class RollbackException extends RuntimeException {
    public RollbackException(String message) {
        super(message);
    }

    public RollbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
