/*
 * Shows a modal progress box for proxy auto-detection. init sizes the box, centers it on a parent
 * and shows a spinner beside a searching message, with OK disabled. The detection runs elsewhere
 * and reports its result through updateDialog, which swaps in a success or failure icon and text
 * and then enables OK. Because the dialog is modal, that call has to come from code that is not
 * blocked in setVisible. OK then disposes the dialog.
 */
package com.zallador.plm.sum.client.launcher.installer.dialogs;

import com.zallador.plm.sum.client.launcher.installer.Constants;
import com.zallador.plm.sum.client.launcher.installer.DeliteCustomPainter;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;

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
import javax.swing.KeyStroke;

public class AutodetectProxyDialog extends AbstractDialog implements Constants {
	
	private static final long serialVersionUID = 3642419150899342704L;
	
	/**
	 * Loaded once per instance; updateDialog replaces the two result icons with 20x20 scaled
	 * copies.
	 */
	private ImageIcon loading = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/loading.gif");
	private ImageIcon successful = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon-success-16.png");
	private ImageIcon unsuccessful = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon-error-16.png");
	private JButton okButton;
	private GridBagLayout gBL;
	private GridBagConstraints gBC;
	private JLabel waitForResultGif;
	private JLabel waitForResultLabel;
	
	public AutodetectProxyDialog(JFrame parent, String title) {
		
		super(parent, title, true);
	}
	
	public void init(Component parent) {
		
		Point location = parent.getLocation();
		Dimension size = parent.getSize();
		
		double centerX = location.getX() + (size.getWidth() / 2);
		double centerY = location.getY() + (size.getHeight() / 2);
		
		gBL = new GridBagLayout();
		gBC = new GridBagConstraints();
		
		setSize(440, 200);
		setLocation(((int) (centerX - (getSize().getWidth() / 2))), ((int) (centerY - (getSize().getHeight() / 2))));
		setLayout(gBL);
		
		// Enter works anywhere in the window, but doClick on a disabled button fires nothing.
		// Enter therefore closes the dialog only after updateDialog has enabled OK.
		InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "yes");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "no");
		
		ActionMap actionMap = getRootPane().getActionMap();
		
		actionMap.put("yes", new AbstractAction() {

			private static final long serialVersionUID = 7075929248646855586L;

			@Override
			public void actionPerformed(ActionEvent e) {
				
				okButton.doClick();
			}
		});
		
		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(gBL);
		
		waitForResultGif = new JLabel(loading);
		Utils.setConstraints(waitForResultGif, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 0, 1, 1, 0.0, 0.0, new Insets(0, 0, 0, 15));
		messagePanel.add(waitForResultGif);
		
		waitForResultLabel = new JLabel("Searching for system proxies using WPAD strategy ...");
		waitForResultLabel.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(waitForResultLabel, gBC, gBL, GridBagConstraints.CENTER, 1, 2, 0, 1, 0, 0.0, 0.0, null);
		messagePanel.add(waitForResultLabel);
		Utils.setConstraints(messagePanel, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 0, 1, 0, 1.0, 1.0, null);
		add(messagePanel);

		// Must come after gBL and gBC are assigned above, because the footer reuses them.
		addFooterPanel();
	}
	
	/**
	 * Nothing to do here: the OK button has its own listener, which calls clickOkButton.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
	}
	
	private void addFooterPanel() {
		
		JPanel footerPanel = new JPanel();
		footerPanel.setLayout(gBL);
		Utils.setConstraints(footerPanel, gBC, gBL, GridBagConstraints.SOUTH, 1, -1, -1, 1, 0, 1, 0, new Insets(0, 0, 10, 0));
		
		okButton = new JButton("OK");
		okButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setFont(Utils.DEFAULT_DELITE_FONT);
		okButton.setEnabled(false);
		okButton.setBorder((BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1)));
		// Closing goes through this lambda rather than through the dialog's own actionPerformed.
		okButton.addActionListener(l -> clickOkButton());
		Utils.setConstraints(okButton, gBC, gBL, GridBagConstraints.CENTER, 10, 0, 0, 0, 1, 0, 0.0, null);
		add(okButton);
		footerPanel.add(okButton);
		
		add(footerPanel);
	}
	
	private void clickOkButton() {
		
		dispose();
	}
	
	/**
	 * Result 0 means a proxy was found and 1 means none was found. Any other value leaves the
	 * spinner and searching text in place but still enables OK. Each call replaces the icon field
	 * with its scaled copy, so a repeat call rescales the image that is already 20x20.
	 */
	public void updateDialog(int result) {
		
		if (result == 0) {
			Image modifiedImage = successful.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH);
			successful = new ImageIcon(modifiedImage);
			waitForResultGif.setIcon(successful);
			waitForResultLabel.setText("Successfully found system proxy.");
			waitForResultLabel.setFont(Utils.DEFAULT_BOLD_FONT);
		} else if (result == 1) {
			Image modifiedImage = unsuccessful.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH);
			unsuccessful = new ImageIcon(modifiedImage);
			waitForResultGif.setIcon(unsuccessful);
			waitForResultLabel.setText("AutoDetect failed to detect any proxies.");
			waitForResultLabel.setFont(Utils.DEFAULT_BOLD_FONT);
		}
		okButton.setEnabled(true);
	}

}
