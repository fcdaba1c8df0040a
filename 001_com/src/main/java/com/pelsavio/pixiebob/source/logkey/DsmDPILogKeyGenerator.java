package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.springframework.stereotype.Component;

/**
 * Generates a log key based on source GUID, log type and DPI event ID.
 */
@Component("dsmDPILogKeyGenerator")
public class DsmDPILogKeyGenerator implements LogKeyGenerator
{
  @Override
  public String generate(LogSource source)
  {
    String sourceGuid = (String) source.getValue("LuwakAgent_SourceGUID");
    String logType = (String) source.getValue("LuwakAgent_LogType");
    String dpiEventId = (String) source.getValue("Log_DPIEventID");
    // Events of one source GUID and log type differ only by DPI event ID. Missing values appear as
    // "null".
    return sourceGuid + '_' + logType + '_' + dpiEventId;
  }
}
