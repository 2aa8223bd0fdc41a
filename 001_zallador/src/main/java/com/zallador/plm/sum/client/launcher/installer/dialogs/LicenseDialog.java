/*
 * A modal dialog that loads the license agreement text from LicenseAgreementService, shows it with
 * a checkbox that gates an "I Accept" button, and records acceptance for the configured user. The
 * constructor only stores the reconnection callback, so init must run before the dialog is shown.
 * If init cannot fetch the text, it disposes the dialog and returns an error status instead of
 * building content. The okButton field is shared by the Enter-key action, the checkbox listener
 * and actionPerformed, and each panel builder reassigns it. A successful accept closes the dialog
 * first and then runs the callback.
 */
package com.zallador.plm.sum.client.launcher.installer.dialogs;

import com.zallador.plm.sum.client.launcher.installer.Constants;
import com.zallador.plm.sum.client.launcher.installer.DefaultMain;
import com.zallador.plm.sum.client.launcher.installer.DeliteCustomPainter;
import com.zallador.plm.sum.client.launcher.installer.LabelURLKeyListener;
import com.zallador.plm.sum.client.launcher.installer.LabelURLListener;
import com.zallador.plm.sum.client.launcher.installer.LabelURLMouseListener;
import com.zallador.plm.sum.client.launcher.installer.LicenseAgreementException;
import com.zallador.plm.sum.client.launcher.installer.LicenseAgreementService;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

@Deprecated
public class LicenseDialog extends AbstractDialog implements Constants {

	private static final long serialVersionUID = -7437401247948233214L;
	private JButton okButton;
	private transient DefaultMain gui;
	/**
	 * Runs only after acceptance succeeds, and only once the dialog has been disposed.
	 */
	private final transient Runnable fireReconnection;
	/**
	 * Singleton fetched when the instance is built; both fetching the text and recording
	 * acceptance go through it.
	 */
	private LicenseAgreementService licenseAgreementService = LicenseAgreementService.getInstance();

	public LicenseDialog(JFrame parent, String label, Runnable fireReconnection) {
		super(parent, label, true);
		this.fireReconnection = fireReconnection;
	}

	/**
	 * Centres the dialog on the parent and builds its content, returning OK or an
	 * ERROR_LICENSE_NOT_ACCEPTED status carrying the exception message; the gui stored here is
	 * what the listeners later use for error popups.
	 */
	public IStatus init(Component parent, DefaultMain gui) {
		this.gui = gui;
		Point location = parent.getLocation();
		Dimension size = parent.getSize();

		// Example: a parent at (100, 50) sized 800x600 gives a centre of (500, 350), so the
		// 640x700 dialog is placed at (180, 0).
		double centerX = location.getX() + size.getWidth() / 2;
		double centerY = location.getY() + size.getHeight() / 2;

		GridBagLayout gBL = new GridBagLayout();
		GridBagConstraints gBC = new GridBagConstraints();
		// Set the Layout Manager Instance.
		setSize(640, 700);
		setLocation((int) (centerX - getSize().getWidth() / 2), (int) (centerY - getSize().getHeight() / 2));
		setLayout(gBL);

		// The binding fires only while focus is inside this root pane; a disabled button ignores
		// doClick, so Enter accepts only after the checkbox has enabled okButton.
		InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "yes");

		ActionMap actionMap = getRootPane().getActionMap();

