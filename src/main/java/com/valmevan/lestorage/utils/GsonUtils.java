/*
 * Thin static wrappers that create a new Gson for each call to turn an object into JSON, or JSON
 * back into a class, a generic Type, or a string-keyed map.
 */
package com.valmevan.lestorage.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * <p>
 * Json转换工具类
 * <p>
 */
public class GsonUtils {

	/**
	 * <p>
	 * Json序列化,将POJO格式化为JSON字符串
	 * </p>
	 */
	public static String encodeJSON(Object object) throws JsonSyntaxException {
		// 使用Google Gson序列化Json字符串
		Gson gson = new Gson();
		return gson.toJson(object);
	}

	/**
	 * 将Json反序列化成为POJO
	 */
	public static <T> T decodeJSON(String json, Class<T> classOfT) throws JsonSyntaxException {
		Gson gson = new Gson();
		return gson.fromJson(json, classOfT);
	}

	public static <T> T decodeJSON(String json, Type type) throws JsonSyntaxException {
		// Only the exact text "{}" returns null instead of an empty object; padded variants still
		// go to Gson.
		if ("{}".equals(json)) {
			return null;
		}
		Gson gson = new Gson();
		return gson.fromJson(json, type);
	}

	public static Map<String, Object> decodeJSONToMap(String json) throws JsonSyntaxException {
		Gson gson = new Gson();
		// Gson maps JSON numbers held as Object to Double, so an integer such as 3 comes back as
		// 3.0.
		return gson.fromJson(json, new TypeToken<Map<String, Object>>() {
		}.getType());

	}

}
