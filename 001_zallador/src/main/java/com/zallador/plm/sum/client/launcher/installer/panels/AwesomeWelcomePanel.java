/*
 * Home screen that offers four actions as buttons and picks the next panel from flags in the
 * shared Parameters. init loads the stored connection toggle. setupUI rebuilds the content,
 * registers a hidden key binding that opens a developer dialog, and adds the buttons; each button
 * passes its click to setChoice and then calls jumpForward. When the next panel is requested, a
 * root warning may be shown, the toggle is saved, and the first action flag that is set picks the
 * target panel.
 */
package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.MainImage;
import com.zallador.plm.sum.client.launcher.installer.Parameters;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.dialogs.DeveloperDialog;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class AwesomeWelcomePanel extends AwesomeAbstractPanel {

	private static final long serialVersionUID = -5762697874167865104L;

	/**
	 * Flips on each getNextPanel call and starts false, so the first call after construction turns
	 * it true.
	 */
	private boolean checkIfRoot = false;

	@Override
	public void init() {
		Parameters params = Utils.getParams();
		isConnectionButtonSelected = params.isConnectionButtonSelected();		
		connectionLabelText = (isConnectionButtonSelected ? "Online": "Offline" );
	}

	@Override
	public void setupUI() {
		Utils.setConstraints(this, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 1, 1, 1, 0, null);

		// WHEN_IN_FOCUSED_WINDOW lets the shortcut fire whenever the window has focus, not only
		// when this panel does.
		InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Binds Ctrl+Alt+Shift+F6; "VK_F6" is only the key linking this entry to the action below,
		// and a later setupUI replaces the entry rather than adding a second one.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "VK_F6");

		ActionMap actionMap = getActionMap();
		actionMap.put("VK_F6", new AbstractAction() {
			private static final long serialVersionUID = 4921465724521248723L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is owned by the main frame and takes its title from it.
				DeveloperDialog dialog = new DeveloperDialog(MainImage.mainFrame, MainImage.mainFrame.getTitle());
				dialog.init(MainImage.mainFrame);
				dialog.setVisible(true);
			}
		});

		removeAll();
		addAwesomePanel();
		connectionButton.setEnabled(true);

		JPanel radioPanel = new JPanel();
		radioPanel.setLayout(gBL);
		Utils.setConstraints(radioPanel, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0, -1, 1, 0, 1.0, 1.0, null);

		addSelectInitialActionGroup(radioPanel);
		this.add(radioPanel);
	}

	private void addSelectInitialActionGroup(JPanel radioPanel) { 
		workWithFixesButton = new JButton(getResource("AwesomeWelcomePanel.workWithFixesRadioText"));
		workWithFixesButton.setEnabled(true);
		workWithFixesButton.setFont(Utils.DEFAULT_BOLD_MEDIUM_FONT);		
		workWithFixesButton.addActionListener((ActionEvent e) -> {setChoice(e); jumpForward();});
		workWithFixesButton.setPreferredSize(this.buttonSize);
		workWithFixesButton.setBorder(BorderFactory.createLineBorder(DEFAULT_DELITE_COLOR, 1));
		// The negative top inset pulls the first button 40 pixels upward; the later buttons take
		// rows 3, 4 and 5 below it.
		Utils.setConstraints(workWithFixesButton, gBC, gBL, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 0, 2, 1, 0, 0, 0, new Insets(-40, 0,  0, 0));		
		radioPanel.add(workWithFixesButton);

		viewFixesButton = new JButton("View Fixes");
		viewFixesButton.setEnabled(true);
		viewFixesButton.setFont(Utils.DEFAULT_BOLD_MEDIUM_FONT);
		viewFixesButton.addActionListener((ActionEvent e) -> {setChoice(e); jumpForward();});
		viewFixesButton.setBorder(BorderFactory.createLineBorder(DEFAULT_DELITE_COLOR, 1));
		viewFixesButton.setPreferredSize(this.buttonSize);
		Utils.setConstraints(viewFixesButton, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 3, 1, 0, 0, 0, new Insets(0, 0, 5, 0));		
		radioPanel.add(viewFixesButton);

		createImageButton = new JButton(getResource("AwesomeWelcomePanel.createImageRadioText"));
		// Image creation is offered only when the connection toggle was selected at init time; the
		// other three buttons are always enabled.
		createImageButton.setEnabled(isConnectionButtonSelected);
		createImageButton.setFont(Utils.DEFAULT_BOLD_MEDIUM_FONT);		
		createImageButton.addActionListener((ActionEvent e) -> {setChoice(e); jumpForward();});		
		createImageButton.setBorder(BorderFactory.createLineBorder(DEFAULT_DELITE_COLOR, 1));		
		createImageButton.setPreferredSize(this.buttonSize);
		Utils.setConstraints(createImageButton, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 4, 1, 0, 0, 0, new Insets(5, 0, 5, 0));		
		radioPanel.add(createImageButton);

		createInventoryButton = new JButton(getResource("AwesomeWelcomePanel.createInventoryRadioText"));
		createInventoryButton.setEnabled(true);
		createInventoryButton.setFont(Utils.DEFAULT_BOLD_MEDIUM_FONT);		
		createInventoryButton.addActionListener((ActionEvent e) -> {setChoice(e); jumpForward();});		
		createInventoryButton.setBorder(BorderFactory.createLineBorder(DEFAULT_DELITE_COLOR, 1));		
		createInventoryButton.setPreferredSize(this.buttonSize);
		Utils.setConstraints(createInventoryButton, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 5, 1, 0, 0, 0, new Insets(5, 0, 0, 0));		
		radioPanel.add(createInventoryButton);
	}

	@Override
	public boolean hasBackButton() {
		return false;
	}

	@Override
	public boolean hasNextButton() {
		return false;
	}

	@Override
	public void cancel() {
		SUMLogger.logDebug(getSimpleClassName() + "The cancel() method is doing nothing");	
	}

	@Override
	public void execute() {
		SUMLogger.logDebug(getSimpleClassName() + "The execute() method is doing nothing");		
	}

	@Override
	public boolean isOkToContinue() {
		// Every route out of this panel stores the connection toggle first; the result is always
		// true.
		saveAllStats();
		return true;
	}

	@Override
	public void saveAllStats() {
		Parameters params = Utils.getParams();
		params.setConnectionButtonSelected(connectionButton.isSelected(), true);
	}

	@Override
	public boolean hasHamburgerButton() {
		return true;
	}

	private void displayRootWarning() {
		// Traced from a new panel: calls 1, 3, 5 set the flag true and can show the dialog, calls
		// 2 and 4 set it false and skip it; the dialog also needs Utils.isRoot() to be true.
		checkIfRoot = !checkIfRoot;//we display the warning only every 2nd time
		if(Utils.isRoot() && checkIfRoot) {
			manager.getGUI().showOKDialog(getResource("AwesomeWelcomePanel.rootWarning"), "warning");
		}
	}

	@Override
	public Optional<String> getNextPanel() {
		// The warning runs before any routing, so it can appear even when no action flag is set
		// and the result is empty.
		displayRootWarning();		
		// Flags are checked in this order and the first true one wins: if both work-with-fixes and
		// view-fixes are set, the result is "AwesomeInstallUninstallFixesPanel". Inventory
		// creation goes straight to "AwesomeProgressPanel", and with no flag set an empty Optional
		// is returned. The super branch is not reached, because isOkToContinue always returns
		// true.
		if(!isOkToContinue())
			return super.getNextPanel();
		else if (Utils.getParams().isWorkWithFixesRadioSelected())
			return Optional.of("AwesomeInstallUninstallFixesPanel");
		else if (Utils.getParams().isViewFixesRadio())
			return Optional.of("AwesomeViewFixesPanel");
		else if (Utils.getParams().isCreateImageRadioSelected())
			return  Optional.of("AwesomeCreateImagePathPanel");
		else if (Utils.getParams().isCreateInventoryRadioSelected())
			return  Optional.of("AwesomeProgressPanel");
		else 
			return Optional.empty();
	}

	@Override
	public String[] panelPath() {
		// A single-entry path; the view-fixes panel returns this entry followed by its own.
		return new String[] {"Home"};
	}
}
