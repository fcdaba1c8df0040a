package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Generates a log key based on DeviceGUID, log category, receiveTime and
 * external ID, joined by underscores.
 * @see com.pelsavio.pixiebob.source.LogSource
 */
@Component("DDEIAlertLogKeyGenerator")
public class DDEIAlertLogKeyGenerator implements LogKeyGenerator
{

  @Override
  public String generate(LogSource source)
  {
    String keyGUID = source.getDeviceGUID();
    String keyCategory = source.getCategory();
    String keyReceiveTime = (String) source.getValue("rt");
    String keyExternalId = (String) source.getValue("externalId");
    // join treats null parts as empty, so a missing rt gives "G_C__E" and the key always has three
    // underscores.
    return StringUtils.join(new String[]{keyGUID, keyCategory, keyReceiveTime, keyExternalId}, '_');
  }
}
