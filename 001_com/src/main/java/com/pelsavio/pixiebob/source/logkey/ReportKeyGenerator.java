package com.pelsavio.pixiebob.source.logkey;

import com.pelsavio.pixiebob.source.ReportSource;

import org.springframework.stereotype.Component;

/**
 * Generates report keys.
 */
@Component("reportKeyGenerator")
public class ReportKeyGenerator implements KeyGenerator<ReportSource>
{
  /**
   * Generate report key. Format: &lt;report id&gt;_&lt;device GUID&gt;
   *
   * @param source report source from which key is generated
   * @return report key
   */
  @Override
  public String generate(ReportSource source)
  {
    // Report ID comes first, unlike the GUID-first log keys; "%s" prints a null part as "null".
    return String.format("%s_%s", source.getReportID(), source.getDeviceGUID());
  }
}
