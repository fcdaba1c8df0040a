/*
 * Response body holding an optional data payload and a ReturnCode, which Gson writes under the key
 * info. Each ReturnCode pairs an application code and message with an HTTP status. With the
 * registered serializer, only the code and message reach the JSON. responseError sets the status
 * on the response itself.
 */
package com.pelsavio.pixiebob.source;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

import javax.servlet.http.HttpServletResponse;

public class ResponseWrapper {

    private Object data;
    /**
     * With the Gson bean's serializeNulls, a QueueIsNotReady error serializes as
     * {"data":null,"info":{"code":1003,"message":"The persistent queue is not ready."}}.
     */
    @SerializedName("info")
    private ReturnCode returnCode;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(ReturnCode returnCode) {
        this.returnCode = returnCode;
    }

    public enum ReturnCode {

        Success(0, "The action was performed successfully.", HttpServletResponse.SC_OK),
        InvalidChallenge(1000, "Log on using valid credentials.", HttpServletResponse.SC_UNAUTHORIZED),
        InvalidDevice(1001, "The device is not registered", HttpServletResponse.SC_UNAUTHORIZED),
        /**
         * 509 has no HttpServletResponse constant, so it is written as a literal. All five disk,
         * queue and backend-health codes use it.
         */
        ExceedLogDiskLimit(1002, "The disk size is over limit.", 509),
        QueueIsNotReady(1003, "The persistent queue is not ready.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR),
        ExceedLogQueueLimit(1004, "The log queue size is over limit.", 509),
        ElasticSearchIsUnhealthy(1005, "ElasticSearch is unhealthy.", 509),
        UnableToReloadDeviceInfo(1006, "Unable to reload device info", HttpServletResponse.SC_INTERNAL_SERVER_ERROR),
        DatabaseIsUnhealthy(1007, "Database is unhealthy.", 509),
        ExceedDbDiskLimit(1008, "The disk size is over limit.", 509),
        UnsupportedDevice(1009, "The device is unsupported", HttpServletResponse.SC_UNAUTHORIZED),
        InternalError(1999, "Internal server error", HttpServletResponse.SC_INTERNAL_SERVER_ERROR),

        SystemIsGoingToShutdown(9999, "System is going to shutdown", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        private int code;
        private String message;
        private int httpResponseCode;


        /**
         * Built once, on the first getSerializer call, and then shared by every caller.
         */
        private static JsonSerializer<ReturnCode> serializer;

        ReturnCode(int code, String message, int httpResponseCode) {
            this.code = code;
            this.message = message;
            this.httpResponseCode = httpResponseCode;
        }

        /**
         * Creates the serializer lazily, with a second null check inside a lock on
         * ReturnCode.class. The lambda writes only code and message, never httpResponseCode.
         */
        public static JsonSerializer<ReturnCode> getSerializer() {
            if (serializer == null) {
                synchronized (ReturnCode.class) {
                    if (serializer == null) {
                        serializer = (src, typeOfSrc, context)-> {
                            JsonObject json = new JsonObject();
                            json.add("code", new JsonPrimitive(src.getCode()));
                            json.add("message", new JsonPrimitive(src.getMessage()));
                            return json;
                        };
                    }
                }
            }
            return serializer;
        }

        public int getCode() {
            return code;
        }

        public int getHttpResponseCode() {
            return httpResponseCode;
        }

        public String getMessage() {
            return message;
        }
    }
}
