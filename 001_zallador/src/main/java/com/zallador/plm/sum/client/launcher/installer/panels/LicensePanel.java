/*
 * Shows the license text, a link and an accept checkbox, and keeps the wizard's Next button
 * enabled only while the box is ticked. init loads any earlier acceptance from Parameters, and
 * setupUI builds the view and matches the Next button to that state. The checkbox listener updates
 * both the button and the isAccepted field, and isOkToContinue records acceptance in Parameters
 * once it is set.
 */
package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.LabelURLKeyListener;
import com.zallador.plm.sum.client.launcher.installer.LabelURLMouseListener;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This {@code LicensePanel} class allows user to read/agree the license associated to installable product.
 * 
 */
public class LicensePanel extends AbstractPanel {

    private static final long serialVersionUID = -585195925090433381L;
    /**
     * Local acceptance state. isOkToContinue copies it into Parameters only as true, so unticking
     * later leaves Parameters at true, while this field alone still blocks continuing.
     */
    private boolean isAccepted = false;

    @Override
    public void init() {
        isAccepted = Utils.getParams().isAccepted();
    }

    @Override
    public void setupUI() {
        Utils.setConstraints(this, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, -1, 1, 1, 1,
                0, null);
        // Clearing first lets a repeated call rebuild the view instead of stacking a duplicate set
        // of components.
        removeAll();
        /** Put the license text into a field which has scrollbar */
        JTextArea licenseText = new JTextArea();
        licenseText.setWrapStyleWord(true);
        licenseText.setLineWrap(true);
        licenseText.setEditable(false);
        licenseText.setFocusable(true);
        licenseText.setFont(defaultFont);
        licenseText.setText(getLicenseArgeeText());
        JScrollPane scrollPane = new JScrollPane(licenseText);
        licenseText.setRequestFocusEnabled(true);
        // Moving the caret to the start makes the scroll pane open at the top of the text.
        licenseText.setCaretPosition(0);
        scrollPane.setRequestFocusEnabled(true);
        Utils.setConstraints(scrollPane, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.BOTH, -1, -1, 1, 1,
                1, 1, new Insets(6, 6, 6, 1));
        scrollPane.getVerticalScrollBar().setBorder(BorderFactory
                .createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
        add(scrollPane);
        JLabel hyperLink = new JLabel(getResource("LicensePanel.hyperLink"));
        hyperLink.setFont(defaultFont);
        Utils.setConstraints(hyperLink, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, -1, 1, 1,
                1, 0, 0, null);
        // If the configured link text is not a valid URL, url stays null and both listeners
        // receive null.
        URL url = null;
        try {
            url = new URL(getResource("LicensePanel.url"));
        } catch (MalformedURLException e) {
            // CT_DOES_NOTHING
        }
        LabelURLMouseListener luml = new LabelURLMouseListener(this, url);
        LabelURLKeyListener lukl = new LabelURLKeyListener(this, url);
        hyperLink.addMouseListener(luml);
        hyperLink.addKeyListener(lukl);
        add(hyperLink);
        JCheckBox acceptCheckBox = new JCheckBox(getResource("LicensePanel.acceptCheckBoxText"));
        acceptCheckBox.setSelected(isAccepted);
        acceptCheckBox.setFont(defaultFont);
        acceptCheckBox.setFocusable(true);
        // The Next button is set from the restored choice when the view is built, so a user who
        // comes back after accepting does not have to tick the box again.
        manager.getGUI().nextButton.setEnabled(acceptCheckBox.isSelected());
        acceptCheckBox.addActionListener(e -> {
                boolean state = acceptCheckBox.isSelected();
                manager.getGUI().nextButton.setEnabled(state);
                acceptCheckBox.setSelected(state);
                isAccepted = state;
            });
        Utils.setConstraints(acceptCheckBox, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 2,
                1, 1, 0, 0, null);
        add(acceptCheckBox);
    }

    @Override
    public void execute() {
        SUMLogger.logDebug(getSimpleClassName() + "The cancel() method is doing nothing");
    }

    @Override
    public boolean isOkToContinue() {
        // A refusal shows no dialog; the disabled Next button is the only sign given.
        if (isAccepted) {
            SUMLogger.logDebug(getSimpleClassName() + "The license was accepted by the user.");
            Utils.getParams().setIsAccepted(true);
            return true;
        }
        return false;
    }

    /**
     * Builds the shown text from a fixed consent line followed by the bundled license resource,
     * read one byte at a time. Each byte becomes one char, so byte 65 becomes 'A'. On a read error
     * the problem is logged and the text read so far is still returned.
     */
    private String getLicenseArgeeText() {
        StringBuilder license = new StringBuilder(1024);
        license.append("\n\nYou must consent to this license to continue the install.\n\n");
        InputStream in = this.getClass().getClassLoader()
                .getResourceAsStream("com/zallador/plm/sum/client/launcher/installer/license");
        int read = -1;
        try {
            while ((read = in.read()) != -1) {
                license.append((char) read);
            }
        } catch (IOException e) {
            SUMLogger.logError(getSimpleClassName() + "Error, while reading the license file.", e);
        }
        return license.toString();
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public void cancel() {
        SUMLogger.logDebug(getSimpleClassName() + "The cancel() method is doing nothing");
    }

}
