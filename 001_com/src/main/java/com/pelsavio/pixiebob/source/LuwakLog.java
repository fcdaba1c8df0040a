/*
 * Kinds of log input, each constant carrying a fixed name string returned by getName.
 */
package com.pelsavio.pixiebob.source;

public enum LuwakLog{
    TMEF_SYSLOG("TMEFLog_Syslog"),
    TMEF("TMEFLog"),
    JSON("JSONLog"),
    OBJECT("ObjectLog"),
    VA_REPORT("VA_REPORT"),
    VASO("VASOLog");
    
    
    
    private String name;

    LuwakLog(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
