/*
 * Holds the five int fields of a version, parses them from text and orders versions through one
 * shared comparator, with equals agreeing with compareTo. toString pads patch and build to four
 * digits, so "11.0.5.0000-0010" prints back unchanged, while "11.0.5" prints as
 * "11.0.5.0000-0000".
 */
package com.zallador.plm.sum.client.launcher.utils;

import java.util.Comparator;
import java.util.Objects;

/**
 * Version of a SUM component in the form major.minor.micro.patch-build, e.g. 11.0.5.0000-0010.
 * Versions compare field by field in that order.
 */
public class ComponentVersion implements Comparable<ComponentVersion> {

	/**
	 * Earlier fields decide first: 11.0.5.0000-0010 is below 11.0.6.0000-0000 because micro
	 * differs before build is reached.
	 */
	private static final Comparator<ComponentVersion> ORDER = Comparator.comparingInt(ComponentVersion::getMajor)
			.thenComparingInt(ComponentVersion::getMinor).thenComparingInt(ComponentVersion::getMicro)
			.thenComparingInt(ComponentVersion::getPatch).thenComparingInt(ComponentVersion::getBuild);

	private final int major;
	private final int minor;
	private final int micro;
	private final int patch;
	private final int build;

	public ComponentVersion(int major, int minor, int micro, int patch, int build) {
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.patch = patch;
		this.build = build;
	}

	/**
	 * Parses "major.minor.micro.patch-build"; a missing patch or build counts as 0.
	 *
	 * @throws IllegalArgumentException if the text is no such version
	 */
	public static ComponentVersion parseVersion(String raw) {
		// Dots and hyphens split alike, so "11-0-5" is also accepted. An empty part, as in
		// "11..5", reaches parseInt as "" and ends as IllegalArgumentException.
		String[] parts = raw.trim().split("[.-]");
		if (parts.length < 3 || parts.length > 5) {
			throw new IllegalArgumentException("Invalid component version: " + raw);
		}
		int[] fields = new int[5];
		try {
			for (int i = 0; i < parts.length; i++) {
				fields[i] = Integer.parseInt(parts[i]);
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid component version: " + raw, e);
		}
		return new ComponentVersion(fields[0], fields[1], fields[2], fields[3], fields[4]);
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getMicro() {
		return micro;
	}

	public int getPatch() {
		return patch;
	}

	public int getBuild() {
		return build;
	}

	@Override
	public int compareTo(ComponentVersion other) {
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object obj) {
		// Equal exactly when all five fields match, which keeps it consistent with hashCode.
		return obj instanceof ComponentVersion && compareTo((ComponentVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, micro, patch, build);
	}

	@Override
	public String toString() {
		// Padding is a minimum width, so a field above 9999 prints with more digits.
		return String.format("%d.%d.%d.%04d-%04d", major, minor, micro, patch, build);
	}
}
