/*
 * Validates the proxy choices made in the inherited proxy form before the wizard moves on to the
 * install directory panel. With the proxy box unticked it clears currentProxy and runs the
 * inherited plain connectivity check. Otherwise it checks host and port for whichever of the HTTP
 * or SOCKS options is both enabled and selected, then runs the matching connectivity check. Layout
 * comes from the parent setupUI, which is given the wizard GUI.
 */
package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.awt.event.ActionListener;
import java.util.Optional;

/**
 * This {@code ProxyPanel} class allows user to set connecting proxy configuration.
 * 
 */
public class ProxyPanel extends ProxyDefaultPanel implements ActionListener, Constants {

    private static final long serialVersionUID = -8810775646648117231L;

    @Override
    public void setupUI() {
        super.setupUI(manager.getGUI());
    }

    @Override
    public void execute() {
        // CT_DOES_NOTHING
    }

    @Override
    public boolean isOkToContinue() {
        if (!proxyCheckBox.isSelected()) {
            SUMLogger.logDebug(getSimpleClassName() + "No proxy will be used.");
            // Clearing currentProxy before the check means the connectivity test runs without any
            // proxy chosen earlier.
            currentProxy = null;
            return checkConnectivity();
        }
        // If the box is ticked but neither option is both enabled and selected, result stays true
        // and the panel passes without any check.
        boolean result = true;
        if (httpRadioButton.isEnabled() && httpRadioButton.isSelected()) {
            if ("".equals(httpHostField.getText())) {
                manager.getGUI().showOKDialog(getResource("ProxyPanel.proxyHostMissing"), "error");
                return false;
            }
            if ("".equals(httpPortField.getText())) {
                manager.getGUI().showOKDialog(getResource("ProxyPanel.proxyPortMissing"), "error");
                return false;
            }
            if (!checkPort(httpPortField.getText())) {
                return false;
            }
            result = checkHttpConectivity();
        } else if (socksRadioButton.isEnabled() && socksRadioButton.isSelected()) {
            if ("".equals(socksHostField.getText())) {
                manager.getGUI().showOKDialog(getResource("ProxyPanel.proxyHostMissing"), "error");
                return false;
            }
            if ("".equals(socksPortField.getText())) {
                manager.getGUI().showOKDialog(getResource("ProxyPanel.proxyPortMissing"), "error");
                return false;
            }
            if (!checkPort(socksPortField.getText())) {
                return false;
            }
            result = checkSocksConectivity();
        }
        return result;
    }

    /**
     * Text that is not a number falls back to -1 and fails the range test with the same dialog as
     * an out-of-range value. For example "8080" passes, while "abc" and "70000" fail; 0 is
     * accepted.
     */
    private boolean checkPort(String portString) {
        int port = -1;
        try {
            port = Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            // CT_DOES_NOTHING
        }
        if (port < 0 || port > 65535) {
            manager.getGUI().showOKDialog(getResource("ProxyPanel.proxyPortNotInRange"), "error");
            return false;
        }
        return true;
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
        // CT_DOES_NOTHING
    }

    @Override
    public Optional<String> getNextPanel() {
        return Optional.of(InstallDirPanel.class.getSimpleName());
    }

    @Override
    public Optional<String> getPreviousPanel() {
        return Optional.of(WelcomePanel.class.getSimpleName());
    }
}
