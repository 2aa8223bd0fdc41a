/*
 * Collects and validates the installation directory and Start Menu group name for the installer
 * wizard. init reads starting values from the shared Parameters, and setupUI builds the form and
 * fills in platform defaults for blank values. isOkToContinue checks the typed directory and
 * writes both values back into Parameters, but only when every check passes. The browse button
 * goes through actionPerformed to a directory chooser that switches the look and feel while it is
 * open. In create-image mode validation is skipped and execute jumps straight to the progress
 * panel; otherwise Next leads to the progress panel and Back to either the proxy or the welcome
 * panel.
 */
package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.FileNameChecker;
import com.zallador.plm.sum.client.launcher.installer.Main;
import com.zallador.plm.sum.client.launcher.installer.Parameters;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;
import com.zallador.plm.sum.client.launcher.utils.OSDeterminer;

import java.awt.Canvas;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * This {@code InstallDirPanel} class allows user to select the installation directory
 * and the Start Menu group name.
 * 
 */
public class InstallDirPanel extends AbstractPanel implements ActionListener {

    private static final long serialVersionUID = -1963273076796478685L;

    /**
     * Both fields are created only in setupUI, so isOkToContinue and actionPerformed rely on
     * setupUI having run first.
     */
    private JTextField installDirField;
    private JTextField startMenuGroupNameField;

    /**
     * Working copy of the directory: it is loaded in init, replaced by a platform default in
     * setupUI when blank, and overwritten with the field text only after isOkToContinue accepts
     * it.
     */
    private String installDir;
    /**
     * Kept as a field so actionPerformed can compare the event source against it.
     */
    private JButton browseButton;
    private String startMenuGroupName;

    @Override
    public void init() {
        Parameters guiParams = Utils.getParams();
        // A script run starts from the directory given for the install, while an interactive run
        // starts from the remembered initial name. isOkToContinue stores the accepted value in
        // both, so after one successful pass they agree.
        if(guiParams.isReadScript()){
            installDir = guiParams.getInstallDir();
        }else{
            installDir = guiParams.getInitialInstallDirName();
        }
        startMenuGroupName = guiParams.getStartMenuGroupName();
    }

