package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.springframework.stereotype.Component;

/**
 * Generates a log key based on source GUID, log type and integrity event ID.
 */
@Component("dsmIMLogKeyGenerator")
public class DsmIMLogKeyGenerator implements LogKeyGenerator
{
  @Override
  public String generate(LogSource source)
  {
    String sourceGuid = (String) source.getValue("LuwakAgent_SourceGUID");
    String logType = (String) source.getValue("LuwakAgent_LogType");
    String logIntegrityEventID = (String) source.getValue("Log_integrityEventID");
    // Events of one source GUID and log type get distinct keys only through the event ID. Missing
    // values appear as "null".
    return sourceGuid + '_' + logType + '_' + logIntegrityEventID;
  }
}
