package com.zallador.plm.sd.repository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A release (major, minor, service pack) under which discovered repositories are grouped. Two
 * releases are equal when all three numbers are equal.
 */
public class ReleaseInfo {

	private static final Pattern NUMBER = Pattern.compile("\\d+");

	private final int major;
	private final int minor;
	private final int servicePack;

	public ReleaseInfo(int major, int minor, int servicePack) {
		this.major = major;
		this.minor = minor;
		this.servicePack = servicePack;
	}

	/**
	 * Release of a legacy repository, read from the numbers in its name: the first number is the
	 * major, the second the minor and the third the service pack version; missing ones are 0. For
	 * example "Suite_8.2_SP1" gives 8.2.1.
	 */
	public ReleaseInfo(String repositoryName) {
		int[] numbers = new int[3];
		Matcher matcher = NUMBER.matcher(repositoryName);
		// Stops after three numbers or when no digits remain. "Suite_9" gives 9.0.0, a name
		// without digits gives 0.0.0, and "10.5_SP2_fix3" gives 10.5.2.
		for (int i = 0; i < numbers.length && matcher.find(); i++) {
			// A digit run beyond the int range makes parseInt throw NumberFormatException.
			numbers[i] = Integer.parseInt(matcher.group());
		}
		this.major = numbers[0];
		this.minor = numbers[1];
		this.servicePack = numbers[2];
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getServicePack() {
		return servicePack;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal releases hash alike.
		return (major * 31 + minor) * 31 + servicePack;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ReleaseInfo)) {
			return false;
		}
		ReleaseInfo other = (ReleaseInfo) obj;
		return major == other.major && minor == other.minor && servicePack == other.servicePack;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + servicePack;
	}
}
