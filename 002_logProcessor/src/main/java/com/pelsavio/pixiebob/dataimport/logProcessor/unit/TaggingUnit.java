/*
 * Holds one tagging configuration: service type, field type, patcher type, a single required input
 * name and the output names.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.unit;

import com.pelsavio.pixiebob.dataimport.logProcessor.util.EnginePatcher;

import java.util.List;

import org.apache.log4j.Logger;

public class TaggingUnit {
	private static final Logger logger = Logger.getLogger(TaggingUnit.class);

	private String serviceType;
	private String fieldType;
	private EnginePatcher.PatherType patcher;
	private String reqInPara;
	private List<String> outPara;

	public TaggingUnit() {
	}

	public TaggingUnit(String serviceType, String fieldType, String patcher, String reqInPara, List<String> outPara)
			throws IllegalArgumentException {
		this.serviceType = serviceType;
		this.fieldType = fieldType;
		// The patcher name must match a PatherType constant exactly, or valueOf throws
		// IllegalArgumentException.
		this.patcher = EnginePatcher.PatherType.valueOf(patcher);
		this.reqInPara = reqInPara;
		this.outPara = outPara;
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getFieldType() {
		return fieldType;
	}

	public EnginePatcher.PatherType getPatcher() {
		return patcher;
	}

	public String getReqInPara() {
		return reqInPara;
	}

	public List<String> getOutPara() {
		return outPara;
	}

}
