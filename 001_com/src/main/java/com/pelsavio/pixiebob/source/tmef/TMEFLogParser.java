/*
 * Turns one raw log line into a TMEFLogSource: it strips a LUWAK| prefix when one is present,
 * parses the rest with SyslogReader and wraps the resulting event.
 */
package com.pelsavio.pixiebob.source.tmef;

import com.pelsavio.pixiebob.logformat.tmef.SyslogReader;
import com.pelsavio.pixiebob.logformat.tmef.TMEFEvent;
import com.pelsavio.pixiebob.source.AbstractLogParser;
import com.pelsavio.pixiebob.source.LogSource;
import com.pelsavio.pixiebob.source.exception.LuwakException;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component("tmefLogParser")
@DependsOn("logProcessorConfiguration")
public class TMEFLogParser extends AbstractLogParser {

    @Override
    protected LogSource toLogSource(Object rawLog) {
        String strRawLog = (String) rawLog;
        try {
            String TMEFMessage;
            // For "LUWAK|a|CEF:0|..." the text from CEF: onward is kept, since indexOf + 1 skips
            // the pipe; a LUWAK| line without |CEF: is parsed whole.
            if (strRawLog.startsWith("LUWAK|")) {
                int cefDelimIdx = strRawLog.indexOf("|CEF:");
                if (cefDelimIdx != -1) {
                    TMEFMessage = strRawLog.substring(cefDelimIdx + 1);
                } else {
                    TMEFMessage = strRawLog;
                }
            } else {
                TMEFMessage = strRawLog;
            }
            TMEFEvent event = SyslogReader.parseTMEFEvent(TMEFMessage);
            return new TMEFLogSource(event, TMEFMessage, logTools);
        } catch (Exception e) {
            // Any failure, including a non-String input or a rejection by the TMEFLogSource
            // constructor, becomes a LuwakException whose message holds only the first 200
            // characters.
            throw new LuwakException(String.format("Unsupported logs: %s", StringUtils.substring(strRawLog, 0, 200)));
        }
    }
}