    @Override
    public void setupUI() {
        Utils.setConstraints(this, gBC, gBL, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, 0, 0, 1, 1, 1, 0, null);
        // Clearing first means a repeated setupUI call rebuilds the form instead of adding a
        // second copy of each component.
        removeAll();
        JLabel installDirLabel = new JLabel(getResource("InstallDirPanel.installDirLabel"));
        installDirLabel.setFont(Utils.DEFAULT_BOLD_FONT);
        Utils.setConstraints(installDirLabel, gBC, gBL, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 1,
                1, 1, 0, 0, new Insets(6, 40, 6, 6));
        add(installDirLabel);
        installDirField = new JTextField(30);
        installDirField.setFont(defaultFont);
        installDirField.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
        // Only an exact empty string triggers a default, and the OS check picks the drive-letter
        // path on Windows and the Unix-style path elsewhere.
        if ("".equals(installDir)) {
            if (new OSDeterminer().isAnyWindows()) {
                installDir = "C:\\SAGUpdateManager";
            } else {
                installDir = "/opt/SAGUpdateManager";
            }
        }
        installDirField.setText(installDir);
        Utils.setConstraints(installDirField, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                0, 1, 1, 1, 1, 0.5, new Insets(6, 40, 6, 6));
        add(installDirField);

        browseButton = new JButton(getResource("InstallDirPanel.browseButton"));
        browseButton.setFont(defaultFont);
        Utils.setButtonSize(browseButton);
        browseButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
        browseButton.addActionListener(this);
        Utils.setConstraints(browseButton, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.NONE, -1, 1,
                1, 1, 0, 0, new Insets(6, 6, 6, 6));
        add(browseButton);
        // An empty canvas in the border color serves as a spacer between the directory row and the
        // Start Menu section.
        Canvas emptySpace = new Canvas();
        Utils.setConstraints(emptySpace, gBC, gBL, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, 0, 2, 1, 1,
                0, 0.5, new Insets(6, 6, 6, 6));
        emptySpace.setBackground(ColorConstants.DEFAULT_DELITE_COLOR);
        add(emptySpace);
        
        // A read-only, non-focusable JTextArea with word wrap serves as a multi-line label whose
        // text flows within the panel width.
        JTextArea startMenuGroupNameDefinitionLabel = new JTextArea(
                "If you have a previous installation and do not want to overwrite shortcuts from that installation, " +
                        "enter a unique Start Menu group name.");
        startMenuGroupNameDefinitionLabel.setFont(defaultFont);
        startMenuGroupNameDefinitionLabel.setForeground(ColorConstants.ALMOST_BLACK_COLOR);
        startMenuGroupNameDefinitionLabel.setWrapStyleWord(true);
        startMenuGroupNameDefinitionLabel.setLineWrap(true);
        startMenuGroupNameDefinitionLabel.setEditable(false);
        startMenuGroupNameDefinitionLabel.setSize(640, 20);
        startMenuGroupNameDefinitionLabel.setFocusable(false);
        Utils.setConstraints(startMenuGroupNameDefinitionLabel, gBC, gBL, GridBagConstraints.CENTER, 
                GridBagConstraints.HORIZONTAL, 0, 3, 1, 0, 0, 0, new Insets(6, 20, 6, 6));
        add(startMenuGroupNameDefinitionLabel);
        
        JLabel startMenuGroupNameLabel = new JLabel(getResource("InstallDirPanel.startMenuGroupName"));
        startMenuGroupNameLabel.setFont(Utils.DEFAULT_BOLD_FONT);
        Utils.setConstraints(startMenuGroupNameLabel, gBC, gBL, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                0, 4, 1, 1, 0, 0, new Insets(6, 40, 6, 6));
        add(startMenuGroupNameLabel);
        
        startMenuGroupNameField = new JTextField(30);
        startMenuGroupNameField.setFont(defaultFont);
        startMenuGroupNameField.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
        // The group name applies only on Windows, where a blank value gets a default. Elsewhere
        // the field is disabled but still shows the value from init, and isOkToContinue still
        // copies that value into Parameters.
        if (new OSDeterminer().isAnyWindows()) {
            if ("".equals(startMenuGroupName)) {
                startMenuGroupName = "Software AG"; 
            }
        } else {
            startMenuGroupNameField.setEnabled(false);
        }
        startMenuGroupNameField.setText(startMenuGroupName);
        Utils.setConstraints(startMenuGroupNameField, gBC, gBL, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, 0, 4, 1, 1, 0, 0.5, new Insets(6, 40, 200, 6));
        add(startMenuGroupNameField);
    }

    @Override
    public void execute() {
        // In create-image mode no directory is needed, so the wizard moves straight to the
        // progress panel; isOkToContinue also passes without checks in this mode.
        if (Utils.getParams().isCreateImageRadioSelected()) {
            ((Main) manager.getGUI()).showPanel(ProgressPanel.class.getSimpleName());
        }
    }

    @Override
    public boolean isOkToContinue() {
        if (Utils.getParams().isCreateImageRadioSelected()) {
            SUMLogger.logDebug(getSimpleClassName() + "An image will be created.");
            return true;
        }
        String installDirString = installDirField.getText();
        // The checker runs before the emptiness test, but its result is used only when the text is
        // non-empty. Any result other than the exact string "OK" is shown to the user as the error
        // message.
        String resultFromFileNameChecker = FileNameChecker.check(installDirString);
        if ("".equals(installDirString)) {
            manager.getGUI().showOKDialog(getResource("InstallDirPanel.installDirMissing"), "error");
            return false;
        }
        if (!"OK".equals(resultFromFileNameChecker)) {
            manager.getGUI().showOKDialog(resultFromFileNameChecker, "error");
            return false;
        }
        File installDirectory = new File(installDirField.getText());
        // An existing directory with any entries is refused. An existing empty directory, or a
        // path that does not exist yet, goes on to the creation and write checks; an empty folder,
        // for example, passes here and canBeCreated returns true without calling mkdirs.
        if (installDirectory.exists() && installDirectory.isDirectory() && installDirectory.list().length != 0) {
            manager.getGUI().showOKDialog(getResource("InstallDirPanel.installDirNotEmpty"), "error");
            return false;
        }
        // The order matters because the directory must exist before canWriteIn can put its probe
        // file inside it. canBeCreated creates missing folders on disk, so they exist from this
        // point on even if the write check then fails.
        if (!canBeCreated(installDirString)) {
            manager.getGUI().showOKDialog(getResource("InstallDirPanel.couldNotBeCreated"), "error");
            return false;
        }
        if (!canWriteIn(installDirString)) {
            manager.getGUI().showOKDialog(getResource("InstallDirPanel.noWritePermission"), "error");
            return false;
        }
        // Values are committed only after every check passes. The directory is stored both as the
        // install dir and as the initial name, so init finds it on the next visit whether or not a
        // script is read.
        installDir = installDirField.getText();
        startMenuGroupName = startMenuGroupNameField.getText();
        Utils.getParams().setInstallDir(installDir);
        Utils.getParams().setInitialInstallDirName(installDir);
        Utils.getParams().setStartMenuGroupName(startMenuGroupName);
        return true;
    }

