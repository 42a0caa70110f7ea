/* Stand-in for DashBoard's API (the host program, not served anywhere): plain, only what the plug-in calls. */
package com.tallarix.common.oglml.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class JsonParserUtils {

	private static final JsonParserUtils DEFAULT = new JsonParserUtils();
	private final ObjectMapper mapper = new ObjectMapper();

	public static JsonParserUtils getDefault() {
		return DEFAULT;
	}

	public Map<String, Object> jsonToMap(String json) {
		try {
			return mapper.readValue(json, new TypeReference<Map<String, Object>>() {});
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
