/*
 * Converts string values in an event's field map to Long or Boolean according to a JSON mapping
 * file, so fields typed integer, long or boolean there hold matching Java values. init reads the
 * mapping once and fills the two field-name lists. execute then gets each event's map from the
 * subclass's extractMap and rewrites those fields in place. setGson must be called before init,
 * since init parses with it, and init must run before execute, or both lists stay empty and
 * nothing is converted.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import com.google.gson.Gson;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractTypeConversionFilter<T> implements LogFilter<T> {
	private Logger logger = LogManager.getLogger(this.getClass());

	/**
	 * Must return the live map inside the item: converted values are written into it and the same
	 * item is returned, so changes to a copy would be lost.
	 */
	protected abstract Map extractMap(T item);
	private String fieldMappingFilePath;
	private List<String> numberFields = new ArrayList<String>();
	private List<String> booleanFields = new ArrayList<String>();
	private Gson gson;

	public AbstractTypeConversionFilter(String fieldMappingFilePath) {
		this.fieldMappingFilePath = fieldMappingFilePath;
	}

	@Override
	public T execute(T item) {
		Map map = this.extractMap(item);
		convert(map, numberFields, this::toLong);
		convert(map, booleanFields, this::toBoolean);
		return item;
	}
	
	/**
	 * Subclasses override this to read a different doc type's section of the mapping file.
	 */
	protected String getDocType(){
		return "_default_";
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void init() throws Exception {
		Map fieldMapping;
		try (FileReader reader = new FileReader(fieldMappingFilePath)) {
			// Looks up the nested path mappings.<docType>.properties, by default
			// mappings._default_.properties; each entry maps a field name to an object with a type
			// key.
			fieldMapping = (Map) PropertyUtils.getProperty(
					gson.fromJson(reader, Map.class),
					"mappings." + getDocType() + ".properties");
		}
		fieldMapping.forEach((fieldName, fieldInfo) -> {
			String type = (String) ((Map) fieldInfo).get("type");
			// A field whose type is missing or is anything other than integer, long or boolean is
			// left unconverted.
			if (Arrays.asList("integer", "long").contains(type)) {
				numberFields.add((String) fieldName);
			} else if ("boolean".equals(type)) {
				booleanFields.add((String) fieldName);
			}
		});
		logger.debug("numberFields = {}", numberFields);
	}

	public void setGson(Gson gson) {
		this.gson = gson;
	}

	/**
	 * Fields that are absent or null are skipped. A list value is converted element by element
	 * into a new list that replaces the old one, and null elements go to the converter as well. A
	 * failed conversion is logged with the field and value, then rethrown, and fields processed
	 * before it stay converted.
	 */
	private void convert(Map map, List<String> fields, Function converter) {
		for (String field : fields) {
			Object value = map.get(field);
			if (value != null) {
				if (value instanceof List) {
					List converted = new ArrayList();
					for (Object element : (List) value) {
						try {
							converted.add(converter.apply(element));
						} catch (RuntimeException e) {
							logger.error(
									"Convert type failed. Field: {}, Element: {}, Element Class: {}",
									field, element,
									element == null ? null : element.getClass());
							throw e;
						}
					}
					map.put(field, converted);
				} else {
					try {
						map.put(field, converter.apply(value));
					} catch (RuntimeException e) {
						logger.error(
								"Convert type failed. Field: {}, Value: {}, Value Class: {}",
								field, value, value.getClass());
						throw e;
					}
				}
			}
		}
	}

	private Object toLong(Object value) {
		// Trims first, so " 42 " becomes 42L; a non-numeric string throws NumberFormatException.
		// Values that are not strings pass through unchanged, so a Double stays a Double.
		return value instanceof String ? Long.parseLong(StringUtils
				.trim((String) value)) : value;
	}

	private Object toBoolean(Object value) {
		// Boolean.valueOf gives true only for "true" in any letter case. Any other string,
		// including " true" with a space, becomes false.
		return value instanceof String ? Boolean.valueOf((String) value)
				: value;
	}
}
