/*
 * Abstract base for installer panels that draws a shared header row and handles the online/offline
 * toggle inside it. addAwesomePanel reads panelPath() into the static path, stores it as a
 * breadcrumb, lays out the crumb labels, and adds a filler, the toggle and a status label. The
 * nested handler confirms each toggle change with a yes/no dialog. It then updates the label,
 * calls the subclass's saveAllStats, reinitializes all panels through the manager and shows a
 * panel. setChoice and the two jump methods record the chosen action and move through the panel
 * sequence via the shared Utils.getParams() object.
 */
package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.Constants;
import com.zallador.plm.sum.client.launcher.installer.MainImage;
import com.zallador.plm.sum.client.launcher.installer.ToggleButton;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.dialogs.CommonDialog;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class AwesomeAbstractPanel extends AbstractPanel implements Constants {
	private static final long serialVersionUID = 6823487314867952336L;
	
	public static final Color DEFAULT_DELITE_COLOR = new Color(23,118,191);

	protected transient ButtonEventHandler eventHandler;
	
	/**
	 * Static, so every panel instance shares one array; each addAwesomePanel call replaces it with
	 * that panel's panelPath().
	 */
	protected static String[] path;	
	
	protected ToggleButton connectionButton;	
	
	/**
	 * Read only while addAwesomePanel builds the toggle, so it must be set before that call to
	 * affect the initial toggle state.
	 */
	protected boolean isConnectionButtonSelected;
	
	protected JLabel connectionLabel;
	
	/**
	 * A null or empty value makes the label show "Offline".
	 */
	protected String connectionLabelText;
	
	protected JButton createImageButton;
	
	protected JButton createInventoryButton;	
	
	protected JButton workWithFixesButton;	
	
	protected JButton viewFixesButton;	
	
	protected JButton installFixesFromImageButton;
	
	protected JButton installFixesFromEmpowerButton;
	
	protected JButton uninstallFixesButton;
	
	protected JButton viewFixesOnEmpower;
	
	protected JButton viewInstalledFixes;
		
	/**
	 * Filled in during field initialization: 200x30 on Windows, 250x30 on other systems.
	 */
	protected Dimension buttonSize = getButtonSize();
	
	/**
	 * When false, the crumb labels and the stored breadcrumb are skipped, but path.length still
	 * sets the filler, toggle and label columns.
	 */
	protected boolean hasPathBar=true;
	
	public abstract void saveAllStats();
	
	public abstract String[] panelPath();
	
	public abstract boolean hasHamburgerButton();
	
	protected void addAwesomePanel() {
		JPanel awesomePanel = new JPanel();
		awesomePanel.setLayout(gBL);
		
		Utils.setConstraints(awesomePanel, gBC, gBL, 18, 2, 0,
				0, 1, 0, 0, 0, new Insets(16, 24, 16, 0));
						
		// panelPath() must return a non-null array, because path.length is used below even when
		// hasPathBar is false.
		path=panelPath();
				
		if(this.hasPathBar) {
			// For example, {"Home", "Fixes"} is stored as "Home>Fixes".
			Utils.getParams().setBreadcrumb(String.join(">", path));
			
			for (int i=0;i<path.length;i++) {
				// A one-entry path adds no labels at all, though its breadcrumb is still stored.
				if(path.length>1) {
					JLabel step = new JLabel(" "+path[i]+" ");
					
					// Only the last, current entry is bold; earlier entries use the lighter font
					// with the same colors.
					if (i==path.length-1) {
						step.setFont(Utils.DEFAULT_BOLD_MEDIUM_FONT);
						step.setBackground(Color.WHITE);
						step.setForeground(new Color(1335967));
					} else {
						step.setFont(Utils.DEFAULT_DELITE_FONT);
						step.setBackground(Color.WHITE);
						step.setForeground(new Color(1335967));
					}				
					
					// Only the first crumb gets a 24-pixel left inset, matching the row's left
					// margin.
					Utils.setConstraints(step, gBC, gBL, 21, 0, -1, 0, 1, 1, 0, 0, new Insets(0, (i==0)?24:0, 0, 0));
					
					awesomePanel.add(step);
					
					// Separators go only between entries, so n entries fill 2n-1 cells, and the
					// filler can start at index 2n.
					if(i<path.length-1) {
						JLabel pathSeparator =  new JLabel(Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/images/icon-right.png"));
						Utils.setConstraints(pathSeparator, gBC, gBL, 21, 0, -1, 0, 1, 1, 0, 0, null);
						awesomePanel.add(pathSeparator);
					}
				}
			}
		}
		
		Canvas emptySpace = new Canvas();		
		// The filler sits after the breadcrumb cells and is the only cell with horizontal weight
		// 1, which pushes the toggle and label to the right edge. With three path entries, the
		// filler takes column 6, the toggle column 7 and the label column 8.
		Utils.setConstraints(emptySpace, gBC, gBL, 21, 0, 2*path.length, 0, 1, 1, 1, 0, new Insets(0, 0, 0, 0));
		awesomePanel.add(emptySpace);
		
		// A new handler is made on each call and is attached only to the toggle here.
		eventHandler = new ButtonEventHandler();
		
		connectionButton = new ToggleButton();
		
		connectionButton.addActionListener(eventHandler);
		connectionButton.setMinimumSize(new Dimension(60, 26));
		connectionButton.setPreferredSize(new Dimension(60, 26));
		
		connectionButton.setRised(true);
		connectionButton.setColored(true);	
		
		connectionButton.setSelected(this.isConnectionButtonSelected);
		
		Utils.setConstraints(connectionButton, gBC, gBL, 21, 2, 2*path.length+1, 0, 1, 1, 0,0, new Insets(6, 6, 6, 0));
		
		// The connection details panel still builds the toggle and label, so the mode methods and
		// the handler can use them, but it does not show them.
		if(!(this instanceof AwesomeConnectionDetailsPanel)) {
			awesomePanel.add(connectionButton);
		}
		
		connectionLabel = new JLabel();
		if (connectionLabelText != null && !connectionLabelText.isEmpty())
			connectionLabel.setText(this.connectionLabelText);
		else
			connectionLabel.setText("Offline");
		
		Color textColor = Color.BLACK;
		
		// The text picks the color: "Online" is almost black, "Offline" is grey, and any other
		// text stays black.
		if("Online".equals(connectionLabel.getText())) {
			textColor = ColorConstants.ALMOST_BLACK_COLOR;
		}
		
		if("Offline".equals(connectionLabel.getText())) {
			textColor = ColorConstants.DELITE_GREY40_COLOR;
		}
		
		connectionLabel.setForeground(textColor);
		connectionLabel.setFont(Utils.DEFAULT_BOLD_MEDIUM_FONT);
		connectionLabel.setPreferredSize(new Dimension(110, 26));
		connectionLabel.setMinimumSize(new Dimension(110, 26));		
		
		Utils.setConstraints(connectionLabel, gBC, gBL, 21, 2, 2*path.length+2, 0, 1, 1, 0,0, new Insets(6, 6, 6, 0));
		
		if(!(this instanceof AwesomeConnectionDetailsPanel)) {
			awesomePanel.add(connectionLabel);
		}
			
		add(awesomePanel);
	}		
	
	protected void goInOnlineMode(){		
		connectionLabel.setText("Online");
		connectionLabel.setForeground(ColorConstants.ALMOST_BLACK_COLOR);
		connectionButton.setSelected(true);
		Utils.getParams().setSuccessfulConnection(true);
		
		SUMLogger.logDebug("goInOnlineMode() ...");
	}
	
	/**
	 * Only clears the shared connection flag; the label and toggle keep their current state.
	 */
	protected void goInOfflineMode(){		
		Utils.getParams().setSuccessfulConnection(false);
		
		SUMLogger.logDebug("goInOfflineMode() ...");
	}
	
	/**
	 * Panels are reinitialized before the next panel is shown, so it is displayed with rebuilt
	 * state.
	 */
	public void jumpForward() {
		if (getNextPanel().isPresent()) {
			manager.reinitPanels();
			((MainImage) manager.getGUI()).showPanel(getNextPanel().get());
		}
	}
	
	public void jumpBackward() {
		if (getPreviousPanel().isPresent()) {
			manager.reinitPanels();
			((MainImage) manager.getGUI()).showPanel(getPreviousPanel().get());
		}
	}

	/**
	 * Returns null by default; panels that have an apply button return it instead.
	 */
	public JButton getApplyButton() {
		return null;
	}
	
	/**
	 * The source must be a JButton, or the cast throws. If it is one of the nine action buttons,
	 * exactly that flag becomes true and the others false. The backup-cleanup, revert and
	 * password-encrypt flags are always cleared.
	 */
	protected void setChoice(ActionEvent e) {
		JButton source = (JButton) e.getSource();
		
		Utils.getParams().setCreateInventoryRadio((source == createInventoryButton) ? true : false);
		Utils.getParams().setWorkWithFixesRadioSelected((source == workWithFixesButton) ? true : false);
		Utils.getParams().setCreateImageRadioSelected((source == createImageButton) ? true : false);
		Utils.getParams().setViewFixesRadio((source == viewFixesButton) ? true : false);
		Utils.getParams().setInstallFixesFromEmpowerRadio((source == installFixesFromEmpowerButton) ? true : false);
		Utils.getParams().setInstallFixesFromImageRadio((source == installFixesFromImageButton) ? true : false);
		Utils.getParams().setUninstallFixesRadio((source==uninstallFixesButton)?true:false);
		Utils.getParams().setViewFixesOnEmpowerRadio((source==viewFixesOnEmpower)?true:false);
		Utils.getParams().setViewFixesInstalledRadio((source==viewInstalledFixes)?true:false);
		Utils.getParams().setFixBackupCleanup(false);
		Utils.getParams().setFixRevert(false);
		Utils.getParams().setPasswordEncrypt(false);
	}
	
	private Dimension getButtonSize() {
		Dimension size = null;
		
		if (Utils.isWindows()) {
			size = new Dimension(200, 30);
		} else {
			size = new Dimension(250, 30);
		}
		
		return size;
	}
	
	/**
	 * Only action events are handled; no window callbacks are overridden.
	 */
	protected class ButtonEventHandler extends WindowAdapter implements ActionListener {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			
			if (source == connectionButton) {
				// The toggle state already reflects the click, so "selected" means the user asked
				// to go online.
				if (connectionButton.isSelected()) {
					CommonDialog dialog = new CommonDialog(MainImage.mainFrame, "IBM webMethods Update Manager",
							"Are you sure you want to go in online mode?",
							"yes_no");
					
					dialog.init(MainImage.mainFrame);
					
					// choice 2 confirms the switch
					if(dialog.getChoice() == 2) {
						// With an earlier successful connection it goes straight to the welcome
						// panel; otherwise it opens the connection details panel to connect first.
						if(Utils.getParams().hasSuccessfulConnection()){
							connectionLabel.setText("Online");
							
							connectionLabel.setForeground(ColorConstants.ALMOST_BLACK_COLOR);
							
							// Image creation is re-enabled only while the welcome panel is the
							// current one.
							if ("AwesomeWelcomePanel".equals(((MainImage)manager.getGUI()).getCurrentPanel())) {
								createImageButton.setEnabled(true);
							}
							
							// Stats are saved before reinitPanels, so the rebuilt panels can pick
							// up the saved state.
							saveAllStats();
							
							manager.reinitPanels();
							
							((MainImage)manager.getGUI()).showPanel("AwesomeWelcomePanel");
						} else {
							saveAllStats();
							manager.reinitPanels();
							((MainImage)manager.getGUI()).showPanel("AwesomeConnectionDetailsPanel");
						}
					} else {
						// Declining turns the toggle back off so it matches the unchanged mode.
						connectionButton.setSelected(false);	
						saveAllStats();
					}
				}
				else if (!connectionButton.isSelected()) {
					CommonDialog dialog = new CommonDialog(MainImage.mainFrame, "IBM webMethods Update Manager",
							"Are you sure you want to go in offline mode?",
							"yes_no");
					
					dialog.init(MainImage.mainFrame);
					
					// Going offline leaves the shared successful-connection flag as it is, so a
					// later switch back online goes straight to the welcome panel.
					if(dialog.getChoice() == 2) {
						if ("AwesomeWelcomePanel".equals(((MainImage)manager.getGUI()).getCurrentPanel())) {
							createImageButton.setEnabled(false);
						}
						connectionLabel.setText("Offline");
						connectionLabel.setForeground(ColorConstants.DELITE_GREY40_COLOR);
						
						saveAllStats();
						
						manager.reinitPanels();
						
						((MainImage)manager.getGUI()).showPanel("AwesomeWelcomePanel");
					}
					else {
						// Declining turns the toggle back on so it still shows online mode.
						connectionButton.setSelected(true);
						saveAllStats();
					}
				}
				else {
					saveAllStats();
					manager.reinitPanels();
					((MainImage)manager.getGUI()).showPanel("AwesomeWelcomePanel");
				}				
			}		
		}		
	}	
}
