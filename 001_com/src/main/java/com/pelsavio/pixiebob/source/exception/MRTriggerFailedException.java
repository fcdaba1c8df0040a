/*
 * Plain unchecked exception with no extra state; its constructors pass a message, a cause or both
 * straight to RuntimeException.
 */
package com.pelsavio.pixiebob.source.exception;

public class MRTriggerFailedException extends RuntimeException {
    public MRTriggerFailedException(String message) {
        super(message);
    }

    public MRTriggerFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public MRTriggerFailedException(Throwable cause) {
        super(cause);
    }

}
