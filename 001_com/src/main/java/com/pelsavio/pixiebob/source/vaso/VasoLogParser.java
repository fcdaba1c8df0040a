/*
 * Turns one raw JSON string into a VasoLogSource. It deserializes and flattens the record, rejects
 * it if required fields are blank or lengths fall out of range, then normalizes "so_data" by its
 * numeric "so_type" and stores the result as "so_data_final". The adapter is only set in init, so
 * toLogSource depends on that having run. Failures leave as PixiebobException: its own are
 * rethrown unchanged and anything else is wrapped as OTHER_ERROR.
 */
package com.pelsavio.pixiebob.source.vaso;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.pelsavio.pixiebob.source.AbstractLogParser;
import com.pelsavio.pixiebob.source.LogSource;
import com.pelsavio.pixiebob.source.exception.PixiebobException;
import com.pelsavio.pixiebob.source.exception.PixiebobException.ErrorType;
import com.pelsavio.pixiebob.source.service.RuleManager;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Range;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component("vasoLogParser")
@DependsOn(value = { "logProcessorConfiguration" })
public class VasoLogParser extends AbstractLogParser {
	// These codes are compared with the integer in "so_type". Any other number passes the switch
	// with data left unchanged.
	private static final int TYPE_IP = 0;
	private static final int TYPE_URL = 1;
	private static final int TYPE_SHA1 = 2;
	private static final int TYPE_DOMAIN = 3;

	@Autowired
	private RuleManager ruleManager;

	@Autowired
	private Gson gson;
	private TypeAdapter<VasoLog> typeAdapter;
	// Range.between is inclusive at both ends, and StringUtils.length returns 0 for a missing key.
	// So the ranges starting at 0 let absent optional fields through, while so_data needs 1 to
	// 2138 characters.
	private Range<Integer> dataLength = Range.between(1, 2138);
	private Range<Integer> dataMd5Length = Range.between(0, 32);
	private Range<Integer> violatedPolicyLength = Range.between(0, 1200);
	private Range<Integer> rootFileSha1Length = Range.between(0, 40);
	private Range<Integer> filterCrcLength = Range.between(0, 10);
	private char[] IP_PORT_SEPARATORS = new char[] { ':', '/' };

	private Logger logger = LogManager.getLogger(getClass());

	@PostConstruct
	public void init() {
		// The adapter is fetched once from the injected Gson. @DependsOn has
		// logProcessorConfiguration created before this bean.
		this.typeAdapter = this.gson.getAdapter(TypeToken.get(VasoLog.class));
	}

	@Override
	protected LogSource toLogSource(Object content) {
		String raw = (String) content;
		try {
			VasoLog log = this.typeAdapter.fromJson(raw);
			Map<String, String> flatMap = log.flatten();
			String data = flatMap.get("so_data");

			// For example, an so_data of 2139 characters, an so_data_md5 of 33 characters, or a
			// blank so_action each reject the record as INVALID_DATA.
			if (!this.dataLength.contains(StringUtils.length(data))
					|| StringUtils.isBlank(flatMap.get("so_action"))
					|| StringUtils.isBlank(flatMap.get("so_type"))
					|| StringUtils.isBlank(flatMap.get("so_risk_level"))
					|| !this.dataMd5Length.contains(StringUtils.length(flatMap.get("so_data_md5")))
					|| !this.violatedPolicyLength.contains(StringUtils.length(flatMap.get("so_violated_dtas_policy")))
					|| !this.rootFileSha1Length.contains(StringUtils.length(flatMap.get("so_root_file_sha1")))
					|| !this.filterCrcLength.contains(StringUtils.length(flatMap.get("so_filter_crc")))) {
				throw new PixiebobException(ErrorType.UNSUPPORTED_LOG, "INVALID_DATA");
			}

			// A non-numeric so_type throws NumberFormatException, and the generic catch below
			// wraps it as OTHER_ERROR.
			switch (Integer.parseInt(flatMap.get("so_type"))) {
			case VasoLogParser.TYPE_URL:
				break;
			case VasoLogParser.TYPE_IP:
				String port = null;

				int index = StringUtils.indexOfAny(data, this.IP_PORT_SEPARATORS);
				if (index != -1) {
					data = StringUtils.substring(data, 0, index);
					port = StringUtils.substring(flatMap.get("so_data"), index + 1);
				}
				if (!this.ruleManager.validateIP(data)) {
					throw new PixiebobException(ErrorType.UNSUPPORTED_LOG, "INVALID_IP");
				}
				if (port != null) {
					flatMap.put("so_port", port);
				}
				break;
			case VasoLogParser.TYPE_SHA1:
				// SHA1 values are upper-cased. Domains are lower-cased before the rule manager
				// checks them, so the checked value is the one stored.
				data = StringUtils.upperCase(data);
				break;
			case VasoLogParser.TYPE_DOMAIN:
				data = StringUtils.lowerCase(data);
				if (!this.ruleManager.validateDomain(data)) {
					throw new PixiebobException(ErrorType.UNSUPPORTED_LOG, "INVALID_DOMAIN");
				}
				break;
			}

			flatMap.put("so_data_final", data);
			return new VasoLogSource(flatMap, raw, this.logTools);
		} catch (PixiebobException e) {
			throw e;
		} catch (Exception e) {
			throw new PixiebobException(ErrorType.OTHER_ERROR, e);
		}
	}
}
