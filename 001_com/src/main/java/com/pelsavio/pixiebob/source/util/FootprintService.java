/*
 * Wraps an intercepted call with begin and end log lines, written to the logger of the target's
 * class. log picks logDetail when that logger has debug enabled; logDetail also records the
 * arguments, the return value or exception, and the elapsed time. Otherwise log picks logRough,
 * which writes only the begin and end lines at info level. The enableDebugOnly flag, read from
 * configuration or set through the setter, lets logRough skip logging for calls whose Footprint
 * annotation has debugOnly set.
 */
package com.pelsavio.pixiebob.source.util;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**FootprintService is a service to add footprint into operation debug mode.  
 * 
 *
 */

@Component("footprintService")
public class FootprintService {

    /**
     * Bound from the footprint.debugOnly.enable property; setEnableDebugOnly can replace the value
     * afterwards.
     */
    @Value("${footprint.debugOnly.enable}")
    private boolean enableDebugOnly;

    /** log method wraps the join point with a footprint; detailed when the target's logger is at debug level, rough otherwise.
     * 
     * @param pjp
     * @return value
     * @throws Throwable
     */
    public Object log(ProceedingJoinPoint pjp) throws Throwable {
        Logger logger = LogManager.getLogger(pjp.getTarget().getClass());
        if (logger.isDebugEnabled()) {
            return logDetail(pjp);
        } else {
            return logRough(pjp);
        }
    }

    private Object logRough(ProceedingJoinPoint pjp) throws Throwable {
        Object value = null;
        Logger logger = LogManager.getLogger(pjp.getTarget().getClass());
        if (logger.isInfoEnabled()) {

            // Reads the join point's private methodInvocation field to reach the invoked Method
            // and its Footprint annotation, or that of its class when the method has none.
            Field methodInvocationField = ReflectionUtils.findField(pjp.getClass(), "methodInvocation");
            ReflectionUtils.makeAccessible(methodInvocationField);
            Object fieldValue = ReflectionUtils.getField(methodInvocationField, pjp);
            Method method = ((MethodInvocation) fieldValue).getMethod();
            Footprint footprint = method.getAnnotation(Footprint.class);
            if (footprint == null) {
                footprint = method.getDeclaringClass().getAnnotation(Footprint.class);
            }

            // Only rough mode honours debugOnly: with the flag on, a method marked debugOnly runs
            // without footprints, while in detail mode it is still logged.
            if (enableDebugOnly && footprint.debugOnly()) {
                value = pjp.proceed();
            } else {
                logger.info("[FOOTPRINT] {} begin", pjp.toShortString());
                // capture the throwable so that the end footprint is always logged before rethrowing
                Throwable ex = null;
                try {
                    value = pjp.proceed();
                } catch (Throwable t) {
                    ex = t;
                }
                logger.info("[FOOTPRINT] {} end", pjp.toShortString());
                if (ex != null) {
                    throw ex;
                }
            }
        } else {
        	value = pjp.proceed();
        }
        return value;
    }

    private Object logDetail(ProceedingJoinPoint pjp) throws Throwable {
        Object value = null;
        Logger logger = LogManager.getLogger(pjp.getTarget().getClass());
        if (logger.isDebugEnabled()) {
            // The begin line is written at info and the detail line at debug, so a logger
            // configured for debug gets both.
            if (logger.isInfoEnabled())
                logger.info("[FOOTPRINT] {} begin", pjp.toShortString());
            StopWatch sw = new StopWatch();
            Object[] args = pjp.getArgs();
            // capture the throwable so that the end footprint is always logged before rethrowing
            Throwable ex = null;
            // sw.start is inside the try, so the stopwatch times only the proceed call.
            try {
                sw.start();
                value = pjp.proceed();
                sw.stop();
            } catch (Throwable t) {
                ex = t;
            }
            // Strings are cut to 50 characters to keep the debug line short, and a null return
            // value prints as null.
            Object valueToPrint = null;
            if (value != null) {
                if (value instanceof String) {
                    valueToPrint = truncate(((String) value), 50);
                } else {
                    valueToPrint = value;
                }
            }

            List argsToPrint = new ArrayList();
            if (args != null) {
                for (Object ag : args) {
                    if (ag instanceof String) {
                        argsToPrint.add(truncate(((String) ag), 50));
                    } else if (ag instanceof OutputStream) {
                        argsToPrint.add(String.format("%s[%d]", ag.getClass(), ag.hashCode()));
                    } else {
                        argsToPrint.add(ag);
                    }
                }
            }

            // On failure the detail line carries the exception in place of a return value, and the
            // same throwable is rethrown after the end line.
            if (ex != null) {
                logger.debug("[FOOTPRINT] {} with args {} throw exception {} and spent {} ms", pjp.toString(),
                        argsToPrint, ex, sw.getTime());
                logger.info("[FOOTPRINT] {} end", pjp.toShortString());
                throw ex;
            } else {
                logger.debug("[FOOTPRINT] {} with args {} return {} and spent {} ms", pjp.toString(), argsToPrint,
                        valueToPrint, sw.getTime());
                logger.info("[FOOTPRINT] {} end", pjp.toShortString());
            }
        } else {
        	value = pjp.proceed();
        }
        return value;
    }

    public void setEnableDebugOnly(boolean enableDebugOnly) {
        this.enableDebugOnly = enableDebugOnly;
    }

    /**
     * Keeps limit characters in total, ellipsis included: a 60-character string with limit 50
     * becomes its first 47 characters plus "...", while a string of 50 or fewer characters is
     * returned unchanged.
     */
    private String truncate(String str, int limit) {
        return str.length() > limit ? str.substring(0, limit - 3) + "..." : str;
    }
}
