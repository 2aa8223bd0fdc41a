package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.utils.ColorConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * Flat text field: white background and a thin border in the installer blue, grey while the
 * field is disabled. Colours and borders the caller set itself are kept.
 */
public class DeliteTextFieldUI extends BasicTextFieldUI {

	@Override
	protected void installDefaults() {
		// super first, since it installs the UIResource values that installDeliteDefaults checks
		// for.
		super.installDefaults();
		installDeliteDefaults(getComponent());
	}

	/**
	 * Shared with {@link DelitePasswordFieldUI}: replaces only values that came from the look and
	 * feel (null or UIResource).
	 */
	static void installDeliteDefaults(JTextComponent field) {
		if (field.getBackground() == null || field.getBackground() instanceof UIResource) {
			field.setBackground(Color.WHITE);
		}
		if (field.getForeground() == null || field.getForeground() instanceof UIResource) {
			field.setForeground(ColorConstants.ALMOST_BLACK_COLOR);
		}
		if (field.getCaretColor() == null || field.getCaretColor() instanceof UIResource) {
			field.setCaretColor(ColorConstants.ALMOST_BLACK_COLOR);
		}
		if (field.getSelectionColor() == null || field.getSelectionColor() instanceof UIResource) {
			// Light blue behind selected text.
			field.setSelectionColor(new Color(184, 214, 240));
		}
		if (field.getSelectedTextColor() == null || field.getSelectedTextColor() instanceof UIResource) {
			field.setSelectedTextColor(Color.BLACK);
		}
		if (field.getDisabledTextColor() == null || field.getDisabledTextColor() instanceof UIResource) {
			field.setDisabledTextColor(ColorConstants.DEFAULT_DISABLED_COLOR);
		}
		if (field.getBorder() == null || field.getBorder() instanceof UIResource) {
			// DeliteFieldBorder is itself a UIResource, so a later call or look and feel change
			// can replace it. A border set by the caller never is.
			field.setBorder(new DeliteFieldBorder());
		}
		// Always opaque, so the white background is painted.
		field.setOpaque(true);
	}

	/**
	 * One pixel line in the installer blue (grey when disabled) with a little padding inside.
	 */
	static class DeliteFieldBorder extends javax.swing.border.AbstractBorder implements UIResource {
		private static final long serialVersionUID = 1L;

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			g.setColor(c.isEnabled() ? ColorConstants.DEFAULT_DELITE_COLOR : ColorConstants.DEFAULT_DISABLED_COLOR);
			// The minus one keeps the one-pixel line inside the component bounds.
			g.drawRect(x, y, width - 1, height - 1);
		}

		@Override
		public Insets getBorderInsets(Component c, Insets insets) {
			// Reuses the insets object passed in. Five pixels left and right leave 4 pixels
			// between the line and the text.
			insets.set(3, 5, 3, 5);
			return insets;
		}
	}
}
