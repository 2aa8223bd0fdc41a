/*
 * Gives menu items the installer's colours once the basic defaults are installed: blue selection
 * with white text, grey when disabled, and a white opaque background.
 */
package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.utils.ColorConstants;

import java.awt.Color;

import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * Menu item of the actions menu: white, and blue with white text while armed.
 */
public class DeliteMenuItemUI extends BasicMenuItemUI {

	@Override
	protected void installDefaults() {
		super.installDefaults();
		selectionBackground = ColorConstants.DEFAULT_DELITE_COLOR;
		selectionForeground = Color.WHITE;
		disabledForeground = ColorConstants.DEFAULT_DISABLED_COLOR;
		acceleratorForeground = ColorConstants.ALMOST_BLACK_COLOR;
		acceleratorSelectionForeground = Color.WHITE;
		// Only when the look and feel gave no accelerator font, it falls back to the item's own
		// font, then to Utils.DEFAULT_FONT.
		if (acceleratorFont == null) {
			acceleratorFont = menuItem.getFont() != null ? menuItem.getFont() : Utils.DEFAULT_FONT;
		}
		// Only null or UIResource colours are replaced, so colours the caller set stay.
		if (menuItem.getBackground() == null || menuItem.getBackground() instanceof UIResource) {
			menuItem.setBackground(Color.WHITE);
		}
		if (menuItem.getForeground() == null || menuItem.getForeground() instanceof UIResource) {
			menuItem.setForeground(ColorConstants.ALMOST_BLACK_COLOR);
		}
		menuItem.setOpaque(true);
	}
}
