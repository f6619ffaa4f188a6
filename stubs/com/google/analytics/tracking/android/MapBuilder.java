// Stand-in for the analytics hit builder. It does no network work: it only builds a map of hit keys.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> hit = new LinkedHashMap<String, String>();

	private MapBuilder(String type) {
		hit.put("&t", type);
	}

	public static MapBuilder createAppView() {
		return new MapBuilder("appview");
	}

	/** Null arguments are left out of the hit. */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder("event");
		builder.putIfSet("&ec", category);
		builder.putIfSet("&ea", action);
		builder.putIfSet("&el", label);
		builder.putIfSet("&ev", value == null ? null : value.toString());
		return builder;
	}

	private void putIfSet(String key, String value) {
		if (value != null) {
			hit.put(key, value);
		}
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(hit);
	}
}
