/*
 * Holds two fixed arrays of attribute ids, one with five ids and one with a single id.
 */
package com.velriria.funaudio.cosyvoice;

public abstract class ThemeAttrs {

	public static final int[] colorAttrs = {
			2130903348,
			2130903609,
			2130903662,
			2130903759,
			2130904308,
	};

	public static final int[] layoutAttrs = {
			2130904120,
	};
}
