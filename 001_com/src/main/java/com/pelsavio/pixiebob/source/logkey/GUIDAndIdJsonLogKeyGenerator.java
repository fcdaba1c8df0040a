/*
 * Keys a record as device GUID, category and the log_id value, joined by underscores.
 */
package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.springframework.stereotype.Component;

/**
 * Generates a log key based on DeviceGUID, log category, and log_id.
 */
@Component("guidAndIdJsonLogKeyGenerator")
public class GUIDAndIdJsonLogKeyGenerator implements LogKeyGenerator
{

  @Override
  public String generate(LogSource source)
  {
    String keyGUID = source.getDeviceGUID();
    String keyCategory = source.getCategory();
    String logID = (String) source.getValue("log_id");
    // StringBuilder appends null parts as "null" without throwing.
    return new StringBuilder().append(keyGUID).append('_').append(keyCategory).append('_').append(logID).toString();
  }
}
