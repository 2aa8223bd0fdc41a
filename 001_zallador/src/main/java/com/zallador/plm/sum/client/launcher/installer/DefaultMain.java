/*
 * Base for the installer's entry classes. The static init sets up logging, a proxy-authentication
 * system property, UI defaults, fonts and the Synth look and feel, then parses the arguments into
 * the shared static LauncherArgs. Subclasses supply the dialogs, and every instance shares one
 * static JFrame. getLauncherArgs returns null until init has run.
 */
package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.LauncherArgs;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.awt.Color;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.LineBorder;
import javax.swing.plaf.synth.SynthLookAndFeel;

public abstract class DefaultMain {

	public static final JFrame mainFrame = new JFrame();

	public JButton cancelButton;
	public JButton prevButton;
	public JButton nextButton;
	public JButton finishButton;
	public JButton hamburgerButton;
	public JPopupMenu popupMenu;
	protected static LauncherArgs launcherArgs;

	public void redraw() {
		mainFrame.repaint();
	}

	public abstract void showOKDialog(String title, String message);

	public abstract int showYesNoDialog(String prompt);

	protected static void init(String[] args){

		try {
			SUMLogger.setupInitialLogger(args);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		SUMLogger.logInfo("Update Manager Installer Started.");
		SUMLogger.logDebug("Starting args: " + Arrays.toString((Object[]) args));
		// An empty disabled-schemes list lets HTTP Basic authentication be used when tunnelling
		// HTTPS through a proxy, which the JDK blocks by default.
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
		SUMLogger.logDebug("Set property: jdk.http.auth.tunneling.disabledSchemes=\"\"");
		UIManager.put("TabbedPane.borderHightlightColor", Utils.getDefaultColor());
		UIManager.put("JPopupMenu.border", new LineBorder(Color.WHITE));
        if (!Utils.IS_LOAD_ASIAN_LOCALE) {
            Constants.loadCustomFonts();
	    }
	    
		try {
		    String lafXmlFile = Utils.IS_LOAD_ASIAN_LOCALE ? "lafSansSerif.xml" : Constants.LAF_XML;
			SynthLookAndFeel laf = new SynthLookAndFeel();
			// The second argument is the class against which resources named inside the XML are
			// resolved. On a ParseException the catch below only logs a warning, the previous look
			// and feel stays, and start-up continues.
			laf.load(DefaultMain.class.getResourceAsStream(lafXmlFile), Main.class);
			UIManager.setLookAndFeel(laf);
			SynthLookAndFeel.setStyleFactory(new CustomStyleFactory(SynthLookAndFeel.getStyleFactory()));
			SUMLogger.logDebug("[Constants] Successfully set look and feel");
		} catch (UnsupportedLookAndFeelException | ParseException e) {
			SUMLogger.logWarning("[Constants] Cannot set look and feel.", e);
		}

		// Built last, so it is set even when the look and feel failed to load.
		launcherArgs=new LauncherArgs(args);
	}

	public LauncherArgs getLauncherArgs() {
		return launcherArgs;
	}

}
