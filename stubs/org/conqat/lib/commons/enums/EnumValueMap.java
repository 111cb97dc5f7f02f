// Stand-in written for this project's callers; the outside org.conqat library is not available here.
package org.conqat.lib.commons.enums;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Looks up the constants of an enum by name. */
public class EnumValueMap<E extends Enum<E>> {

	private final Map<String, E> valuesByName = new HashMap<>();

	/** Constructor. */
	public EnumValueMap(Class<E> enumClass) {
		for (E constant : enumClass.getEnumConstants()) {
			valuesByName.put(constant.name(), constant);
		}
	}

	/** The constant of exactly that name, or null. */
	public @Nullable E valueOf(String name) {
		return valuesByName.get(name);
	}
}
