/*
 * Holder pairing the Luwak header and the TMEF event parsed from one syslog line; SyslogReader
 * fills it, and the TMEF part is null when the line has no CEF: marker.
 */
package com.pelsavio.pixiebob.logformat.tmef;

public class SyslogEvent {
    private LuwakEvent luwakEvent;
    private TMEFEvent tmefEvent;

    public LuwakEvent getLuwakEvent() {
        return luwakEvent;
    }

    public void setLuwakEvent(LuwakEvent luwakEvent) {
        this.luwakEvent = luwakEvent;
    }

    public TMEFEvent getTMEFEvent() {
        return tmefEvent;
    }

    public void setTMEFEvent(TMEFEvent tmefEvent) {
        this.tmefEvent = tmefEvent;
    }
}
