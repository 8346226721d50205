/*
 * Turns any object into JSON with one shared Gson, which reads the object's fields.
 */
package com.galvotix.util.json;

import com.google.gson.Gson;

public final class JsonHelper {

	private static final Gson gson = new Gson();

	private JsonHelper() {
	}

	public static String toJson(Object object) {
		return gson.toJson(object);
	}
}
