/*
 * A DataSource that also carries a report ID, analysis time and extension map.
 */
package com.pelsavio.pixiebob.source;

import java.util.Map;

public interface ReportSource extends DataSource {

    String getReportID();

    String getAnalyzeTime();

    Map<String, Object> getExtension();
}
