/*
 * First wizard page: it shows a title and an advanced options button, and registers a hidden key
 * combination that opens a developer dialog. It has no Back button and always allows continuing.
 * getNextPanel decides the route forward: it first shows a warning when running as root in an
 * interactive run, then picks the install directory panel when the proxy panel is to be skipped
 * and the proxy panel otherwise.
 */
package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.Main;
import com.zallador.plm.sum.client.launcher.installer.MainImage;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.dialogs.DeveloperDialog;
import com.zallador.plm.sum.client.launcher.installer.dialogs.OptionsDialog;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;

import java.awt.Canvas;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * This {@code WelcomePanel} class allows user to go to next panel or to open dialogues which are going to show
 * options which you can change before beginning of installation process.
 * 
 */
public class WelcomePanel extends AbstractPanel {

    private static final long serialVersionUID = -337396368032883137L;

    private OptionsDialog optionsDialog;

    @Override
    public void init() {
        // CT_DOES_NOTHING
    }

    @Override
    public void setupUI() {
        Utils.setConstraints(this, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 0, 1, 0, 0, 0,
                null);
        // Binding on WHEN_IN_FOCUSED_WINDOW makes the keystroke fire whichever component in the
        // window has focus.
        InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        // Ctrl+Shift+Alt+F6 opens the developer dialog
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6,
                KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.ALT_DOWN_MASK), "VK_F6");
        ActionMap actionMap = getActionMap();
        // The developer dialog is built fresh on each key press, unlike the options dialog below,
        // which is reused.
        actionMap.put("VK_F6", new AbstractAction() {
            private static final long serialVersionUID = 8283249513734198632L;

            @Override
            public void actionPerformed(ActionEvent e) {
                DeveloperDialog dialog = new DeveloperDialog(MainImage.mainFrame, MainImage.mainFrame.getTitle());
                dialog.init(Main.mainFrame);
                dialog.setVisible(true);
            }
        });

        // removeAll clears the components but not the key binding above; each setupUI call puts
        // the same key again, which replaces the earlier entry rather than adding a second one.
        removeAll();
        
        JLabel title = new JLabel(getResource("WelcomePanel.title"));
        title.setForeground(ColorConstants.ALMOST_BLACK_COLOR);
        title.setFont(Utils.DEFAULT_FONT);
        Utils.setConstraints(title, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 0, 1, 0, 0, 0,
                new Insets(16, 6, 26, 6));
        add(title);
        Canvas emptySpace = new Canvas();
        Utils.setConstraints(emptySpace, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 1, 1, 0, 0,
                1, null);
        add(emptySpace);
        JSeparator optionsSeparator = new JSeparator();
        Utils.setConstraints(optionsSeparator, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 0, 2, 1,
                0, 1, 0, new Insets(95, 25, 30, 25));
        add(optionsSeparator);
        JTextArea optionsLabel = new JTextArea(getResource("WelcomePanel.advancedOptionsLabel"));
        optionsLabel.setFont(defaultFont);
        optionsLabel.setForeground(ColorConstants.ALMOST_BLACK_COLOR);
        optionsLabel.setWrapStyleWord(true);
        optionsLabel.setLineWrap(true);
        optionsLabel.setEditable(false);
        optionsLabel.setSize(640, 20);
        optionsLabel.setFocusable(false);
        Utils.setConstraints(optionsLabel, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 0, 3, 1,
                0, 2, 0, new Insets(6, 10, 6, 6));
        add(optionsLabel);
        JButton advancedOptions = new JButton(getResource("WelcomePanel.advancedOptions"));
        Utils.setButtonSize(advancedOptions);
        advancedOptions.setFont(Utils.DEFAULT_FONT);
        advancedOptions.addActionListener(e -> {
                // The options dialog is built on the first click only; later clicks show the same
                // instance again.
                if (optionsDialog == null) {
                        optionsDialog = new OptionsDialog(manager);
                        optionsDialog.init(Main.mainFrame);
                    }
                    optionsDialog.setVisible(true);
            });
        Utils.setConstraints(advancedOptions, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 4, 1,
                0, 1, 0, new Insets(10, 25, 30, 25));
        advancedOptions.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
        add(advancedOptions);
        focusPolicy.add(advancedOptions);
        focusPolicy.add(((Main) manager.getGUI()).getCurrentButtons());
    }

    @Override
    public void execute() {
        SUMLogger.logDebug(getSimpleClassName() + "The execute() method is doing nothing");
    }

    @Override
    public boolean isOkToContinue() {
        return true;
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public void cancel() {
        SUMLogger.logDebug(getSimpleClassName() + "The cancel() method is doing nothing");
    }
    
    @Override
    public Optional<String> getNextPanel() {
        // The root warning is informational only; navigation continues after it. A script run has
        // no one to close it, so it is shown only in interactive runs.
        if (Utils.isRoot() && !Utils.getParams().isReadScript()) {
            manager.getGUI().showOKDialog(getResource("WelcomePanel.rootWarning"), "warning");
        }
        if (!isOkToContinue()) {
            return super.getNextPanel();
        }
        // This must match InstallDirPanel.getPreviousPanel, which reads the same flag to route
        // Back to this panel.
        if (Utils.getParams().isProxyPanelSkipped()) {
            return Optional.of(InstallDirPanel.class.getSimpleName());
        }
        return Optional.of(ProxyPanel.class.getSimpleName());
    }
}
