package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Generates a log key from the device GUID and the upper-cased SHA-1 hashes of
 * the deny list type (cs1) and its matching value. Falls back to the default
 * log key generator when the device GUID is missing.
 * @see com.pelsavio.pixiebob.source.LogSource
 */
@Component("blackListLogKeyGenerator")
public class BlackListLogKeyGenerator implements LogKeyGenerator
{
  /**
   * Bean named defaultLogKeyGenerator; used only when the device GUID is null.
   */
  @Qualifier("defaultLogKeyGenerator")
  @Autowired
  private LogKeyGenerator defaultLogKeyGenerator;

  @Override
  public String generate(LogSource source)
  {
    String logKey;

    String deviceGUID = source.getDeviceGUID();
    if (deviceGUID != null)
    {
      // cs1 must be present; switching on a null String throws NullPointerException.
      String cs1 = (String) source.getValue("cs1");
      String value;
      switch (cs1)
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
      // Key is GUID_SHA1(cs1)_SHA1(value), each hash 40 upper-case hex characters; with no time in
      // it, repeats of one entry on a device share a key.
      logKey = new StringBuilder()
          .append(deviceGUID)
          .append('_')
          .append(StringUtils.upperCase(DigestUtils.shaHex(cs1)))
          .append('_')
          .append(StringUtils.upperCase(DigestUtils.shaHex(value)))
          .toString();
    }
    else
    {
      logKey = this.defaultLogKeyGenerator.generate(source);
    }
    return logKey;
  }
}
