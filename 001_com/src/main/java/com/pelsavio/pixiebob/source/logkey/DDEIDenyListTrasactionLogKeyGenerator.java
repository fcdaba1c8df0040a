package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Generates a log key based on DeviceGUID, log category, receiveTime and the
 * upper-cased SHA-1 hashes of the deny list type (cs1) and its matching value,
 * joined by underscores.
 * @see com.pelsavio.pixiebob.source.LogSource
 */
@Component("DDEIDenyListTrasactionLogKeyGenerator")
public class DDEIDenyListTrasactionLogKeyGenerator implements LogKeyGenerator
{

  @Override
  public String generate(LogSource source)
  {
    String keyGUID = source.getDeviceGUID();
    String keyCategory = source.getCategory();
    String keyReceiveTime = (String) source.getValue("rt");
    String keyDescriptor = (String) source.getValue("cs1");
    String value;
    // The descriptor must be present; switching on a null String throws NullPointerException.
    // Matching is exact and case-sensitive.
    switch (keyDescriptor)
    {
      case "Deny List IP/Port":
        value = source.getValue("dst") + ":" + source.getValue("dpt");
        break;
      case "Deny List URL":
        value = (String) source.getValue("request");
        break;
      case "Deny List File SHA1":
        value = (String) source.getValue("fileHash");
        break;
      case "Deny List Domain":
        value = (String) source.getValue("dhost");
        break;
      default:
        // Unknown deny list types are keyed with an empty value.
        value = "";
    }
    // Hashing fixes the last two slots at 40 upper-case hex characters; a null GUID, category or
    // rt joins as an empty string.
    return StringUtils.join(
        new String[]
        {
          keyGUID,
          keyCategory,
          keyReceiveTime,
          StringUtils.upperCase(DigestUtils.shaHex(keyDescriptor)),
          StringUtils.upperCase(DigestUtils.shaHex(value))
        }, '_');
  }
}
