package com.zallador.plm.sum.client.launcher.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Null-safe string helpers of the launcher.
 */
public final class StringUtility {

	private static final String V11_KEY = "11";

	private StringUtility() {
	}

	public static boolean isBlank(String str) {
		// trim() removes only characters up to U+0020, so a string of no-break spaces counts as
		// not blank.
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static boolean isBlankCharArr(char[] chars) {
		// A null array, an empty array and all-blank characters are all blank.
		return chars == null || isBlank(new String(chars));
	}

	public static boolean isNotBlankCharArr(char[] chars) {
		return !isBlankCharArr(chars);
	}

	public static boolean startsWith(String str, String prefix) {
		return str != null && prefix != null && str.startsWith(prefix);
	}

	/**
	 * Replaces each {i} in msg with the i-th value, e.g. ("a {0} b {1}", x, y) gives "a x b y".
	 */
	public static String substitute(String msg, Object... values) {
		String result = msg;
		// Replaces every occurrence in index order, so a value holding "{1}" is itself replaced by
		// the next value. A null value prints as "null".
		for (int i = 0; i < values.length; i++) {
			result = result.replace("{" + i + "}", String.valueOf(values[i]));
		}
		return result;
	}

	/**
	 * Splits a command line at white space; text in single or double quotes stays one argument
	 * and loses its quotes.
	 */
	public static List<String> splitArgs(String raw) {
		List<String> args = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		// 0 means outside quotes. Otherwise this holds the opening quote, and only the same
		// character closes it.
		char quote = 0;
		boolean inArg = false;
		for (char c : raw.toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					current.append(c);
				}
			} else if (c == '"' || c == '\'') {
				// A quote starts an argument even if nothing follows, so "" yields an empty
				// argument, and a"b c"d yields "ab cd".
				quote = c;
				inArg = true;
			} else if (Character.isWhitespace(c)) {
				if (inArg) {
					args.add(current.toString());
					current.setLength(0);
					inArg = false;
				}
			} else {
				current.append(c);
				inArg = true;
			}
		}
		// An unclosed quote keeps the rest of the text as the last argument.
		if (inArg) {
			args.add(current.toString());
		}
		return args;
	}

	/**
	 * Merges the server replies per version into one object: the "11" reply goes under the key
	 * "11", the keys of the other (older) reply go to the top level, as Mapper and DtoParsers read
	 * them. A reply that is no JSON stays text, so that reading it as an object fails in Mapper.
	 */
	public static JSONObject mergedResponseStrings(Map<String, String> responsesByVersion) {
		JSONObject merged = new JSONObject();
		for (Map.Entry<String, String> entry : responsesByVersion.entrySet()) {
			Object response;
			try {
				// Reads only the first JSON value of the reply.
				response = new JSONTokener(entry.getValue()).nextValue();
			} catch (JSONException e) {
				// A reply that does not parse is kept as plain text.
				response = entry.getValue();
			}
			if (V11_KEY.equals(entry.getKey())) {
				merged.put(V11_KEY, response);
			} else if (response instanceof JSONObject) {
				JSONObject older = (JSONObject) response;
				for (String key : older.keySet()) {
					// Later entries overwrite equal keys, so on a clash the map's iteration order
					// decides which value stays.
					merged.put(key, older.get(key));
				}
			}
		}
		return merged;
	}

	public static String getEncodedString(String str) {
		// Encodes the UTF-8 bytes, e.g. "ab" becomes "YWI=".
		return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reverses getEncodedString; an empty string stays empty.
	 */
	public static String getDecodedString(String encoded) {
		// Input that is not Base64 throws IllegalArgumentException.
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}

	public static String getEncodedStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		// The whole trace with its causes, encoded as one line without line breaks.
		return getEncodedString(writer.toString());
	}

	/**
	 * Current local time for file names, e.g. 20240305_140709.
	 */
	public static String getCurrentDateTimeString() {
		// 24-hour, zero-padded fields, so these names sort in time order.
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
	}
}
