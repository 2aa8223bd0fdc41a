/*
 * Accepts a version lying between start and end, both included, by ComponentVersion order. For
 * example, [11.0.0.0000-0000, 11.0.5.0000-0010] accepts 11.0.5.0000-0010 but not 11.0.5.0000-0011.
 */
package com.zallador.plm.sum.client.launcher.utils;

import java.util.function.Predicate;

/**
 * Range of component versions that holds both its start and its end.
 */
public class ComponentVersionRange implements Predicate<ComponentVersion> {

	private final ComponentVersion start;
	private final ComponentVersion end;

	private ComponentVersionRange(ComponentVersion start, ComponentVersion end) {
		this.start = start;
		this.end = end;
	}

	public static ComponentVersionRange createWithEndInclusive(ComponentVersion start, ComponentVersion end) {
		return new ComponentVersionRange(start, end);
	}

	@Override
	public boolean test(ComponentVersion version) {
		// A start above the end accepts no version.
		return version.compareTo(start) >= 0 && version.compareTo(end) <= 0;
	}

	@Override
	public String toString() {
		return "[" + start + ", " + end + "]";
	}
}
