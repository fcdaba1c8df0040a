package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.springframework.stereotype.Component;

/**
 * Generates a log key based on source GUID, log type and anti-malware event ID.
 */
@Component("dsmAMLogKeyGenerator")
public class DsmAMLogKeyGenerator implements LogKeyGenerator
{
  @Override
  public String generate(LogSource source)
  {
    String sourceGuid = (String) source.getValue("LuwakAgent_SourceGUID");
    String logType = (String) source.getValue("LuwakAgent_LogType");
    String logAntiMalwareEventID = (String) source.getValue("Log_antiMalwareEventID");
    // Events of one source GUID and log type get distinct keys only through the event ID. Missing
    // values appear as "null".
    return sourceGuid + '_' + logType + '_' + logAntiMalwareEventID;
  }
}
