package com.zallador.plm.sd.repository.manager.utils;

/**
 * These are the regular expression sources in string form; Patterns compiles the same expressions.
 */
public class Constants {

	public static final String START_VER = "([\\d\\.\\-]+)";
	public static final String LTE = "lte([\\d\\.]*)";
	public static final String LT = "lt([\\d\\.]*)";
	public static final String RANGE_FROM = "(\\d)\\.[\\d\\.\\-,]+";
	public static final String ERICS_REGEXP = "([^/\\w\\-.]?\\*/)";
	public static final String COLLIDING_IU_VER = ".prop.iu_[\\d\\.\\-]+";

}
