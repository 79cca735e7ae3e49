// Stand-in for the Google Analytics event builder: collects category, action, label and value
// into the map that the tracker (k) takes.
package com.google.android.gms.b;

import java.util.HashMap;
import java.util.Map;

public class f {
	private final Map<String, String> hit = new HashMap<String, String>();

	public f a(String category) {
		hit.put("category", category);
		return this;
	}

	public f b(String action) {
		hit.put("action", action);
		return this;
	}

	public f c(String label) {
		hit.put("label", label);
		return this;
	}

	public f a(long value) {
		hit.put("value", Long.toString(value));
		return this;
	}

	public Map<String, String> a() {
		return new HashMap<String, String>(hit);
	}
}
