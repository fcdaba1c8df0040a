package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.springframework.stereotype.Component;

/**
 * Generates a log key based on source GUID, table source and log ID.
 */
@Component("tmicLogKeyGenerator")
public class TMICLogKeyGenerator implements LogKeyGenerator
{

  @Override
  public String generate(LogSource source)
  {
    String logId = (String) source.getValue("Log_ID");
    String tableSource = (String) source.getValue("LuwakAgent_TableSource");
    String sourceGuid = (String) source.getValue("LuwakAgent_SourceGUID");
    // Order is source GUID, table source, log ID; plain concatenation prints a missing value as
    // "null".
    return sourceGuid + '_' + tableSource + '_' + logId;
  }
}
