/*
 * Shows a modal message box whose level picks its look and buttons: "error", "warning", or
 * anything else as info. A "yes_no" level is styled as info but gets Yes and No buttons instead of
 * OK. init builds the layout centered on a parent and must run before getChoice. getChoice shows
 * the dialog, blocks until it is hidden, and returns the code that actionPerformed stored. Enter
 * and Escape are routed to the buttons' doClick, so keys and mouse share one path.
 */
package com.zallador.plm.sum.client.launcher.installer.dialogs;

import com.zallador.plm.sum.client.launcher.installer.Constants;
import com.zallador.plm.sum.client.launcher.installer.DeliteCustomPainter;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class CommonDialog extends AbstractDialog implements Constants {
	
	private static final long serialVersionUID = 3695358780878443713L;
	
	private GridBagLayout gBL;
	private GridBagConstraints gBC;
	private String message;
	private String level;
	/**
	 * Stays 0 unless a button sets it: 1 for OK, 2 for Yes, 3 for No. Closing the window any other
	 * way leaves it at 0.
	 */
	private int choice;
	
	private JButton okButton;
	private JButton yesButton;
	private JButton noButton;
	
	public CommonDialog(JFrame parent, String title, String message, String level) {
		super(parent, title, true);
		this.message = message;
		this.level = level;
	}
	
	public void init(Component parent) {
		
		Point location = parent.getLocation();
		Dimension size = parent.getSize();
		
		// A parent at (0, 0) sized 800x600 centers at (400, 300), which puts the 350x250 dialog at
		// (225, 175).
		double centerX = location.getX() + (size.getWidth() / 2);
		double centerY = location.getY() + (size.getHeight() / 2);
		
		gBL = new GridBagLayout();
		gBC = new GridBagConstraints();
		
		setSize(350, 250);
		setLocation(((int) (centerX - (getSize().getWidth() / 2))), ((int) (centerY - (getSize().getHeight() / 2))));
		setLayout(gBL);
		
		ImageIcon icon = null;
		String labelTitle = null;
		Color color = Color.RED;
		// A null or unknown level lands in the info branch, since equals is called on the literal.
		if ("error".equals(level)) {
			
			icon = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon-error-16.png");
			labelTitle = "Error";
			color = Color.RED;
		} else if ("warning".equals(level)) {
			
			icon = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon-warning-16.png");
			labelTitle = "Warning";
			color = Color.ORANGE;
		} else {
			
			icon = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon-info-16.png");
			labelTitle = "Info";
			color = Color.BLUE;
			
		}
		
		// A 4-pixel strip in the level's color runs down the left edge; jLabelOK below continues
		// it into the footer.
		JLabel jLabel = new JLabel();
		jLabel.setOpaque(true);
		jLabel.setBackground(color);
		jLabel.setMinimumSize(new Dimension(4, 150));
		jLabel.setPreferredSize(new Dimension(4, 150));
		Utils.setConstraints(jLabel, gBC, gBL, GridBagConstraints.NORTHWEST, 3, 0, 0, 3, 1, 0.0, 1.0, new Insets(0, 0, 0, 0));
		add(jLabel);
		
		// Every level's icon is scaled to 20x20, so all levels show it at the same size.
		Image modifiedImage = icon.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH);
		icon = new ImageIcon(modifiedImage);
		JLabel iconLabel = new JLabel(icon);
		
		Utils.setConstraints(iconLabel, gBC, gBL, GridBagConstraints.NORTHWEST, 0, 1, 0, 1, 1, 0.0, 0.0, new Insets(20, 10, 0, 3));
		add(iconLabel);
		
		JLabel titleLabel = new JLabel(labelTitle);
		titleLabel.setFont(Utils.DEFAULT_BOLD_DOUBLE_FONT);
		Utils.setConstraints(titleLabel, gBC, gBL, GridBagConstraints.NORTHWEST, 0, 2, 0, 1, 0, 1.0, 1.0, new Insets(20, 6, 0, 6));
		add(titleLabel);
		
		// Word-wrapped, read-only and unfocusable, so the message is only displayed.
		JTextArea textArea = new JTextArea(message);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setFont(Utils.DEFAULT_FONT);
		textArea.setFocusable(false);
		Utils.setConstraints(textArea, gBC, gBL, GridBagConstraints.NORTHWEST, 2, 1, 1, 1, 0, 1.0, 1.0, new Insets(6, 40, 6, 30));
		add(textArea);
		
		// An empty Canvas takes up a grid cell as spacing.
		Canvas emptySpace = new Canvas();
		Utils.setConstraints(emptySpace, gBC, gBL, GridBagConstraints.WEST, 1, 1, 2, 1, 0, 1.0, 0.0, null);
		add(emptySpace);
		
		JPanel footerPanel = new JPanel();
		footerPanel.setLayout(gBL);
		Utils.setConstraints(footerPanel, gBC, gBL, GridBagConstraints.SOUTH, 2, -1, -1, 1, 0, 1.0, 0.0, new Insets(0, 0, 0, 0));
		
		JLabel jLabelOK = new JLabel();
		jLabelOK.setOpaque(true);
		jLabelOK.setBackground(color);
		jLabelOK.setMinimumSize(new Dimension(4, 50));
		jLabelOK.setPreferredSize(new Dimension(4, 50));
		Utils.setConstraints(jLabelOK, gBC, gBL, GridBagConstraints.NORTHWEST, 3, 0, 0, 1, 1, 1.0, 1.0, new Insets(0, 0, 0, 0));
		footerPanel.add(jLabelOK);
		
		// Only "yes_no" gets two buttons; every other level, including error and warning, gets a
		// single OK.
		if ("yes_no".equals(level)) {
			addYesNoButtons(footerPanel);
		} else {
			addOKButton(footerPanel);
		}
		
		add(footerPanel);
		
		// These keys work anywhere in the window, whichever component has focus.
		InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "yes");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "no");
		
		// Filled after the buttons exist, because the targets are chosen by which buttons were
		// created.
		ActionMap actionMap = getRootPane().getActionMap();
		
		// In OK mode only Enter has an action; in Yes/No mode Enter clicks Yes and Escape clicks
		// No.
		if (okButton != null) {
			
			actionMap.put("yes", new AbstractAction() {

				
				private static final long serialVersionUID = 9214194099672836152L;

				@Override
				public void actionPerformed(ActionEvent e) {
					
					okButton.doClick();
				}
			});
		} else if ((yesButton != null) && (noButton != null)) {
			
			actionMap.put("yes", new AbstractAction() {

				
				private static final long serialVersionUID = -1916744512067404040L;

				@Override
				public void actionPerformed(ActionEvent e) {
					
					yesButton.doClick();
				}
			});
			
			actionMap.put("no", new AbstractAction() {

				
				private static final long serialVersionUID = -5367622635294875107L;

				@Override
				public void actionPerformed(ActionEvent e) {
					
					noButton.doClick();
				}
			});
		}
	}
	
	
	
	private void addYesNoButtons(JPanel footerPanel) {
		
		// Both buttons use this dialog as their listener, so actionPerformed tells them apart by
		// reference.
		yesButton = new JButton("Yes");
		yesButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
		yesButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
		yesButton.setFont(Utils.DEFAULT_FONT);
		yesButton.addActionListener(this);
		yesButton.setBorder((BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1)));
		Utils.setConstraints(yesButton, gBC, gBL, GridBagConstraints.SOUTHEAST, 0, 1, 0, 1, 1, 0.0, 0.0, new Insets(6, 6, 10, 5));
		footerPanel.add(yesButton);
		
		noButton = new JButton("No");
		noButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
		noButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
		noButton.setFont(Utils.DEFAULT_FONT);
		noButton.addActionListener(this);
		noButton.setBorder((BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1)));
		Utils.setConstraints(noButton, gBC, gBL, GridBagConstraints.SOUTHEAST, 0, 2, 0, 1, 1, 0.0, 0.0, new Insets(6, 5, 10, 10));
		footerPanel.add(noButton);
	}
	
	private void addOKButton(JPanel footerPanel) {
		
		okButton = new JButton("OK");
		okButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setFont(Utils.DEFAULT_FONT);
		okButton.addActionListener(this);
		okButton.setBorder((BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1)));
		Utils.setConstraints(okButton, gBC, gBL, GridBagConstraints.SOUTHEAST, 0, 1, 0, 1, 0, 0, 0.0, new Insets(6, 6, 10, 10));
		footerPanel.add(okButton);
	}
	
	/**
	 * Blocks in setVisible because the dialog is modal, and reads choice only after
	 * actionPerformed has hidden it; init must be called first.
	 */
	public int getChoice() {
		
		setVisible(true);
		return this.choice;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		// Only the buttons register this listener, so the cast holds. An unmatched source leaves
		// choice unchanged but still closes the dialog.
		JButton buttonClicked = (JButton) e.getSource();
		
		if (buttonClicked == okButton) {
			choice = 1;
		} else if (buttonClicked == yesButton) {
			choice = 2;
		} else if (buttonClicked == noButton) {
			choice = 3;
		}
		setVisible(false);
		dispose();
	}

}
