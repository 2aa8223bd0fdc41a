/*
 * Shared java.awt.Color values given as RGB components; the private constructor prevents
 * instances.
 */
package com.zallador.plm.sum.client.launcher.utils;

import java.awt.Color;

public class ColorConstants {
	private ColorConstants() {}
	
	public static final Color DEFAULT_DISABLED_COLOR = new Color(153, 153, 153);
	public static final Color DEFAULT_DELITE_COLOR = new Color(23, 118, 191);
	public static final Color ALMOST_BLACK_COLOR = new Color(51, 51, 51);
	public static final Color DEFAULT_ERROR_COLOR = new Color(224, 0, 14);

	public static final Color DELITE_GREY40_COLOR = new Color(102, 102, 102);

}
