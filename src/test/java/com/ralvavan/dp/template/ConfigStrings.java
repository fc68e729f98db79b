package com.ralvavan.dp.template;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Test-side configuration: the app reads its settings (afdptek_public_*) from string resources;
 * a test sets the value one of them has for its run. Cleared before each test.
 */
@Implements(Resources.class)
public class ConfigStrings extends ShadowResources {

	static final Map<Integer, String> values = new HashMap<Integer, String>();

	@RealObject
	private Resources real;

	@Implementation
	protected CharSequence getText(int id) {
		String value = values.get(id);
		return value != null ? value : reflector(Text.class, real).getText(id);
	}

	@ForType(Resources.class)
	interface Text {
		@Direct
		CharSequence getText(int id);
	}
}