    /**
     * Returns true if the path already exists or if mkdirs creates it together with any missing
     * parents. An existing plain file also returns true here, but then fails in canWriteIn because
     * no file can be opened beneath it.
     */
    private boolean canBeCreated(String dir) {
        File dirFile = new File(dir);
        return dirFile.exists() || dirFile.mkdirs();
    }

    /**
     * Tests write permission by really creating temp.txt in the directory and writing a few bytes;
     * failing to open or write the file is logged and returns false. If the probe cannot be
     * deleted afterwards, that is only logged and the directory still counts as writable.
     */
    private boolean canWriteIn(String dir) {
        String text = "test";
        File tempFile = new File(dir, "temp.txt");
        try (FileOutputStream fop = new FileOutputStream(tempFile)) {
            byte[] bytesArray = text.getBytes();
            fop.write(bytesArray);
            fop.flush();
        } catch (FileNotFoundException e) {
            SUMLogger.logError(getSimpleClassName() + "Cannot write in the given directory: " + dir, e);
            return false;
        } catch (IOException e1) {
            SUMLogger.logError(getSimpleClassName() + "Cannot write in the temp file: " + tempFile, e1);
            return false;
        }
        if (!FileUtilsLauncher.deleteFileRelax(tempFile)) {
            SUMLogger.logError(getSimpleClassName() + "Cannot delete the created temp file: " + tempFile);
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
        SUMLogger.logDebug(getSimpleClassName() + "The cancel() method is doing nothing");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the browse button is handled. An empty result means the chooser was cancelled or
        // failed, so the field keeps its current text.
        if (e.getSource().equals(browseButton)) {
            String fileName = openFileBrowser();
            if (!"".equals(fileName)) {
                installDirField.setText(fileName);
            }
        }
    }
    
    /**
     * Build a JFileChooser to select a directory, return the directory absolute path.
     */
    private String openFileBrowser() {
        // The current look and feel is saved so the chooser can use the system look and feel. The
        // saved one is put back on both approve and cancel, so the rest of the wizard keeps its
        // own appearance.
        LookAndFeel currentLookAndFeel = UIManager.getLookAndFeel();
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Choose a directory");
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fileChooser.setAcceptAllFileFilterUsed(false);
            if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                UIManager.setLookAndFeel(currentLookAndFeel);
                return fileChooser.getSelectedFile().getAbsolutePath();
            } else {
                UIManager.setLookAndFeel(currentLookAndFeel);
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                | UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
        // The empty string signals a cancel or failure, and actionPerformed checks for it.
        return "";
    }

    @Override
    public Optional<String> getNextPanel() {
        return Optional.of(ProgressPanel.class.getSimpleName());
    }

    @Override
    public Optional<String> getPreviousPanel() {
        // Mirrors the forward route: when the proxy panel was skipped, Back returns to the welcome
        // panel instead.
        if (Utils.getParams().isProxyPanelSkipped()) {
            return Optional.of(WelcomePanel.class.getSimpleName());
        }
        return Optional.of(ProxyPanel.class.getSimpleName());
    }
}
