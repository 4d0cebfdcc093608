/*
 * Stateless; each call parses its string afresh and returns the joined text.
 */
package com.obdera.chinaacc.ebook.scan.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins the words of a speech dictation result: {"ws":[{"cw":[{"w":"word"},...]},...]}, taking the
 * first candidate of each word slot.
 */
public class VoiceResultParser {

	public static String parseResult(String json) {
		StringBuilder text = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).optJSONArray("ws");
			// A missing ws array or an empty cw list adds nothing. With slots [{"w":"hel"}] and
			// [{"w":"lo"},{"w":"low"}], the result is "hello". If the JSON is malformed, whatever
			// was joined before the error is returned, often an empty string.
			for (int i = 0; words != null && i < words.length(); i++) {
				JSONArray candidates = words.getJSONObject(i).optJSONArray("cw");
				if (candidates != null && candidates.length() > 0) {
					text.append(candidates.getJSONObject(0).optString("w"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return text.toString();
	}
}
