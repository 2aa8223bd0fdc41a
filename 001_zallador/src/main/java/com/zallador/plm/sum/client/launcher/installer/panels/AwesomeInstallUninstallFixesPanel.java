package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.Parameters;
import com.zallador.plm.sum.client.launcher.installer.Utils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The panel contains 3 buttons, each of which selects an action and moves on
 * to the next panel: AwesomeReadImagePathPanel when installing fixes from an
 * image, AwesomeProgressPanel otherwise. Also, a check box is present in this
 * panel. If this check box is selected, a script will be created.
 *
 * This panel is responsible for choosing the type of action the user wants to perform.
 * This panel does have a back button which will take the user back to AwesomeWelcomePanel.
 */
public class AwesomeInstallUninstallFixesPanel
    extends AwesomeAbstractPanel {

    /**
     * Generated serial version UID
     */
    private static final long serialVersionUID = -5374045509839165728L;

    /**
     * A check box, if selected, a script will be created
     */
    private JCheckBox scriptCheckBox;

    /**
     * If the user selects to create a script, then this is true, otherwise,
     * it's false
     */
    private boolean isCreateScriptSelected;

    /**
     * Saves all the gathered information in this panel
     */
    @Override
    public void saveAllStats() {
        // The script choice and connection state are stored in the shared parameters so the next
        // panels and init can read them.
        Utils.getParams().setCreateScript(scriptCheckBox.isSelected());
        Utils.getParams().setConnectionButtonSelected(connectionButton.isSelected(), true);
    }

    /**
     * Do all the initialization of this panel
     */
    @Override
    public void init() {
        Parameters params;

        // Store the parameters object in a local variable
        // to avoid method calls
        params = Utils.getParams();

        // The saved connection state is read here so the PAO button can be enabled to match it
        // when setupUI runs.
        isConnectionButtonSelected = params.isConnectionButtonSelected();
        connectionLabelText = isConnectionButtonSelected ? "Online" : "Offline";
        isCreateScriptSelected = params.isCreateScript();
    }

    /**
     * Setup UI and lay-out of this panel
     */
    @Override
    public void setupUI() {
        // Set the look and layout
        Utils.setConstraints(this, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 0, 1, 1, 1.0, 0.0,
                null);

        // The panel is rebuilt on every setupUI call, so old children are removed first.
        this.removeAll();

        // Add the top panel
        addAwesomePanel();
        connectionButton.setEnabled(true);

        // Create panel that have the following layout:
        // --- install Fixes from Empower button
        // --- install Fixes from image button
        // --- uninstall Fixes button
        // --- create script check box
        final JPanel radioPanel = new JPanel();
        radioPanel.setLayout(gBL);

        // Add the surrounding panel
        Utils.setConstraints(radioPanel, gBC, gBL, GridBagConstraints.WEST, 1, 0, -1, 1, 0,
            1.0, 1.0, null);

        // Use larger buttons on systems other than Windows
        if (!Utils.isWindows()) {
            buttonSize = new Dimension(250, 30);
        }

        addMainActionGroup(radioPanel);

        this.add(radioPanel);
    }

    /**
     * Builds the three action buttons and the script check box in rows 1 to 4 of the given panel.
     */
    private void addMainActionGroup(final JPanel radioPanel) {

        installFixesFromEmpowerButton = new JButton("Install fixes from PAO");
        installFixesFromEmpowerButton.setFont(Utils.DEFAULT_BOLD_MEDIUM_FONT);
        // The button is only enabled when the connection button is selected
        installFixesFromEmpowerButton.setEnabled(connectionButton.isSelected());
        installFixesFromEmpowerButton.addActionListener(e -> {
            // setChoice must record which button was pressed before jumpForward, because
            // getNextPanel reads that choice to pick the next panel.
            setChoice(e);
            jumpForward();
        });
        installFixesFromEmpowerButton.setPreferredSize(buttonSize);
        Utils.setConstraints(installFixesFromEmpowerButton, gBC, gBL, GridBagConstraints.CENTER, 2, 0,
            1, 1, 0, 0.0, 0.0, new Insets(0, 0, 5, 0));
        installFixesFromEmpowerButton.setBorder(BorderFactory.createLineBorder(DEFAULT_DELITE_COLOR, 1));
        radioPanel.add(installFixesFromEmpowerButton);

        installFixesFromImageButton = new JButton("Install Fixes from image");
        installFixesFromImageButton.setFont(Utils.DEFAULT_BOLD_MEDIUM_FONT);
        installFixesFromImageButton.addActionListener(e -> {
            setChoice(e);
            jumpForward();
        });
        installFixesFromImageButton.setPreferredSize(buttonSize);
        Utils.setConstraints(installFixesFromImageButton, gBC, gBL, GridBagConstraints.CENTER, 2,
            0, 2, 1,
            0, 0.0, 0.0,
            new Insets(5, 0, 5, 0));
        radioPanel.add(installFixesFromImageButton);
        installFixesFromImageButton.setBorder(BorderFactory.createLineBorder(DEFAULT_DELITE_COLOR, 1));

        uninstallFixesButton = new JButton("Uninstall Fixes");
        uninstallFixesButton.setFont(Utils.DEFAULT_BOLD_MEDIUM_FONT);
        uninstallFixesButton.addActionListener(e -> {
            setChoice(e);
            jumpForward();
        });
        uninstallFixesButton.setPreferredSize(buttonSize);
        Utils.setConstraints(uninstallFixesButton, gBC, gBL, GridBagConstraints.CENTER, 2, 0, 3, 1,
            0, 0.0, 0.0,
            new Insets(5, 0, 5, 0));
        uninstallFixesButton.setBorder(BorderFactory.createLineBorder(DEFAULT_DELITE_COLOR, 1));
        radioPanel.add(uninstallFixesButton);

        scriptCheckBox = new JCheckBox("Create script");
        scriptCheckBox.setFont(Utils.DEFAULT_BOLD_MEDIUM_FONT);
        scriptCheckBox.setSelected(isCreateScriptSelected);
        Utils.setConstraints(scriptCheckBox, gBC, gBL, GridBagConstraints.CENTER, 2, 0, 4, 1, 0,
            0.0,
            0.0, new Insets(20, 50, 5, 0));
        radioPanel.add(scriptCheckBox);
    }

    /**
     * This method returns true as this panel does have a back button
     */
    @Override
    public boolean hasBackButton() {
        return true;
    }

    /**
     * The actions for moving forward in this panel are directly added to the
     * buttons, and this panel does not have a next button, therefore we can
     * return false
     */
    @Override
    public boolean hasNextButton() {
        // Moving forward happens only through the three action buttons.
        return false;
    }

    /**
     * Perform cancel action of this panel
     */
    @Override
    public void cancel() {

    }

    /**
     * Perform immediate executable action of this panel
     */
    @Override
    public void execute() {
        // Not currently used
    }

    /**
     * Prior to moving off panel, double check any information here
     */
    @Override
    public boolean isOkToContinue() {
        // Save the gathered info from the panel
        saveAllStats();

        // When installing fixes from Empower, set the similar settings
        // as when an update is run.
        if (Utils.getParams().isInstallFixesFromEmpowerRadio()) {
            prepareForUpdate();
        }

        // No input here can be invalid, so moving on is always allowed.
        return true;
    }

    /**
     * This panel has a hamburger menu button.
     *
     * @return true for this panel
     */
    @Override
    public boolean hasHamburgerButton() {
        return true;
    }

    /**
     * Return which is the previous panel, which is always the Welcome panel.
     */
    @Override
    public Optional<String> getPreviousPanel() {
        return Optional.of("AwesomeWelcomePanel");
    }

    /**
     * Return which is the next panel: AwesomeReadImagePathPanel when installing
     * fixes from an image, AwesomeProgressPanel otherwise.
     */
    @Override
    public Optional<String> getNextPanel() {
        // If the user cannot continue with the current panel state,
        // fall back to the default next panel
        if (!isOkToContinue()) {
            return super.getNextPanel();
        }

        // Only the image install choice needs an image path first; the other two choices go
        // straight to progress.
        if (Utils.getParams().isInstallFixesFromImageRadio()) {
            return Optional.of("AwesomeReadImagePathPanel");
        } else {
            return Optional.of("AwesomeProgressPanel");
        }
    }

    /**
     * Return the path of this panel
     *
     * @return an array of 2 elements: the home title and this panel's title
     */
    @Override
    public String[] panelPath() {
        return new String[] { "Home", "Install and Uninstall Fixes" };
    }

}
