/*
 * Keys a Windows event log record by device GUID, category, record ID and generation time, joined
 * by underscores.
 */
package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Generates a log key based on DeviceGUID + category + System_RecordID + System_TimeGenerated (spaces removed).
 */
@Component("winEventLogKeyGenerator")
public class WinEventLogKeyGenerator implements LogKeyGenerator
{

  @Override
  public String generate(LogSource source)
  {
    String keyGUID = source.getDeviceGUID();
    String keyCategory = source.getCategory();
    String recordID = (String) source.getValue("Log_System_RecordID");
    String timeGenerated = (String) source.getValue("Log_System_TimeGenerated");
    // Spring's replace strips every space, so "12:00:01 AM" becomes "12:00:01AM". A null time
    // stays null and is written as "null".
    return keyGUID + '_' + keyCategory + '_' + recordID + '_' + StringUtils.replace(timeGenerated, " ", "");
  }
}
