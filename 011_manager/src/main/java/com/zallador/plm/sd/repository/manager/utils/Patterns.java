/*
 * These patterns are compiled once when the class loads; Pattern instances are immutable and can
 * be shared.
 */
package com.zallador.plm.sd.repository.manager.utils;

import java.util.regex.Pattern;

public class Patterns {

	public static final Pattern START_VER = Pattern.compile("([\\d\\.\\-]+)");
	public static final Pattern LTE = Pattern.compile("lte([\\d\\.]*)");
	public static final Pattern LT = Pattern.compile("lt([\\d\\.]*)");
	/**
	 * Group 1 captures only the first digit, so "3.1,4.0" yields "3".
	 */
	public static final Pattern RANGE_FROM = Pattern.compile("(\\d)\\.[\\d\\.\\-,]+");
	public static final Pattern ERICS_PATTERN = Pattern.compile("([^/\\w\\-.]?\\*/)");
	public static final Pattern COLLIDING_IU_VER = Pattern.compile(".prop.iu_[\\d\\.\\-]+");
	
}
