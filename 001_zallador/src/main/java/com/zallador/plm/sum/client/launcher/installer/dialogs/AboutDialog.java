/*
 * Builds a modal About box. init centers it on a parent and lays out a scaled banner on a colored
 * strip, above an HTML pane and an OK button. It also stores the main window that is used for
 * error messages. buildContent assembles the HTML from localized labels, the configured build
 * (launcher mode only), the running JVM's version and home, and the current year. Link clicks open
 * through the URL helper, and failures are reported through the stored main window, so init must
 * run before links are used. OK, or Enter routed to it, hides and disposes the dialog.
 */
package com.zallador.plm.sum.client.launcher.installer.dialogs;

import com.zallador.plm.sum.client.launcher.installer.Constants;
import com.zallador.plm.sum.client.launcher.installer.DefaultMain;
import com.zallador.plm.sum.client.launcher.installer.DeliteCustomPainter;
import com.zallador.plm.sum.client.launcher.installer.LabelURLListener;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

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

public class AboutDialog extends AbstractDialog implements Constants {
	private static final long serialVersionUID = -7437401247998233214L;
	private JButton okButton;
	/**
	 * Set by init and read only by the hyperlink listener, to report a link that failed to open.
	 */
	private transient DefaultMain gui;
	
	public AboutDialog(JFrame parent, String title) {
		
		super(parent, title, true);
	}
	
	public void init(Component parent, DefaultMain gui) {
		
		this.gui = gui;
		
		// Centers on the parent: a parent at (100, 100) sized 800x600 has its center at (500,
		// 400), so the 640x700 dialog goes to (180, 50).
		Point location = parent.getLocation();
		Dimension size = parent.getSize();
		
		double centerX = location.getX() + (size.getWidth() / 2);
		double centerY = location.getY() + (size.getHeight() / 2);
		
		GridBagLayout gBL = new GridBagLayout();
		GridBagConstraints gBC = new GridBagConstraints();
		
		setSize(640, 700);
		setLocation(((int) (centerX - (getSize().getWidth() / 2))), ((int) (centerY - (getSize().getHeight() / 2))));
		setLayout(gBL);
		
		// Enter works while focus is anywhere inside the dialog and goes through okButton.doClick,
		// so the keyboard runs the same actionPerformed as a mouse click.
		InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "yes");
		
		ActionMap actionMap = getRootPane().getActionMap();
		actionMap.put("yes", new AbstractAction() {

			
			private static final long serialVersionUID = 5397875020195261322L;

			@Override
			public void actionPerformed(ActionEvent e) {
				
				okButton.doClick();
			}
		});
		
		ImageIcon image = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/Update Manager-on blue.png");
		// The banner is scaled to a fixed 440x115 whatever the size of its source image.
		Image modifiedImage = image.getImage().getScaledInstance(440, 115, java.awt.Image.SCALE_SMOOTH);
		image = new ImageIcon(modifiedImage);
		JLabel iconLabel = new JLabel(image);
		
		iconLabel.setBackground(ColorConstants.DEFAULT_DELITE_COLOR);	
		
		Utils.setConstraints(iconLabel, gBC, gBL, GridBagConstraints.NORTHWEST, 0, 0, 0, 1, 1, 1.0, 1.0, new Insets(16, 24, 16, 0));
		
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		JPanel panelNorthPane = new JPanel();
		// The dialog and both panels share one GridBagLayout instance.
		panelNorthPane.setLayout(gBL);
		panelNorthPane.setBackground(ColorConstants.DEFAULT_DELITE_COLOR);
		
		panelNorthPane.add(iconLabel);
		
		contentPane.add(panelNorthPane, BorderLayout.NORTH);
		
		JPanel panelCenterPane = new JPanel();
		panelCenterPane.setLayout(gBL);
		
		String message = buildContent();
		
		JEditorPane textPane = new JEditorPane();
		textPane.setFont(Utils.DEFAULT_FONT);
		textPane.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
		textPane.setEditable(false);
		textPane.setPreferredSize(new Dimension(300, 700));
		textPane.addHyperlinkListener(createHyperLinkListener());
		textPane.setText(message);
		
		Utils.setConstraints(textPane, gBC, gBL, GridBagConstraints.NORTHWEST, 1, 0, 0, 1, 1, 1.0, 1.0, new Insets(10, 0, 0, 40));
		panelCenterPane.add(textPane);
		
