package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Generates a log key based on DeviceGUID, log category and external ID. Falls back to the default log key
 * generator when either the device GUID or the external ID is missing.
 */
@Component("guidAndExternalIdLogKeyGenerator")
public class GUIDAndExternalIdLogKeyGenerator implements LogKeyGenerator
{
  /**
   * Bean named defaultLogKeyGenerator; used when the device GUID or externalId is null.
   */
  @Qualifier("defaultLogKeyGenerator")
  @Autowired
  private LogKeyGenerator defaultLogKeyGenerator;

  @Override
  public String generate(LogSource source)
  {
    String logKey;

    String externalId = (String) source.getValue("externalId");
    String deviceGUID = source.getDeviceGUID();
    String category = source.getCategory();

    // Only null triggers the fallback; empty strings are kept. Category is not checked, so a null
    // one is appended as "null".
    if (deviceGUID != null && externalId != null)
    {
      logKey = new StringBuilder()
          .append(deviceGUID)
          .append('_')
          .append(category)
          .append('_')
          .append(externalId).toString();
    }
    else
    {
      logKey = this.defaultLogKeyGenerator.generate(source);
    }

    return logKey;
  }
}
