/*
 * Builds a copy of a JSONArray with one position dropped, leaving the given array untouched.
 */
package com.bradezo.mypassword.common.util;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayHelper {
	/*
	 * index 위치의 항목을 뺀 새 JSONArray를 리턴
	 */
	public static JSONArray remove(int index, JSONArray array) throws JSONException {
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			// An index outside 0..length-1 matches no i, so every item is copied.
			if (i != index)
				result.put(array.get(i));
		}
		return result;
	}
}
