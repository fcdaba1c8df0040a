package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Generates a log key based on DeviceGUID, log category, receiveTime, file
 * hash and the upper-cased SHA-1 hash of the message, joined by underscores.
 * @see com.pelsavio.pixiebob.source.LogSource
 */
@Component("DDEINotableCharacteristicsLogKeyGenerator")
public class DDEINotableCharacteristicsLogKeyGenerator implements LogKeyGenerator
{

  @Override
  public String generate(LogSource source)
  {
    String keyGUID = source.getDeviceGUID();
    String keyCategory = source.getCategory();
    String keyReceiveTime = (String) source.getValue("rt");
    String keyFileHash = (String) source.getValue("fileHash");
    // Hashing keeps the message slot at 40 upper-case hex characters whatever the message length.
    String keyMessage = StringUtils.upperCase(DigestUtils.shaHex((String) source.getValue("msg")));
    // A null GUID, category, rt or fileHash joins as an empty string; fileHash is used as given.
    return StringUtils.join(new String[]{keyGUID, keyCategory, keyReceiveTime, keyFileHash, keyMessage}, '_');
  }
}
