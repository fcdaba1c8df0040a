package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Generates a log key based on DeviceGUID, log category, receiveTime and the
 * upper-cased SHA-1 hash of the message, joined by underscores.
 * @see com.pelsavio.pixiebob.source.LogSource
 */
@Component("DDEISystemLogKeyGenerator")
public class DDEISystemLogKeyGenerator implements LogKeyGenerator
{

  @Override
  public String generate(LogSource source)
  {
    String keyGUID = source.getDeviceGUID();
    String keyCategory = source.getCategory();
    String keyReceiveTime = (String) source.getValue("rt");
    // Hashing keeps the message slot at 40 upper-case hex characters however long the message, and
    // underscores in it cannot reach the key.
    String keyMessage = StringUtils.upperCase(DigestUtils.shaHex((String) source.getValue("msg")));
    // A null GUID, category or rt joins as an empty string.
    return StringUtils.join(new String[]{keyGUID, keyCategory, keyReceiveTime, keyMessage}, '_');
  }
}
