/*
 * FunctionUnit that runs a precompiled script. The context map becomes the script's bindings, and
 * those bindings are returned as the result map.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.unit;

import java.util.List;
import java.util.Map;

import javax.script.CompiledScript;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

public class ScriptFunction extends FunctionUnit {

	private CompiledScript compiledScript;

	public ScriptFunction(CompiledScript compiledScript, List<String> reqInPara, List<String> optInPara,
			List<String> outPara) throws IllegalArgumentException {
		super(reqInPara, optInPara, outPara);
		this.compiledScript = compiledScript;
	}

	@Override
	public Map<String, Object> exec(Map<String, Object> context) throws ScriptException {
		// SimpleBindings keeps the given map as its backing store, so values the script assigns
		// also land in the caller's context.
		SimpleBindings bindings = new SimpleBindings(context);
		compiledScript.eval(bindings);
		return bindings;
	}

	public enum ScriptEnum {
		groovy, javascript;
		/**
		 * Names are case-sensitive and must be groovy or javascript. Anything else makes valueOf
		 * throw IllegalArgumentException.
		 */
		public static ScriptEnum getEnum(String enumName) throws IllegalArgumentException {
			return Enum.valueOf(ScriptEnum.class, enumName);
		}
	};

}
