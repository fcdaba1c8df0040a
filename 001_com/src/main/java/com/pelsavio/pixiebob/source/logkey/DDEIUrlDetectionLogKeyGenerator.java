package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Generates a log key based on DeviceGUID, log category, receiveTime, cs2 and
 * the upper-cased SHA-1 hash of the requested URL, joined by underscores.
 * @see com.pelsavio.pixiebob.source.LogSource
 */
@Component("DDEIUrlDetectionLogKeyGenerator")
public class DDEIUrlDetectionLogKeyGenerator implements LogKeyGenerator
{

  @Override
  public String generate(LogSource source)
  {
    String keyGUID = source.getDeviceGUID();
    String keyCategory = source.getCategory();
    String keyReceiveTime = (String) source.getValue("rt");
    String keyNetworkConnectionId = (String) source.getValue("cs2");
    // Hashing fixes the request slot at 40 upper-case hex characters, whatever the URL holds.
    String keyRequest = StringUtils.upperCase(DigestUtils.shaHex((String) source.getValue("request")));
    // Null parts join as empty strings, so the key always has four underscores.
    return StringUtils.join(new String[]{keyGUID, keyCategory, keyReceiveTime, keyNetworkConnectionId, keyRequest}, '_');
  }
}