		okButton = new JButton("OK");
		okButton.setFont(Utils.DEFAULT_FONT);
		// The dialog itself is the listener, so the click lands in actionPerformed below.
		okButton.addActionListener(this);
		okButton.setBorder((BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1)));
		okButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
		Utils.setConstraints(okButton, gBC, gBL, GridBagConstraints.EAST, 0, 0, 1, 1, 0, 0, 0.0, new Insets(6, 6, 6, 10));
		panelCenterPane.add(okButton);
		
		contentPane.add(panelCenterPane, BorderLayout.CENTER);
	}
	
	private String buildContent() {
		
		StringBuilder sb = new StringBuilder(300);
		
		sb.append("<html><body>");
		sb.append("<ul style=\"list-style-type:none\"><li>");
		
		// Launcher mode uses the launcher title key for the header; any other mode uses the
		// generic title key.
		sb.append(Utils.getParams().isLauncher() ? Utils.getResource("AboutDialog.launcherTitle") : Utils.getResource("AboutDialog.title")).append(' ');
		sb.append(Utils.getResource("AboutDialog.version")).append("</li>");
		sb.append("<li></li>");
		
		if (Utils.getParams().isLauncher()) {
			String sumClientTitle = "IBM webMethods Update Manager";
			Properties configProperties;
			try {
				// The path is the install directory joined directly with the constant, so any
				// separator has to come from one of the two.
				configProperties = Utils.loadProperties(new File(Utils.getParams().getInstallDir() + com.zallador.plm.sum.client.launcher.utils.Constants.CONFIG_PROPERTIES_FILE));
				// Prefers sumUpdate; otherwise it takes the text after the last underscore of sum,
				// so sum_11_7 yields 7. A value with no underscore is kept whole, because
				// lastIndexOf returns -1 and the substring then starts at 0.
				String version = (String) configProperties.getOrDefault("sumUpdate", "");
				if (version.isEmpty()) {
					version = (String) configProperties.getOrDefault("sum", "");
					version = version.substring(version.lastIndexOf('_') + 1);
				}
				// With neither property set, version stays empty and no build line is written. The
				// year-month shown comes from today's clock, not from the file.
				if (!version.isEmpty()) {
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM");
					String yearMonth = LocalDateTime.now().format(formatter);
					sb.append("<li>").append(sumClientTitle).append(" ").append(yearMonth).append(" ").append("(build ").append(version).append(")").append("</li>");
					sb.append("<li></li>");
				}
			} catch (IOException e) {
				
				// An unreadable config file only drops the build line; the rest of the page is
				// still built.
				e.printStackTrace();
			}
		}
		
		// Falls back from java.fullversion to java.runtime.version and then to java.version,
		// treating null and empty the same way.
		String jvmVersion = System.getProperty("java.fullversion");
		
		if( jvmVersion==null || jvmVersion.equals("") ){
			jvmVersion = System.getProperty("java.runtime.version");
		}
		if( jvmVersion==null || jvmVersion.equals("")){
			jvmVersion = System.getProperty("java.version");
		}
		sb.append("<li>").append(Utils.getResource("AboutDialog.jvmVersionLabel")).append(' ').append(jvmVersion).append("</li>");
		sb.append("<li></li>");
		sb.append("<li>").append(Utils.getResource("AboutDialog.jvmHomeLabel")).append(' ').append(System.getProperty("java.home")).append("</li>");
		sb.append("<li></li>");
		// The year comes from the system clock each time the page is built.
		sb.append("<li>").append(String.format("%s %d", Utils.getResource("AboutDialog.copyright1.1"), LocalDate.now().getYear())).append(".").append("</li>");
		sb.append("<li></li>");
		
		return sb.toString();
	}
	
	public HyperlinkListener createHyperLinkListener() {
		
		// Reacts only to ACTIVATED events, so hovering over a link does nothing. Any exception
		// while opening the link, including a link with no resolvable URL, shows an error dialog
		// through gui.
		return e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				try {
					LabelURLListener.displayURL(e.getURL().toExternalForm());
				}
				catch(Exception ex) {
					
					gui.showOKDialog(Utils.getResource("AboutDialog.browserException"), "error");
				}
			}
		};
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		// Only the OK button closes the dialog; events from any other source are ignored.
		if (e.getSource().equals(okButton)) {
			setVisible(false);
			dispose();
		}
	}

}
