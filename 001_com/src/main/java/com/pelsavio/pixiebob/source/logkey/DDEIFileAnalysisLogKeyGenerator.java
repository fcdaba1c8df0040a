package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Generates a log key based on DeviceGUID, log category, receiveTime, device
 * process hash and file hash, joined by underscores.
 * @see com.pelsavio.pixiebob.source.LogSource
 */
@Component("DDEIFileAnalysisLogKeyGenerator")
public class DDEIFileAnalysisLogKeyGenerator implements LogKeyGenerator
{

  @Override
  public String generate(LogSource source)
  {
    String keyGUID = source.getDeviceGUID();
    String keyCategory = source.getCategory();
    String keyReceiveTime = (String) source.getValue("rt");
    String keyDeviceProcessHash = (String) source.getValue("deviceProcessHash");
    String keyFileSHA256 = (String) source.getValue("fileHash");
    // Both hashes are used as given, not re-hashed. Null parts join as empty strings, so the key
    // always has four underscores, e.g. "G_C_T__H" without deviceProcessHash.
    return StringUtils.join(new String[]{keyGUID, keyCategory, keyReceiveTime, keyDeviceProcessHash, keyFileSHA256}, '_');
  }
}
