/*
 * Stand-in for Google Analytics (play-services-analytics), com.google.android.gms.analytics.HitBuilders,
 * which no registry serves here. Only the builders and setters the app calls; build() gives the hit's
 * parameter map with the library's parameter names ("&t" hit type, "&ec" category, "&ea" action, "&el" label).
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	protected static class HitBuilder {
		private final Map<String, String> map = new LinkedHashMap<String, String>();

		protected void set(String name, String value) {
			if (value == null) {
				map.remove(name);
			} else {
				map.put(name, value);
			}
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(map);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder {
		public ScreenViewBuilder() {
			set("&t", "screenview");
		}
	}

	public static class EventBuilder extends HitBuilder {
		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			set("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			set("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			set("&el", label);
			return this;
		}
	}
}
