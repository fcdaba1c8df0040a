package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.springframework.stereotype.Component;

/**
 * Generates a log key based on source GUID, log type and log inspection event ID.
 */
@Component("dsmLILogKeyGenerator")
public class DsmLILogKeyGenerator implements LogKeyGenerator
{
  @Override
  public String generate(LogSource source)
  {
    String sourceGuid = (String) source.getValue("LuwakAgent_SourceGUID");
    String logType = (String) source.getValue("LuwakAgent_LogType");
    String logInspectionEventID = (String) source.getValue("Log_logInspectionEventID");
    // Events of one source GUID and log type get distinct keys only through the event ID. Missing
    // values appear as "null".
    return sourceGuid + '_' + logType + '_' + logInspectionEventID;
  }
}
