/*
 * Synth painter that draws the installer's flat widgets. fill() paints backgrounds in the style's
 * BACKGROUND colour. outline() draws one-pixel borders in the default colour, or in the disabled
 * colour. The other overrides paint the progress bar fill, scroll bar thumb, separators, tab
 * outlines and arrow triangles directly. Enabled and selected states are read from the bits of the
 * SynthContext component state. The static getters hand out the shared default colour and a button
 * size.
 */
package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.utils.ColorConstants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.SwingConstants;
import javax.swing.plaf.synth.ColorType;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

/**
 * Flat painter of the installer look and feel (laf.xml): backgrounds in the style colours, thin
 * borders in the installer blue, and the parts Synth does not draw by itself (progress bar,
 * scroll bar thumb, arrows, separators, tabs). It also holds the sizes and colours the windows
 * share.
 */
public class DeliteCustomPainter extends SynthPainter {

	/**
	 * Kept private and copied by getButtonPreferredSize, since Dimension is mutable.
	 */
	private static final Dimension BUTTON_PREFERRED_SIZE = new Dimension(100, 32);
	private static final Color THUMB_COLOR = new Color(170, 196, 222);

	public static Color getDefaultBackgroundColor() {
		return ColorConstants.DEFAULT_DELITE_COLOR;
	}

	/**
	 * @return a new instance each time, so a caller may change it
	 */
	public static Dimension getButtonPreferredSize() {
		return new Dimension(BUTTON_PREFERRED_SIZE);
	}

	private static boolean isEnabled(SynthContext context) {
		// The component counts as enabled unless its state has the DISABLED bit set.
		return (context.getComponentState() & SynthConstants.DISABLED) == 0;
	}

	private static void fill(SynthContext context, Graphics g, int x, int y, int w, int h) {
		g.setColor(context.getStyle().getColor(context, ColorType.BACKGROUND));
		g.fillRect(x, y, w, h);
	}

	private static void outline(SynthContext context, Graphics g, int x, int y, int w, int h) {
		g.setColor(isEnabled(context) ? getDefaultBackgroundColor() : ColorConstants.DEFAULT_DISABLED_COLOR);
		// drawRect covers w+1 by h+1 pixels, so passing w-1 and h-1 keeps the line inside the
		// given area; for w=10 it spans x to x+9.
		g.drawRect(x, y, w - 1, h - 1);
	}

	@Override
	public void paintButtonBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
		fill(context, g, x, y, w, h);
	}

	@Override
	public void paintToggleButtonBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
		fill(context, g, x, y, w, h);
	}

	@Override
	public void paintTextFieldBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
		outline(context, g, x, y, w, h);
	}

	@Override
	public void paintPasswordFieldBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
		outline(context, g, x, y, w, h);
	}

	@Override
	public void paintComboBoxBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
		outline(context, g, x, y, w, h);
	}

	@Override
	public void paintScrollPaneBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
		outline(context, g, x, y, w, h);
	}

	@Override
	public void paintProgressBarBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
		outline(context, g, x, y, w, h);
	}

	@Override
	public void paintProgressBarForeground(SynthContext context, Graphics g, int x, int y, int w, int h,
			int orientation) {
		// The filled part is always the default colour, whatever the style says and whether or not
		// the bar is enabled.
		g.setColor(getDefaultBackgroundColor());
		g.fillRect(x, y, w, h);
	}

	@Override
	public void paintScrollBarThumbBackground(SynthContext context, Graphics g, int x, int y, int w, int h,
			int orientation) {
		g.setColor(THUMB_COLOR);
		// The 2-pixel inset leaves a margin around the thumb; a thumb of 10 by 40 is filled as 6
		// by 36.
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
	}

	@Override
	public void paintSeparatorForeground(SynthContext context, Graphics g, int x, int y, int w, int h,
			int orientation) {
		g.setColor(ColorConstants.DEFAULT_DISABLED_COLOR);
		if (orientation == SwingConstants.VERTICAL) {
			// w/2 and h/2 put the one-pixel line in the middle of the area; an area 5 high draws
			// it at y+2.
			g.drawLine(x + w / 2, y, x + w / 2, y + h - 1);
		} else {
			g.drawLine(x, y + h / 2, x + w - 1, y + h / 2);
		}
	}

	@Override
	public void paintTabbedPaneTabBackground(SynthContext context, Graphics g, int x, int y, int w, int h,
			int tabIndex) {
		// Selected tabs get an outline in the default colour, other tabs the disabled grey.
		boolean selected = (context.getComponentState() & SynthConstants.SELECTED) != 0;
		g.setColor(selected ? getDefaultBackgroundColor() : ColorConstants.DEFAULT_DISABLED_COLOR);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Draws the small triangle of combo box and scroll bar arrow buttons.
	 */
	@Override
	public void paintArrowButtonForeground(SynthContext context, Graphics g, int x, int y, int w, int h,
			int direction) {
		// The triangle's half-width is a third of the smaller side, but at least 4 pixels; a 15 by
		// 12 button gives size 4, and a 30 by 30 one gives size 10.
		int size = Math.max(4, Math.min(w, h) / 3);
		int cx = x + w / 2;
		int cy = y + h / 2;
		Polygon p = new Polygon();
		switch (direction) {
		case SwingConstants.NORTH:
			p.addPoint(cx - size, cy + size / 2);
			p.addPoint(cx + size, cy + size / 2);
			p.addPoint(cx, cy - size / 2);
			break;
		case SwingConstants.WEST:
			p.addPoint(cx + size / 2, cy - size);
			p.addPoint(cx + size / 2, cy + size);
			p.addPoint(cx - size / 2, cy);
			break;
		case SwingConstants.EAST:
			p.addPoint(cx - size / 2, cy - size);
			p.addPoint(cx - size / 2, cy + size);
			p.addPoint(cx + size / 2, cy);
			break;
		// Any direction other than NORTH, WEST or EAST, SOUTH included, draws a downward triangle.
		default:
			p.addPoint(cx - size, cy - size / 2);
			p.addPoint(cx + size, cy - size / 2);
			p.addPoint(cx, cy + size / 2);
			break;
		}
		g.setColor(isEnabled(context) ? getDefaultBackgroundColor() : ColorConstants.DEFAULT_DISABLED_COLOR);
		g.fillPolygon(p);
	}
}
