package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Generates a log key based on DeviceGUID, log category, receiveTime, cs2 and
 * file hash, joined by underscores.
 * @see com.pelsavio.pixiebob.source.LogSource
 */
@Component("DDEIAttachmentDetectionLogKeyGenerator")
public class DDEIAttachmentDetectionLogKeyGenerator implements LogKeyGenerator
{

  @Override
  public String generate(LogSource source)
  {
    String keyGUID = source.getDeviceGUID();
    String keyCategory = source.getCategory();
    String keyReceiveTime = (String) source.getValue("rt");
    String keyEmailGroupId = (String) source.getValue("cs2");
    String keyFileSHA256 = (String) source.getValue("fileHash");
    // Null parts join as empty strings, so the key always has four underscores, e.g. "G_C_T__H"
    // without cs2. fileHash is used as given, not re-hashed.
    return StringUtils.join(new String[]{keyGUID, keyCategory, keyReceiveTime, keyEmailGroupId, keyFileSHA256}, '_');
  }
}
