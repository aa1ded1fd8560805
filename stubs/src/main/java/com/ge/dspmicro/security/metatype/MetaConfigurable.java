/*
 * Stand-in for the platform's metatype helper: hands on to bnd's Configurable, which converts each
 * value to the method's type and applies each @Meta.AD default.
 */
package com.ge.dspmicro.security.metatype;

import java.util.Dictionary;

import aQute.bnd.annotation.metatype.Configurable;

public class MetaConfigurable {

	/**
	 * @param flag the platform's own option; this stand-in has no use for it
	 */
	public static <T> T createConfigurable(Class<T> type, Dictionary<?, ?> properties, boolean flag) {
		return Configurable.createConfigurable(type, properties);
	}
}
