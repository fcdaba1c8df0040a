/*
 * Unchecked exception whose message and numeric code come from an ErrorType constant; each
 * constant also holds a bit mask that getResult spreads into one 0-or-1 flag per bit of a Result.
 */
package com.pelsavio.pixiebob.source.exception;

import com.pelsavio.pixiebob.source.Result;

public class PixiebobException extends RuntimeException {
    private ErrorType errorType;

    /**
     * Uses the raw template, so a constant such as UNSUPPORTED_LOG keeps its literal %s in the
     * message.
     */
    public PixiebobException(ErrorType errorType) {
        super(errorType.getMessage());
        this.errorType = errorType;
    }

    /**
     * Fills the template's %s from params with String.format; extra params are ignored, while a %s
     * with no param throws.
     */
    public PixiebobException(ErrorType errorType, Object... params) {
        super(errorType.getMessage(params));
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public enum ErrorType {
        UNSUPPORTED_LOG(1, "Unsupported logs: %s due to no matched log config found", UNSUPPORTED),
        INVALID_DEVICE_ID(2, "Unable to find registered device by GUID: %s", INVALID_DEVICE),
        UNDEFINE_KEY_GENERATOR(3, "There is no key generator of category: %s", OTHER),
        UNDEFINE_QUEUE_COLLECTOR(4, "There is no queue collector of category: %s", OTHER),
        FAIL_TO_INSERT_QUEUE(5, "Fail to insert logs into persistent queue: %s", OTHER),
        REPORT_PATH_IS_EMPTY(6, "Report path is empty.", OTHER),
        REPORT_PATH_IS_NOT_A_FILE(7, "Report path does not denote a file.", OTHER),
        OTHER_ERROR(9000, "Internal Error. %s", OTHER);

        private int code;
        private String message;
        private int result;

        ErrorType(int code, String message, int result) {
            this.code = code;
            this.message = message;
            this.result = result;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getMessage(Object... params) {
            return String.format(message, params);
        }

        public Result getResult() {
            // Each flag is 1 when its bit is set in result, else 0: INVALID_DEVICE_ID has result
            // 2, so OTHER and UNSUPPORTED give 0 and INVALID_DEVICE gives 2/2 = 1, making
            // Result(1, 0, 0, 0, 1).
            return new Result(1,
                    0,
                    (result & OTHER) / OTHER,
                    (result & UNSUPPORTED) / UNSUPPORTED,
                    (result & INVALID_DEVICE) / INVALID_DEVICE);
        }

    }

    /**
     * Single-bit masks, so a result value can combine them and getResult tests each one
     * independently.
     */
    private final static int UNSUPPORTED = 1;
    private final static int INVALID_DEVICE = 2;
    private final static int OTHER = 4;
}
