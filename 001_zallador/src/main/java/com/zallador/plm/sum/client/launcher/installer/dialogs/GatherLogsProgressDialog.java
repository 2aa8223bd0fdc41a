/*
 * Shows a dialog while diagnostic logs are collected in the background, then reports where they
 * were written or that collection failed. init sizes and centers the dialog, builds a row with a
 * loading icon and read-only text, adds an OK button that starts out disabled, and then starts a
 * SwingWorker. The worker calls Utils.gatherLogs off the event thread, stores the optional path it
 * returns in outputLogFilePath, and publishes 70 if a path is present or 80 if it is empty.
 * process runs on the event thread and passes each code to processResult, which swaps the icon and
 * text and enables OK.
 */
package com.zallador.plm.sum.client.launcher.installer.dialogs;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.Constants;
import com.zallador.plm.sum.client.launcher.installer.DefaultMain;
import com.zallador.plm.sum.client.launcher.installer.DeliteCustomPainter;
import com.zallador.plm.sum.client.launcher.installer.MainImage;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;
import com.zallador.plm.sum.client.launcher.utils.Pair;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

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
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

public class GatherLogsProgressDialog extends AbstractDialog implements Constants {

	private static final long serialVersionUID = -8001064268477383402L;

	private ImageIcon loading = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/loading.gif");
	private ImageIcon successful = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon-success-16.png");
	private ImageIcon unsuccessful = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon-error-16.png");
	private JLabel waitForGatherLogsGif;
	private JTextField waitForGatherLogsLabel;
	private JButton okButton;
	private GridBagLayout gBL;
	private GridBagConstraints gBC;
	private transient MainImage gui;
	private JPanel messagePanel;
	/**
	 * Written by the worker thread and read in processResult on the event thread.
	 */
	private Optional<Path> outputLogFilePath;

	public GatherLogsProgressDialog(JFrame parent, String title) {
		super(parent, title, true);
	}

