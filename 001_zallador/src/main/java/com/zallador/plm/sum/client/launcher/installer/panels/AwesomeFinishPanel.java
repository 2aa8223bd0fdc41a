package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.Utils;

import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Finish panel for writing an image
 */
public class AwesomeFinishPanel extends AwesomeAbstractPanel {

    private static final long serialVersionUID = 6854144570609848625L;

    /**
     * An image icon representing our message type
     */
    private ImageIcon successful = Utils.getIconImage(
            "com/zallador/plm/sum/client/launcher/installer/icon-success-16.png");

    /**
     * Do all the initialization of this panel
     */
    @Override
    public void init() {
    }

    /**
     * Setup UI and lay-out of this panel, which has the following layout:
     * <ul>
     * <li>A success icon and next to it a label saying that the image has
     * been written</li>
     * </ul>
     */
    @Override
    public void setupUI() {
        // Full weight in both directions lets this panel take all free space, which keeps the
        // message centred.
        Utils.setConstraints(this, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 0, 1, 1, 1.0,
                1.0, null);

        this.removeAll();

        // Create panel that have the following layout:
        // --- icon: a green tick
        // --- text: informing about the state of the operation
        final JPanel panel = new JPanel();
        panel.setLayout(gBL);

        // Add the icon
        final Image modifiedImage = successful.getImage().getScaledInstance(20, 20,
                java.awt.Image.SCALE_SMOOTH);
        successful = new ImageIcon(modifiedImage);
        final JLabel successIcon = new JLabel(successful);
        Utils.setConstraints(successIcon, gBC, gBL, GridBagConstraints.CENTER, 0, 0, 0, 1, 1, 0.0,
                0.0, null);
        panel.add(successIcon);

        // Add the message
        final JLabel successMessage = new JLabel(
                getResource("FinishPanelMessages.WriteImageSuccessful"));
        successMessage.setFont(defaultBoldFont);
        Utils.setConstraints(successMessage, gBC, gBL, GridBagConstraints.CENTER, 0, 1, 0, 1, 0,
                0.0, 0.0, new Insets(0, 10, 0, 0));
        panel.add(successMessage);

        this.add(panel);
    }

    /**
     * This panel has no back button
     */
    @Override
    public boolean hasBackButton() {
        return false;
    }

    /**
     * This panel has no next button
     */
    @Override
    public boolean hasNextButton() {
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
     * No checks need to be done here. Simply return true.
     */
    @Override
    public boolean isOkToContinue() {
        return true;
    }

    /**
     * Nothing to save in this panel
     */
    @Override
    public void saveAllStats() {
        // Do nothing
    }

    /**
     * Return the path of this panel
     *
     * @return an array of 2 elements: the home title and the panel title
     */
    @Override
    public String[] panelPath() {
        // This panel shows image writing success but uses the same path title as the install and
        // uninstall fixes panel.
        return new String[] { "Home", "Install and Uninstall Fixes" };
    }

    /**
     * This panel has no hamburger menu button.
     *
     * @return false for this panel
     */
    @Override
    public boolean hasHamburgerButton() {
        return false;
    }
}
