package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Generates a log key based on DeviceGUID, log category, receiveTime and cs1,
 * joined by underscores.
 * @see com.pelsavio.pixiebob.source.LogSource
 */
@Component("DDEIEmailDetectionLogKeyGenerator")
public class DDEIEmailDetectionLogKeyGenerator implements LogKeyGenerator
{

  @Override
  public String generate(LogSource source)
  {
    String keyGUID = source.getDeviceGUID();
    String keyCategory = source.getCategory();
    String keyReceiveTime = (String) source.getValue("rt");
    String keyEmailGroupId = (String) source.getValue("cs1");
    // Null parts join as empty strings, so the key always has three underscores, e.g. "G_C_T_"
    // without cs1. cs1 is not hashed.
    return StringUtils.join(new String[]{keyGUID, keyCategory, keyReceiveTime, keyEmailGroupId}, '_');
  }
}
