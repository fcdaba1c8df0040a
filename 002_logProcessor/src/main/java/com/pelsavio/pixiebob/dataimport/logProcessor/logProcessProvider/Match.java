/*
 * Decides whether a report file matches by reading selected values out of its XML and testing them
 * with a BooleanMatcher. Each name in Retrieve Field is resolved to a ReportUnit through the
 * LogProcessorConf singleton. The file is streamed once with StAX, every event is offered to every
 * unit, and reading stops as soon as all units report they are done. The filled map is then passed
 * to the matcher.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.ReportUnit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;

class Match {
	private static final String CHARSET = "UTF-8";
	@JsonProperty("bool")
	private BooleanMatcher bool;
	@JsonProperty("Retrieve Field")
	private List<String> retrieveField;
	
	private Logger logger = Logger.getLogger(Match.class);
	private LogProcessorConf conf;
	
	public boolean isMatch(String filePath) {
		Map<String, Object> reportInfoMap = getReportInfoMap(filePath);
		// With no bool clause every file matches, though the XML is still read first.
		return bool!=null?bool.isMatch(reportInfoMap):true;
	}
	
	private Map<String, Object> getReportInfoMap(String fileName){
		if (conf == null) {
			conf = LogProcessorConf.getInstance();
		}
		
		// Get ReportUnits
		List<ReportUnit> reportUnitList = new ArrayList<ReportUnit>();
		
		for(String reportUnitName:retrieveField != null ? retrieveField : Collections.<String>emptyList()) {
			ReportUnit reportUnit = conf.getReportUnit(reportUnitName);
			reportUnitList.add(reportUnit);
		}
		
		Map<String, Object> reportInfoMap = new HashMap<String, Object>();
		
		// Parse xml
		if (reportUnitList.size() > 0) {
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			try(FileInputStream fileInputStream = new FileInputStream(new File(fileName))) {
				XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(fileInputStream, CHARSET);
				StringBuilder curNodePathBuilder = new StringBuilder();
				String curNodePath;
				
				while (reader.hasNext()) {
					boolean isAllParsed = true;
					reader.next();
					
					// enter element
					if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
						curNodePathBuilder.append(String.format("/%s", reader.getLocalName()));
					}
					
					// The path is rebuilt after a start tag is appended and before an end tag is
					// removed, so both events of <report><id> see /report/id.
					curNodePath = curNodePathBuilder.toString();
					
					// get data
					for(ReportUnit reportUnit:reportUnitList) {
						reportUnit.parse(curNodePath, reader, reportInfoMap);
						
						isAllParsed = isAllParsed && reportUnit.isMatched(false);
					}
					
					// leave element
					if (reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
						// The +1 removes the slash added with the name, so /report/id becomes
						// /report.
						int length = reader.getLocalName().length() + 1;

						curNodePathBuilder.delete(curNodePathBuilder.length() - length, curNodePathBuilder.length());
					}
					
					// exit
					if (isAllParsed) {
						break;
					}
				}
			} catch (XMLStreamException | IOException e) {
				// On a read error, the values gathered so far are still returned.
				logger.error("Validate report type failed.", e);
			}			
		}
		
		return reportInfoMap;
	}
}
