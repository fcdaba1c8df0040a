/*
 * AspectJ after-advice on the handlerExceptionResolver bean's resolveException that logs, at error
 * level, the servlet path, the response status and the exception, with the client IP placed in
 * ThreadContext for the duration of the call.
 */
package com.pelsavio.pixiebob.source.controller;

import com.pelsavio.pixiebob.source.util.ClientResolver;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.aspectj.lang.annotation.After;

public class GlobalControllerExceptionHandler {
    private Logger logger = LogManager.getLogger(this.getClass());

    @After(value = "execution(* org.springframework.web.servlet.HandlerExceptionResolver.resolveException(..)) && bean(handlerExceptionResolver) && args(request,response,handler,exception)",
            argNames = "request,response,handler,exception")
    public void log(HttpServletRequest request, HttpServletResponse response, Object handler, Exception exception) {
        final String client = ClientResolver.resolveClientIP(request);
        try {
            ThreadContext.put("client", client);
            // The status is read at the moment the advice runs, after the resolver has had its
            // chance to set it.
            logger.error("path: {}, response code: {}, exception: {}", request.getServletPath(), response.getStatus(), exception);
        } finally {
            ThreadContext.clearAll();
        }
    }
}
