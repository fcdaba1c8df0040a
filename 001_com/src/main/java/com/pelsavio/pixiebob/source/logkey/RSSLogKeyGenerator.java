package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.LogSource;

import org.springframework.stereotype.Component;

/**
 * Generates a log key based on DeviceGUID, log category and report ID.
 */
@Component("rssLogKeyGenerator")
public class RSSLogKeyGenerator implements LogKeyGenerator
{
  @Override
  public String generate(LogSource log)
  {
    String keyGUID = log.getDeviceGUID();
    String keyCategory = log.getCategory();
    String reportId = (String) log.getValue("report_id");
    // A missing report_id is appended as "null", so all such logs of one device and category share
    // "G_C_null".
    return new StringBuilder().append(keyGUID).append('_').append(keyCategory).append('_').append(reportId).toString();
  }
}
