/*
 * Turns JSON text into string maps: parseMap reads one object and parseList reads an array of
 * objects, converting each value with getString. Both return null for null input or the text 0. On
 * malformed JSON they log the error and return what was filled before it, possibly empty.
 */
package com.lanvelin.reservecar.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

	// 从JSON字符串 --> Map
	public static Map<String, String> parseMap(String jsonStr) {
		Map<String, String> returnMap = new HashMap<String, String>();
		JSONObject jsonObject;
		if (jsonStr == null || jsonStr.equals("0")) {
			returnMap = null;
		} else {
			try {
				jsonObject = new JSONObject(jsonStr);
				Iterator<?> iterator = jsonObject.keys();
				while (iterator.hasNext()) {
					String key = iterator.next().toString();
					String value = jsonObject.getString(key);
					returnMap.put(key, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return returnMap;
	}

	// 从JSON字符串 --> List
	public static List<Map<String, String>> parseList(String jsonStr) {
		// For example, [{"a":1},{"b":"x"}] gives two maps, a to 1 and b to x; nested objects come
		// back as their JSON text.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		JSONArray jsonArray;
		if (jsonStr == null || jsonStr.equals("0")) {
			list = null;
		} else {
			try {
				jsonArray = new JSONArray(jsonStr);
				for (int i = 0; i < jsonArray.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Iterator<?> iterator = jsonObject.keys();
					while (iterator.hasNext()) {
						String key = iterator.next().toString();
						String value = jsonObject.getString(key);
						map.put(key, value);
					}
					list.add(map);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

}
