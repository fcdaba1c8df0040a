package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Generates a log key based on DeviceGUID, log category, receiveTime, device
 * process hash, file hash and the upper-cased SHA-1 hash of the request,
 * joined by underscores.
 * @see com.pelsavio.pixiebob.source.LogSource
 */
@Component("DDEIUrlAnalysisLogKeyGenerator")
public class DDEIUrlAnalysisLogKeyGenerator implements LogKeyGenerator
{

  @Override
  public String generate(LogSource source)
  {
    String keyGUID = source.getDeviceGUID();
    String keyCategory = source.getCategory();
    String keyReceiveTime = (String) source.getValue("rt");
    String keyDeviceProcessHash = (String) source.getValue("deviceProcessHash");
    String keyFileSHA256 = (String) source.getValue("fileHash");
    // Hashing fixes the request slot at 40 upper-case hex characters, so long URLs or underscores
    // in them do not change the key's shape.
    String keyRequest = StringUtils.upperCase(DigestUtils.shaHex((String) source.getValue("request")));
    // Null parts join as empty strings; the key always has five underscores.
    return StringUtils.join(new String[]{keyGUID, keyCategory, keyReceiveTime, keyDeviceProcessHash, keyFileSHA256, keyRequest}, '_');
  }
}