	public void init(Component parent, DefaultMain gui) {
		// Cleared on every init, so a result from an earlier run is not shown.
		outputLogFilePath = Optional.empty();
		// The argument must be a MainImage instance; any other DefaultMain type throws
		// ClassCastException here.
		this.gui = (MainImage) gui;
		Point location = parent.getLocation();
		Dimension size = parent.getSize();
		double centerX = location.getX() + size.getWidth() / 2;
		double centerY = location.getY() + size.getHeight() / 2;

		gBL = new GridBagLayout();
		gBC = new GridBagConstraints();

		setSize(440, 250);
		setLocation((int) (centerX - getSize().getWidth() / 2), (int) (centerY - getSize().getHeight() / 2));
		setLayout(gBL);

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

		messagePanel = new JPanel();
		messagePanel.setLayout(gBL);
		waitForGatherLogsGif = new JLabel(loading);

		Utils.setConstraints(waitForGatherLogsGif, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0,
				1, 1, 0.0, 0.0, new Insets(0, 0, 10, 15));

		messagePanel.add(waitForGatherLogsGif);
		// A non-editable JTextField with no border serves as the label, so the path it later shows
		// can be selected.
		waitForGatherLogsLabel = new JTextField("Collecting logs");
		waitForGatherLogsLabel.setEditable(false);
		waitForGatherLogsLabel.setBorder(null);

		waitForGatherLogsLabel.setFont(Utils.DEFAULT_FONT);

		Utils.setConstraints(waitForGatherLogsLabel, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 1, 0,
				1, 0, 0.0, 0.0, new Insets(0, 0, 10, 0));

		messagePanel.add(waitForGatherLogsLabel);

		Utils.setConstraints(messagePanel, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 1, 1, 0, 1.0,
				1.0, null);
		add(messagePanel);

		addFooterPanel();

		// Started last, so okButton and the message components already exist when processResult
		// runs.
		getSwingWorker().execute();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	private SwingWorker<Void, Pair<Integer, IStatus>> getSwingWorker() {

		return new SwingWorker<Void, Pair<Integer, IStatus>>() {

			@Override
			protected Void doInBackground() {

				// The arguments passed to the log collector are the sum home from StepContext
				// followed by "diagnostic" and "logs".
				outputLogFilePath = Utils.gatherLogs(Arrays.asList("-sumHome", StepContext.getSumHome(), "diagnostic",
						"logs"));

				// For example, a returned path gives 70, which processResult treats as success,
				// while Optional.empty() gives 80.
				int result = outputLogFilePath.isPresent() ? 70 : 80;
				// 70 for success
				// 80 for failure

				publish(new Pair[] { new Pair<>(result, null) });
				return null;
			}

			@Override
			protected void process(List<Pair<Integer, IStatus>> chunks) {
				// Swing may merge several published values into one call. Only one is published
				// here, but each value is still handled in order.
				for (Pair<Integer, IStatus> chunk : chunks) {
					processResult(chunk.getFirst());
				}
			}

		};
	}

	/**
	 * Codes other than 70 and 80 change nothing except to make the icon and text visible and
	 * enable OK.
	 */
	private void processResult(int result) {
		if (result == 70) {
			// Scales the icon to 20x20 and replaces the field with the scaled copy.
			Image modifiedImage = successful.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH);
			successful = new ImageIcon(modifiedImage);
			waitForGatherLogsGif.setIcon(successful);
			String message = String.format(Utils.getResource("Launcher.SuccessfullyCreatedDiagLogsMessage"),
					outputLogFilePath.get().toAbsolutePath().toString());
			waitForGatherLogsLabel.setText(message);
			waitForGatherLogsLabel.setFont(Utils.DEFAULT_BOLD_FONT);
			// The width is estimated at about 7 pixels per character: a 60-character message gives
			// a width of 420, and the height stays 250.
			resizeComponent(message.length() * 7, 250);

		} else if (result == 80) {
			Image modifiedImage = unsuccessful.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH);
			unsuccessful = new ImageIcon(modifiedImage);
			waitForGatherLogsGif.setIcon(unsuccessful);
			waitForGatherLogsLabel.setText(Utils.getResource("Launcher.FailedCollectLogsMessage"));
		}
		waitForGatherLogsGif.setVisible(true);
		waitForGatherLogsLabel.setVisible(true);
		okButton.setEnabled(true);
	}

	/**
	 * Recenters on MainImage.mainFrame rather than on the parent that was passed to init.
	 */
	private void resizeComponent(int width, int height) {
		JFrame parent = MainImage.mainFrame;
		Point location = parent.getLocation();
		Dimension size = parent.getSize();
		double centerX = location.getX() + size.getWidth() / 2;
		double centerY = location.getY() + size.getHeight() / 2;

		setSize(width, height);
		setLocation((int) (centerX - getSize().getWidth() / 2), (int) (centerY - getSize().getHeight() / 2));
	}

	private void addFooterPanel() {

		JPanel footerPanel = new JPanel();
		footerPanel.setLayout(gBL);
		Utils.setConstraints(footerPanel, gBC, gBL, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, -1, -1, 1, 0,
				1.0, 0.0, new Insets(0, 0, 10, 0));

		okButton = new JButton("OK");
		okButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setFont(Utils.DEFAULT_FONT);
		// Stays disabled until processResult runs, so the dialog cannot be closed with OK while
		// logs are still being collected.
		okButton.setEnabled(false);
		okButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));

		okButton.addActionListener(e -> clickOkButton());

		Utils.setConstraints(okButton, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.CENTER, 0, 0, 0, 1, 0.0,
				0.0, null);
		add(okButton);
		// A Swing component can have only one parent, so adding the button here removes it from
		// the dialog and it ends up in the footer panel.
		footerPanel.add(okButton);
		add(footerPanel);

	}

	/**
	 * Only disposes the dialog; the log file path is not passed anywhere else.
	 */
	private void clickOkButton() {
		dispose();
	}
}
