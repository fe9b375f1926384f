package com.lorrolor;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Resources of a build where one string setting (a subclass names it and its value) differs; nothing else differs. */
@Implements(Resources.class)
public abstract class OneStringResources extends ShadowResources {
	@RealObject
	private Resources real;

	private final int id;
	private final String value;

	protected OneStringResources(int id, String value) {
		this.id = id;
		this.value = value;
	}

	@Implementation
	protected String getString(int id) {
		return id == this.id ? value : reflector(Original.class, real).getString(id);
	}

	@ForType(Resources.class)
	interface Original {
		@Direct
		String getString(int id);
	}
}
