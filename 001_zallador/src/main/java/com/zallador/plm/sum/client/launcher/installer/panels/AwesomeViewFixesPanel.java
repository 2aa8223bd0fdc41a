/*
 * Shows a screen with two buttons for viewing fixes and moves on from it to the progress panel.
 * init reads the stored connection flag from the shared Parameters. setupUI rebuilds the layout
 * and enables the first button only while the connection toggle is selected. Each button click
 * passes its event to setChoice and then calls jumpForward, and moving on writes the connection
 * toggle back to Parameters.
 */
package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.Parameters;
import com.zallador.plm.sum.client.launcher.installer.Utils;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public class AwesomeViewFixesPanel extends AwesomeAbstractPanel{

	private static final long serialVersionUID = -7357905273226681335L;

	@Override
	public void saveAllStats() {
		Parameters params = Utils.getParams();
		// Copies the current state of the connection toggle back into the shared Parameters.
		params.setConnectionButtonSelected(connectionButton.isSelected(), true);
	}

	@Override
	public boolean hasHamburgerButton() {
		return true;
	}

	@Override
	public String[] panelPath() {
		return new String[] {"Home", "View fixes"};
	}

	@Override
	public void init() {
		Parameters params = Utils.getParams();
		isConnectionButtonSelected = params.isConnectionButtonSelected();
		// The label follows the stored flag: true gives "Online", false gives "Offline".
		connectionLabelText = (isConnectionButtonSelected ? "Online": "Offline" );
	}

	@Override
	public void setupUI() {
		Utils.setConstraints(this, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 1, 1, 1, 0, null);
		// removeAll before re-adding means a repeated setupUI call rebuilds the panel instead of
		// stacking duplicate components.
		removeAll();
		addAwesomePanel();
		connectionButton.setEnabled(true);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(gBL);
		Utils.setConstraints(buttonPanel, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0, -1, 1, 0, 1.0, 1.0, null);

		viewFixesOnEmpower = new JButton("View fixes on Empower");
		viewFixesOnEmpower.setFont(Utils.DEFAULT_BOLD_MEDIUM_FONT);
		// This button's enabled state comes from the connection toggle as it stands while the UI
		// is being built.
		viewFixesOnEmpower.setEnabled(connectionButton.isSelected());
		// hasNextButton is false, so the buttons are the way forward: a click passes its event to
		// setChoice and then runs jumpForward.
		viewFixesOnEmpower.addActionListener((ActionEvent e) -> {setChoice(e); jumpForward();});
		viewFixesOnEmpower.setPreferredSize(this.buttonSize);
		Utils.setConstraints(viewFixesOnEmpower, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 0, 1, 1, 0, 0, 0, new Insets(0, 0, 5, 0));
		viewFixesOnEmpower.setBorder(BorderFactory.createLineBorder(DEFAULT_DELITE_COLOR, 1));
		buttonPanel.add(viewFixesOnEmpower);

		viewInstalledFixes = new JButton("View installed fixes");
		viewInstalledFixes.setFont(Utils.DEFAULT_BOLD_MEDIUM_FONT);
		viewInstalledFixes.addActionListener((ActionEvent e) -> {setChoice(e); jumpForward();});
		viewInstalledFixes.setPreferredSize(this.buttonSize);
		Utils.setConstraints(viewInstalledFixes, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 0, 2, 1, 0, 0, 0, new Insets(5, 0, 0, 0));
		viewInstalledFixes.setBorder(BorderFactory.createLineBorder(DEFAULT_DELITE_COLOR, 1));
		buttonPanel.add(viewInstalledFixes);
		add(buttonPanel);
	}

	@Override
	public boolean hasBackButton() {
		return true;
	}

	@Override
	public boolean hasNextButton() {
		return false;
	}

	@Override
	public void cancel() {
		//not used
	}

	@Override
	public void execute() {		
		//not used
	}

	@Override
	public boolean isOkToContinue() {
		// Saving happens here, so every move forward stores the toggle; the method itself always
		// returns true.
		saveAllStats();
		return true;
	}

	@Override
	public Optional<String> getNextPanel() {
		// isOkToContinue always returns true, so the super branch is never taken and the result is
		// "AwesomeProgressPanel" for either button.
		if (!isOkToContinue())
			return super.getNextPanel();
		else
			return Optional.of("AwesomeProgressPanel");
	}

	@Override
	public Optional<String> getPreviousPanel() {
		return Optional.of("AwesomeWelcomePanel");
	}
}
