package com.zallador.plm.sum.client.launcher.installer;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * Custom scroll pane that has no arrow buttons visible on the scroll bar.
 *
 */
public class DMScrollPane extends JScrollPane {
	/**
	 * Scroll pane whose scroll bars use NoButtonsScrollBarUI on both axes.
	 */
	private static final long serialVersionUID = 7336127582315073294L;

	public DMScrollPane(Component comp){
		super(comp);
		// Each bar gets its own UI instance, because a ComponentUI of this kind is installed per
		// component.
		getVerticalScrollBar().setUI(new NoButtonsScrollBarUI());
		getHorizontalScrollBar().setUI(new NoButtonsScrollBarUI());
	}

}
