package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.installer.panels.AbstractPanel;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the panels of one installer window and hands them out by name. The update manager GUI
 * ({@link MainImage}) gets the launcher panels, the bootstrapper wizard ({@link Main}) the
 * bootstrapper panels, both as named in {@link Constants}. All panels are laid out with the
 * window's GridBagLayout and share its constraints.
 */
public class PanelManager implements Constants {

	/**
	 * The LinkedHashMap keeps this order, so reinitPanels visits the panels in it.
	 */
	private static final String[] LAUNCHER_PANELS = {
			LAUNCHER_WELCOME_PANEL_FULL_NAME, LAUNCHER_CONNECTION_DETAILS_PANEL_FULL_NAME,
			LAUNCHER_CREATE_IMAGE_PANEL_FULL_NAME, LAUNCHER_INSTALL_UNINSTALL_FIXES_PANEL_FULL_NAME,
			LAUNCHER_LAUNCHER_PROGRESS_PANEL_FULL_NAME, LAUNCHER_READ_IMAGE_PANEL_FULL_NAME,
			LAUNCHER_VIEW_FIXES_PANEL_FULL_NAME, LAUNCHER_FINISH_PANEL_FULL_NAME };

	/**
	 * ProxyDefaultPanel is only the abstract base of ProxyPanel, so it is not built.
	 */
	private static final String[] BOOTSTRAPPER_PANELS = {
			BOOTSTRAPPER_WELCOME_PANEL_FULL_NAME, BOOTSTRAPPER_PROXY_PANEL_FULL_NAME,
			BOOTSTRAPPER_INSTALLDIR_PANEL_FULL_NAME, BOOTSTRAPPER_PROGRESS_PANEL_FULL_NAME,
			BOOTSTRAPPER_FINISH_PANEL_FULL_NAME };

	private final DefaultMain gui;
	private final GridBagLayout layout;
	private final GridBagConstraints constraints;
	/** Panels by simple class name, e.g. "AwesomeWelcomePanel". */
	private final Map<String, AbstractPanel> panels = new LinkedHashMap<>();

	public PanelManager(DefaultMain gui, GridBagLayout layout, GridBagConstraints constraints) {
		this.gui = gui;
		this.layout = layout;
		this.constraints = constraints;
		// Any window that is not a MainImage gets the bootstrapper panels.
		for (String className : gui instanceof MainImage ? LAUNCHER_PANELS : BOOTSTRAPPER_PANELS) {
			try {
				// Each panel needs a no-argument constructor. A class that cannot be built is
				// logged and skipped, and nextPanel then returns null for its name.
				AbstractPanel panel = (AbstractPanel) Class.forName(className).getDeclaredConstructor().newInstance();
				panel.setLayout(layout);
				// Keyed by simple name, so of two panels with the same simple name the later one
				// replaces the earlier.
				panels.put(panel.getClass().getSimpleName(), panel);
			} catch (ReflectiveOperationException e) {
				SUMLogger.logError("[PanelManager] Cannot create panel " + className, e);
			}
		}
		// Every panel reads the parameters once before it is first shown.
		reinitPanels();
	}

	/**
	 * Builds the user interface of the named panel from the current parameters and returns it.
	 *
	 * @param panelName the simple class name of the panel
	 * @return the panel, or null when there is no panel of that name
	 */
	public AbstractPanel nextPanel(String panelName) {
		AbstractPanel panel = panels.get(panelName);
		if (panel == null) {
			SUMLogger.logError("[PanelManager] Unknown panel: " + panelName);
			return null;
		}
		SUMLogger.logDebug("[PanelManager] Showing panel " + panelName);
		// init runs again before setupUI, so the panel reflects parameters changed since it was
		// built.
		panel.init(this);
		panel.setupUI();
		return panel;
	}

	/**
	 * Lets every panel read the parameters again, e.g. after a script was loaded or a setting was
	 * changed on another panel.
	 */
	public void reinitPanels() {
		for (AbstractPanel panel : panels.values()) {
			panel.init(this);
		}
	}

	public DefaultMain getGUI() {
		return gui;
	}

	public GridBagLayout getLayout() {
		return layout;
	}

	public GridBagConstraints getConstraints() {
		return constraints;
	}
}
