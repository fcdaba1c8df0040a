/*
 * Extends the Logstash acked queue and, after the parent constructor has run, makes a field named
 * deserializeMethod accessible through reflection.
 */
package com.pelsavio.pixiebob.source.queue;

import java.lang.reflect.Field;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.logstash.ackedqueue.Queue;
import org.logstash.ackedqueue.Settings;
import org.springframework.util.ReflectionUtils;

public class DataQueue extends Queue {
    private Logger logger = LogManager.getLogger(getClass());

    public DataQueue(Settings settings) {
        super(settings);

        try{
            // findField searches up the class hierarchy and returns null if no such field exists;
            // the NullPointerException that follows is logged, not thrown.
            Field deserializeMethodField = ReflectionUtils.findField(getClass(), "deserializeMethod");
            if(!deserializeMethodField.isAccessible()){
                ReflectionUtils.makeAccessible(deserializeMethodField);
            }
        }catch (Exception ex){
            logger.error(ex,ex);
        }
    }
}
