/*
 * Serves the servlet error path as JSON. It collects Spring Boot's error attributes for the failed
 * request and adds the exception message as rootCause when an exception is recorded. It then logs
 * the map at warn level, tagged with the client IP, and returns the map as the body. getErrorPath
 * points Boot's error routing at this same mapping.
 */
package com.pelsavio.pixiebob.source.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelsavio.pixiebob.source.util.ClientResolver;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ErrorAttributes;
import org.springframework.boot.autoconfigure.web.ErrorController;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.ServletRequestAttributes;

@RestController
public class DefaultErrorController implements ErrorController {
    /**
     * Shared by the request mapping and getErrorPath, so the route and the registered path stay
     * equal.
     */
    private static final String PATH = "/error";

    @Autowired
    private ErrorAttributes errorAttributes;

    private Logger logger = LogManager.getLogger(this.getClass());

    @RequestMapping(value = DefaultErrorController.PATH, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String error(HttpServletRequest request) {
        // Built without serializeNulls, so map entries whose value is null are left out of the
        // JSON.
        Gson gson = new GsonBuilder().create();

        // Passing false excludes the stack trace from the attributes.
        Map<String, Object> body = getErrorAttributes(request, false);
        final String client = ClientResolver.resolveClientIP(request);

        try {
            ThreadContext.put("client", client);
            logger.warn("error response = {}", body);
        } finally {
            // clearAll removes every ThreadContext key on this thread, not only client.
            ThreadContext.clearAll();
        }
        return gson.toJson(body);
    }

    @Override
    public String getErrorPath() {
        return DefaultErrorController.PATH;
    }

    private Map<String, Object> getErrorAttributes(HttpServletRequest aRequest, boolean includeStackTrace) {
        // ErrorAttributes works on RequestAttributes, so the raw servlet request is wrapped here.
        RequestAttributes requestAttributes = new ServletRequestAttributes(aRequest);
        Map<String, Object> errorAttributes = this.errorAttributes.getErrorAttributes(requestAttributes, includeStackTrace);
        Throwable throwable = this.errorAttributes.getError(requestAttributes);
        if (throwable != null) {
            // Only the message is kept; a throwable with a null message stores null, which the
            // Gson above then omits.
            errorAttributes.put("rootCause", throwable.getMessage());
        }
        return errorAttributes;
    }
}
