package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.utils.ColorConstants;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JToggleButton;

/**
 * On/off switch (used for the online/offline mode): a rounded track with a round knob that sits
 * on the right while selected. A coloured switch shows its selected track in the installer blue,
 * a raised one draws a shadow under the knob.
 */
public class ToggleButton extends JToggleButton {

	private static final long serialVersionUID = 1L;
	private static final Color OFF_COLOR = new Color(190, 190, 190);
	private static final Color SHADOW_COLOR = new Color(0, 0, 0, 60);

	/**
	 * Draws a shadow under the knob. Both flags repaint as soon as they are set.
	 */
	private boolean rised;
	private boolean colored;

	public ToggleButton() {
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void setRised(boolean rised) {
		this.rised = rised;
		repaint();
	}

	public void setColored(boolean colored) {
		this.colored = colored;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Paints on a copy that is disposed in finally, so the antialiasing hint does not leak
		// into other painting.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int w = getWidth();
			int h = getHeight();
			// The track is 8 px shorter than the button, at least 2 px, and centred. For example,
			// h = 24 gives trackH 16 at y 4.
			int trackH = Math.max(2, h - 8);
			int trackY = (h - trackH) / 2;
			Color track = isSelected() && colored ? ColorConstants.DEFAULT_DELITE_COLOR : OFF_COLOR;
			if (!isEnabled()) {
				track = track.brighter();
			}
			g2.setColor(track);
			// An arc equal to the track height makes both ends semicircles.
			g2.fillRoundRect(0, trackY, w - 1, trackH, trackH, trackH);

			// The knob is 4 px shorter than the button and overlaps the track. With h = 24 it is
			// 20 px at y 2: at x 2 when off, at w - 22 when on.
			int knob = h - 4;
			int knobX = isSelected() ? w - knob - 2 : 2;
			if (rised) {
				g2.setColor(SHADOW_COLOR);
				g2.fillOval(knobX + 1, 3, knob, knob);
			}
			g2.setColor(Color.WHITE);
			g2.fillOval(knobX, 2, knob, knob);
			g2.setColor(OFF_COLOR);
			// The outline is one pixel smaller than the fill, so it stays inside it.
			g2.drawOval(knobX, 2, knob - 1, knob - 1);
		} finally {
			g2.dispose();
		}
	}
}
