/*
 * A modal dialog that reports two stages in turn: connecting to the repository server, then saving
 * the proxy configuration. The caller runs init, then endOfCheckConnection with a result code,
 * then endOfWriting. The OK button stays disabled until endOfWriting, so the dialog can only be
 * dismissed after the save outcome is known. A failure in either stage enlarges the dialog and
 * reveals an HTML link that opens the log file. OK disposes the dialog and switches the main
 * window to a panel chosen from the launcher parameters.
 */
package com.zallador.plm.sum.client.launcher.installer.dialogs;

import com.zallador.plm.sum.client.launcher.installer.Constants;
import com.zallador.plm.sum.client.launcher.installer.DefaultMain;
import com.zallador.plm.sum.client.launcher.installer.DeliteCustomPainter;
import com.zallador.plm.sum.client.launcher.installer.MainImage;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class SaveSettingsProgressDialog extends AbstractDialog implements Constants {

	private static final long serialVersionUID = -8001064268477383402L;
	
	/**
	 * successful and unsuccessful are later replaced by 20x20 scaled copies, so each later scaling
	 * starts from the copy already stored.
	 */
	private ImageIcon loading = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/loading.gif");
	private ImageIcon successful = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon-success-16.png");
	private ImageIcon unsuccessful = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon-error-16.png");
	private JLabel waitForConnectionGif;
	private JLabel waitForWritingGif;
	private JLabel waitForConnectionLabel;
	private JLabel waitForWritingLabel;

	private JButton okButton;
	/**
	 * One GridBagLayout and one constraints object serve as the layout for the dialog, the message
	 * panel and the footer panel.
	 */
	private GridBagLayout gBL;
	private GridBagConstraints gBC;
	/**
	 * init casts its DefaultMain argument to MainImage, so passing any other implementation throws
	 * ClassCastException.
	 */
	private transient MainImage gui;
	private String serverText;
	private JEditorPane editor;

	public SaveSettingsProgressDialog(JFrame parent, String title) {
		super(parent, title, true);
	}
	
	public void init(Component parent, DefaultMain gui) {
		this.gui = (MainImage) gui;
		Point location = parent.getLocation();
		Dimension size = parent.getSize();

		double centerX = location.getX() + size.getWidth() / 2;
		double centerY = location.getY() + size.getHeight() / 2;

		gBL = new GridBagLayout();
		gBC = new GridBagConstraints();

		// Set the Layout Manager Instance.
		setSize(440, 250);
		setLocation((int) (centerX - getSize().getWidth() / 2), (int) (centerY - getSize().getHeight() / 2));
		setLayout(gBL);

		// WHEN_IN_FOCUSED_WINDOW makes Enter work wherever focus sits in the window; the action
		// map below registers only "yes".
		InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "yes");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "no");

		ActionMap actionMap = getRootPane().getActionMap();

		actionMap.put("yes", new AbstractAction() {

			private static final long serialVersionUID = 7075929248646855586L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Does nothing while okButton is disabled, so Enter closes the dialog only after
				// endOfWriting.
				okButton.doClick();
			}
		});

		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(gBL);

		waitForConnectionGif = new JLabel(loading);
		Utils.setConstraints(waitForConnectionGif, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 0, 1, 1, 0.0,
				0.0, new Insets(0, 0, 10, 15));
		messagePanel.add(waitForConnectionGif);

		StringBuilder serverLabel = new StringBuilder("Trying to connect to ");
		// A null or empty server falls back to the fixed PAO name; serverText is kept for the
		// later success and failure messages.
		String repoServer = Utils.getParams().getRepoServer();
		if ( repoServer != null && !repoServer.isEmpty() ) {
			serverText = repoServer;
		} else {
			serverText = "IBM Passport Advantage Online (PAO)";
		}
		serverLabel.append(serverText);
		waitForConnectionLabel = new JLabel(serverLabel.toString());
		waitForConnectionLabel.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(waitForConnectionLabel, gBC, gBL, GridBagConstraints.CENTER, 1, 1, 0, 1, 0,
				0.0, 0.0, new Insets(0, 0, 10,	0));
		messagePanel.add(waitForConnectionLabel);

		// The writing row stays hidden until endOfCheckConnection reveals it.
		waitForWritingGif = new JLabel(loading);
		waitForWritingGif.setVisible(false);
		Utils.setConstraints(waitForWritingGif, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 1, 1, 1,
				0.0, 0.0, new Insets(0, 0, 10, 15));
		messagePanel.add(waitForWritingGif);

		waitForWritingLabel = new JLabel("Saving proxy configuration...");
		waitForWritingLabel.setFont(Utils.DEFAULT_FONT);
		waitForWritingLabel.setVisible(false);
		Utils.setConstraints(waitForWritingLabel, gBC, gBL, GridBagConstraints.CENTER, 1, 1, 1, 1, 0,
				0.0, 0.0, new Insets(0, 0, 10, 0));
		messagePanel.add(waitForWritingLabel);

		// Renders the log link as HTML and stays hidden unless a stage fails.
		editor = new JEditorPane();
		editor.setFont(Utils.DEFAULT_FONT);
		editor.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
		editor.setEditable(false);
		editor.addHyperlinkListener(createHyperLinkListener());
		editor.setText(buildContent());
		editor.setVisible(false);
		Utils.setConstraints(editor, gBC, gBL, GridBagConstraints.CENTER, 1, 1, 2, 1, 0,
				0.0, 0.0, new Insets(15, 0, 10, 10));
		messagePanel.add(editor);
		
		Utils.setConstraints(messagePanel, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 1, 1, 0,
				1.0, 1.0, null);
		add(messagePanel);
		
		addFooterPanel();

	}
	
	/**
	 * Ignores the link's URL and always opens the initial log file with the desktop handler; if
	 * Desktop is unsupported nothing happens, and an IOException is only printed.
	 */
	public HyperlinkListener createHyperLinkListener() {
		return e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				try {
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().open(new File(SUMLogger.getInitialLogFile()));
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * The anchor's href is empty and its text is the name after the last separator. With separator
	 * "/", "logs/sum.log" shows "sum.log"; with no separator, -1 + 1 = 0 keeps the whole string.
	 */
	private String buildContent() {
		StringBuilder builder = new StringBuilder();
		String log = SUMLogger.getInitialLogFile();
		return builder
				.append("<html><body>")
				.append("For more details, please check the log file: ")
				.append("<a href=\"")
				.append("\">")
				.append(log.substring(log.lastIndexOf(File.separator) + 1))
				.append("</a></body></html>")
				.toString();
	}

	/**
	 * 20 marks failure and 10 success; any other code leaves the connection row unchanged. In
	 * every case the writing row is then shown.
	 */
	public void endOfCheckConnection(int result, IStatus status) {
		if (result == 20) {
			// Uses the status message when it is non-null and non-empty, otherwise a generic
			// no-connection text naming serverText.
			String errorReason = status.getMessage() != null && !status.getMessage().isEmpty() ? 
					status.getMessage() : "There is no connection to " + serverText;		
			Image modifiedImage = unsuccessful.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH);
			unsuccessful = new ImageIcon(modifiedImage);
			waitForConnectionGif.setIcon(unsuccessful);
			// Wrapping the text in html lets a long error message render across lines in the
			// label.
			waitForConnectionLabel.setText("<html>" + errorReason + "</html>");
			// Grows the height from 250 to 370 to make room for the log link.
			setSize(440, 370);
			editor.setVisible(true);
		} else if (result == 10) {
			StringBuilder labelText = new StringBuilder("Successful connection to ").append(serverText);
			Image modifiedImage = successful.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH);
			successful = new ImageIcon(modifiedImage);
			waitForConnectionGif.setIcon(successful);
			waitForConnectionLabel.setText(labelText.toString());
			waitForConnectionLabel.setFont(Utils.DEFAULT_BOLD_FONT);
		} 

		waitForWritingGif.setVisible(true);
		waitForWritingLabel.setText("Saving proxy configuration...");
		waitForWritingLabel.setVisible(true);
	}

	/**
	 * 50 marks a successful save and 60 a failed one. OK is enabled whatever the code, including
	 * unknown values, so the user can always leave.
	 */
	public void endOfWriting(int result) {
		if (result == 50) {
			Image modifiedImage = successful.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH);
			successful = new ImageIcon(modifiedImage);
			waitForWritingGif.setIcon(successful);
			waitForWritingLabel.setText("Configuration is saved successfully");
			waitForWritingLabel.setFont(Utils.DEFAULT_BOLD_FONT);
		} else if (result == 60) {
			Image modifiedImage = unsuccessful.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH);
			unsuccessful = new ImageIcon(modifiedImage);
			waitForWritingGif.setIcon(unsuccessful);
			waitForWritingLabel.setText("Configuration is not saved successfully");
			setSize(440, 370);
			editor.setVisible(true);
		}
		okButton.setEnabled(true);
	}
	
	
	
	/**
	 * okButton is first added to the dialog and then to footerPanel; Swing removes it from its
	 * earlier parent, so it ends up only in the footer.
	 */
	private void addFooterPanel() {
		JPanel  footerPanel = new JPanel();
		footerPanel.setLayout(gBL);
		Utils.setConstraints(footerPanel, gBC, gBL, GridBagConstraints.SOUTH, 1, -1, -1, 1/* gw */, 0,
				1.0, 0.0, new Insets(0, 0, 10, 0));

		okButton = new JButton("OK");
		okButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setFont(Utils.DEFAULT_FONT);
		okButton.setEnabled(false);
		okButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
		okButton.addActionListener(e -> clickOkButton());

		Utils.setConstraints(okButton, gBC, gBL, GridBagConstraints.CENTER, 10, 0, 0, 0/* gw */, 1,
				0.0, 0.0,null);

		add(okButton);

		footerPanel.add(okButton);
		add(footerPanel);
	}

	/**
	 * The dialog is disposed before the panel switch. The bootstrapper case always goes to the
	 * progress panel, while otherwise the welcome panel appears only after a successful
	 * connection, and the panel is left unchanged if there was none.
	 */
	private void clickOkButton() {
		dispose();
		if ( Utils.getParams().isImageFromBootstrapper() ) {
			gui.showPanel("AwesomeProgressPanel");
		} else {
			if (Utils.getParams().hasSuccessfulConnection()) {
				gui.showPanel("AwesomeWelcomePanel");
			}
		}
	}

	/**
	 * okButton's own lambda handles its clicks, so events arriving here are ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	}

}