		actionMap.put("yes", new AbstractAction() {

			private static final long serialVersionUID = 5397875020195261322L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// The field is read when the key is pressed, so this reaches whichever button the
				// most recent panel builder created.
				okButton.doClick();
			}
		});

		JLabel banner = new JLabel(Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/Update Manager-on blue.png"));

		banner.setBackground(ColorConstants.DEFAULT_DELITE_COLOR);

		Utils.setConstraints(banner, gBC, gBL, GridBagConstraints.CENTER, 0, 0, 0, 1, 1, 0.0, 0.0,
				new Insets(11, 0, 11, 0));


		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		JPanel bannerPanel = new JPanel();
		bannerPanel.setBackground(ColorConstants.DEFAULT_DELITE_COLOR);
		bannerPanel.add(banner);
		contentPane.add(bannerPanel, BorderLayout.NORTH);

		JPanel panel = null;
		// On failure nothing is added to the content pane; the caller gets the error status and
		// the dialog is already disposed.
		try {
			panel = createContentPanel(buildContent());
		} catch (LicenseAgreementException e) {
			setVisible(false);
			dispose();
			return new Status(LicenseDialog.class.getSimpleName(), Code.ERROR_LICENSE_NOT_ACCEPTED, e.getLocalizedMessage(), null);
		}
		Utils.setConstraints(panel, gBC, gBL, GridBagConstraints.NORTHWEST, 1, 0, 0, 1, 1, 1.0, 1.0,
				new Insets(10, 0, 0, 40));

		contentPane.add(panel, BorderLayout.CENTER);
		return Utils.OK_STATUS;
	}

	/**
	 * Builds a message-plus-OK panel; unlike the license panel, its OK button starts enabled and
	 * replaces the okButton field.
	 */
	private JPanel createErrorPanel(String errorMsg) {
		GridBagLayout gBL = new GridBagLayout();
		GridBagConstraints gBC = new GridBagConstraints();
		JPanel panel = new JPanel();
		panel.setLayout(gBL);
		JTextArea title = new JTextArea(errorMsg);
		title.setEditable(false);
		title.setLineWrap(true);
		title.setWrapStyleWord(true);
		title.setFont(Utils.DEFAULT_FONT);
		title.setFocusable(false);

		Utils.setConstraints(title, gBC, gBL, GridBagConstraints.NORTH, 2, 0, 0, 1, 1, 1.0, 0.0,
				new Insets(6, 6, 6, 1));
		panel.add(title);

		okButton = new JButton("OK");
		okButton.setFont(Utils.DEFAULT_FONT);
		okButton.addActionListener(this);
		okButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
		okButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
		Utils.setConstraints(okButton, gBC, gBL, GridBagConstraints.SOUTH, 0, 0, 1, 1, 0, 0.0, 0.0,
				new Insets(6, 6, 6, 6));
		panel.add(okButton);
		return panel;
	}

	/**
	 * Rethrows the service exception unchanged so init can turn it into a status.
	 */
	private String buildContent() throws LicenseAgreementException {
		try {
			return licenseAgreementService.getEmpowerLicenseAgreementText();
		} catch (LicenseAgreementException e) {
			throw e;
		}
	}

	/**
	 * Only ACTIVATED events open the link; any failure while opening shows an error popup through
	 * gui, which init must already have set.
	 */
	public HyperlinkListener createHyperLinkListener() {
		return e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				try {
					LabelURLListener.displayURL(e.getURL().toExternalForm());
				} catch (Exception ex) {
					gui.showOKDialog(Utils.getResource("AboutDialog.browserException"), "error");
				}
			}
		};
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only clicks from the current okButton are handled; other sources fall through with no
		// effect.
		if (e.getSource().equals(okButton)) {
			String username = new String(Utils.getParams().getEmpowerUser());
			boolean doReconnect = false;
			try {
				licenseAgreementService.acceptLicenseAgreement(username);
				doReconnect = true;
			} catch (LicenseAgreementException e1) {
				gui.showOKDialog(Utils.getResource("AwesomeConnectionDetailsPanel.unableToAcceptLicense"), "error");
			}
			// Disposing before running the callback means the reconnection starts with the dialog
			// already gone.
			setVisible(false);
			dispose();
			if (doReconnect) {
				fireReconnection.run();
			}
		}
	}

	/**
	 * Stacks the intro text, the scrollable license text, the link, the checkbox and the accept
	 * button; the scroll pane is the only component given weight in both directions, so it takes
	 * the spare space.
	 */
	private JPanel createContentPanel(String aboutContent) {
		GridBagLayout gBL = new GridBagLayout();
		GridBagConstraints gBC = new GridBagConstraints();
		JPanel panel = new JPanel();
		panel.setLayout(gBL);

		JTextArea title = new JTextArea(Utils.getResource("EmpowerLicenseAgreementWizardPanel.notAcceptedLicenseAgreement"));
		title.setEditable(false);
		title.setLineWrap(true);
		title.setWrapStyleWord(true);
		title.setFont(Utils.DEFAULT_FONT);
		title.setFocusable(false);

		Utils.setConstraints(title, gBC, gBL, GridBagConstraints.WEST, 2, 0, 0, 1, 1, 1.0, 0.0,
				new Insets(6, 6, 6, 1));
		panel.add(title);

		final JTextArea licenseText = new JTextArea();
		licenseText.setWrapStyleWord(true);
		licenseText.setLineWrap(true);
		licenseText.setEditable(false);
		licenseText.setFocusable(true);
		licenseText.setFont(Utils.DEFAULT_FONT);
		licenseText.setText(aboutContent);
		JScrollPane scrollPane = new JScrollPane(licenseText);
		licenseText.setRequestFocusEnabled(true);
		// After setText, resetting the caret keeps the view scrolled to the top of the license.
		licenseText.setCaretPosition(0);
		scrollPane.setRequestFocusEnabled(true);
		Utils.setConstraints(scrollPane, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 1, 1, 1, 1.0, 1.0,
				new Insets(6, 6, 6, 1));
		scrollPane.getVerticalScrollBar()
		.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
		panel.add(scrollPane);

		JLabel hyperLink = new JLabel(Utils.getResource("LicensePanel.hyperLink"));
		hyperLink.setFont(Utils.DEFAULT_FONT);
		// url stays null when the resource is not a valid URL, and the link listeners receive that
		// null.
		URL url = null;
		try {
			url = new URL(Utils.getResource("LicensePanel.url"));
		} catch (MalformedURLException e1) {
			// ignore exception
		}

		LabelURLMouseListener luml = new LabelURLMouseListener(this, url);
		LabelURLKeyListener lukl = new LabelURLKeyListener(this, url);
		hyperLink.addMouseListener(luml);
		hyperLink.addKeyListener(lukl);

		Utils.setConstraints(hyperLink, gBC, gBL, GridBagConstraints.WEST, 2, 0, 2, 1, 1, 0, 0.0,
				new Insets(6, 6, 6, 1));
		panel.add(hyperLink);

		// Created before the checkbox so its listener can toggle it; the button starts disabled
		// further down.
		okButton = new JButton("I Accept");

		JCheckBox acceptCheckBox = new JCheckBox(Utils.getResource("LicensePanel.acceptCheckBoxText"));
		acceptCheckBox.setSelected(false);
		acceptCheckBox.setFont(Utils.DEFAULT_FONT);
		acceptCheckBox.setFocusable(true);
		// Each toggle sets the button's enabled state to match the checkbox, so unchecking
		// disables it again.
		acceptCheckBox.addActionListener(e -> okButton.setEnabled(acceptCheckBox.isSelected()));

		Utils.setConstraints(acceptCheckBox, gBC, gBL, GridBagConstraints.WEST, 0, 0, 3, 1, 1, 0, 0.0,
				new Insets(6, 6, 6, 1));
		panel.add(acceptCheckBox);

		okButton.setEnabled(false);
		okButton.setFont(Utils.DEFAULT_FONT);
		okButton.addActionListener(this);
		okButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
		okButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
		Utils.setConstraints(okButton, gBC, gBL, GridBagConstraints.SOUTH, 0, 0, 4, 1, 0, 0.0, 0.0,
				new Insets(6, 6, 6, 6));
		panel.add(okButton);
		return panel;
	}

}
