/*
 * Scroll bar UI that removes the arrow buttons by giving them zero size and paints a flat track
 * and thumb. installDefaults fixes the bar width at 10 pixels and fills in thumb size limits only
 * where the basic defaults left none.
 */
package com.zallador.plm.sum.client.launcher.installer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Thin flat scroll bar without arrow buttons: a light track and a blue-grey thumb.
 */
public class NoButtonsScrollBarUI extends BasicScrollBarUI {

	private static final Color TRACK_COLOR = new Color(240, 240, 240);
	private static final Color THUMB_COLOR = new Color(170, 196, 222);

	@Override
	protected void installDefaults() {
		super.installDefaults();
		scrollBarWidth = 10;
		if (minimumThumbSize == null) {
			minimumThumbSize = new Dimension(10, 20);
		}
		if (maximumThumbSize == null) {
			maximumThumbSize = new Dimension(4096, 4096);
		}
	}

	@Override
	protected JButton createDecreaseButton(int orientation) {
		return createZeroButton();
	}

	@Override
	protected JButton createIncreaseButton(int orientation) {
		return createZeroButton();
	}

	private static JButton createZeroButton() {
		JButton button = new JButton();
		Dimension zero = new Dimension(0, 0);
		// All three sizes are zero so that no layout gives the buttons space, which leaves the
		// whole length to the track.
		button.setPreferredSize(zero);
		button.setMinimumSize(zero);
		button.setMaximumSize(zero);
		return button;
	}

	@Override
	protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
		g.setColor(TRACK_COLOR);
		g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
	}

	@Override
	protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
		if (thumbBounds.isEmpty() || !scrollbar.isEnabled()) {
			return;
		}
		g.setColor(THUMB_COLOR);
		// The 1-pixel inset leaves a track-coloured frame; a 10 by 50 thumb is filled as 8 by 48.
		g.fillRect(thumbBounds.x + 1, thumbBounds.y + 1, thumbBounds.width - 2, thumbBounds.height - 2);
	}
}
