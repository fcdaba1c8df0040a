package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Component;

/**
 * Generates a log key based on DeviceGUID, log category and the MD5 hash of the raw source.
 */
@Component("rsdLogKeyGenerator")
public class RSDLogKeyGenerator implements LogKeyGenerator
{
  @Override
  public String generate(LogSource source)
  {
    String keyGUID = source.getDeviceGUID();
    String keyCategory = source.getCategory();
    // MD5 of the whole raw source gives 32 lower-case hex characters; identical raw sources on one
    // device and category share a key.
    String keyRawSourceHash = DigestUtils.md5Hex(source.getRawSource());
    return keyGUID + '_' + keyCategory + '_' + keyRawSourceHash;
  }
}
