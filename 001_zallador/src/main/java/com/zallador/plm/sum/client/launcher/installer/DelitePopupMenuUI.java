/*
 * Gives the popup menu a white background after the basic defaults, unless a non-UIResource
 * background was set on it before.
 */
package com.zallador.plm.sum.client.launcher.installer;

import java.awt.Color;

import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * White popup of the actions menu.
 */
public class DelitePopupMenuUI extends BasicPopupMenuUI {

	@Override
	public void installDefaults() {
		super.installDefaults();
		if (popupMenu.getBackground() == null || popupMenu.getBackground() instanceof UIResource) {
			popupMenu.setBackground(Color.WHITE);
		}
	}
}
