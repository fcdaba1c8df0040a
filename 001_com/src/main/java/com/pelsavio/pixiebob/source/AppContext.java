/*
 * Static holder for the Spring ApplicationContext. Only this package can set it, and the getter
 * returns null until then.
 */
package com.pelsavio.pixiebob.source;

import org.springframework.context.ApplicationContext;

public class AppContext {
    private static ApplicationContext applicationContext;
    
    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }
 
    static void setApplicationContext(ApplicationContext ctx){
        AppContext.applicationContext = ctx;
    }
    
}
