package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.Constants;
import com.zallador.plm.sum.client.launcher.installer.DeliteTextFieldUI;
import com.zallador.plm.sum.client.launcher.installer.FileNameChecker;
import com.zallador.plm.sum.client.launcher.installer.HintTextField;
import com.zallador.plm.sum.client.launcher.installer.MainImage;
import com.zallador.plm.sum.client.launcher.installer.Parameters;
import com.zallador.plm.sum.client.launcher.installer.SynthComboBox;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.dialogs.DeveloperDialog;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;
import com.zallador.plm.sum.client.launcher.utils.OSDeterminer;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * The panel contains a label with a text field (in which the user can write the
 * name of the image that is going to be created), an option in the combo box
 * (containing all the platforms for which can be created image) and finally a
 * check box. If the check box is selected, then the product fixes will be added
 * to the image. If it's not, the fixes will NOT be added. This panel does have
 * a back button which will take the user back on the previous panel
 * (AwesomeWelcomePanel). This panel also does have a next button, which will
 * redirect the user to the next panel (AwesomeProgressPanel). Note that
 * method {@link #isOkToContinue} might open a dialog box with different options
 */
public class AwesomeCreateImagePathPanel extends AwesomeAbstractPanel
implements Constants, ActionListener {

    /**
     * Generated serial version UID
     */
    private static final long serialVersionUID = -5825725684534736770L;

    /**
     * Represents the button which calls a file explorer in which the user can
     * choose a path for creating an image
     */
    private JButton imagePathButton;

    /**
     * Represents a text field in which the user can write the image path
     */
    private HintTextField createImageField;

    /**
     * Represents the text field text
     */
    private String createImageFieldText;

    /**
     * A reference to the combo box containing all the platforms for which you
     * can create images
     */
    private JComboBox<String> platformsCombo;

    /**
     * Flag which helps in deciding if the image file will overwrite a file with
     * the same name
     */
    private boolean overwriteImage;

    /**
     * If true the product fixes will be added to the image
     */
    private boolean addProductFixes;

    /**
     * A check box for determining if the fixes are going to be written in the
     * image or not
     */
    private JCheckBox addProductFixesCheckBox;

    /**
     * Saves all the gathered information in this panel
     */
    @Override
    public void saveAllStats() {
        // The connection choice is saved first so it is kept even when the platform lookup below
        // throws.
        Utils.getParams().setConnectionButtonSelected(connectionButton.isSelected(),
                true);
        Utils.getParams().setCreateImagePath(createImageField.getText());
        // Index -1 means nothing was chosen, as set up in setupUI; the platform the launcher runs
        // on is picked instead.
        if (platformsCombo.getSelectedIndex() == -1) {
            try {
                // The +1 shift assumes the combo list has one more leading entry than the index
                // Utils.getIndexOfPlatform returns.
                platformsCombo.setSelectedIndex(Utils.getIndexOfPlatform(
                        new OSDeterminer().pkgString().getCode()) + 1);
            } catch (final Exception e) {
                // Any failure while finding the running OS stops the save, so no platform code is
                // written for an unknown index.
                throw new IllegalStateException(
                        "The OS couldn't be defined. %s", e);
            }
        }
        // The selected index is used directly into the platform code array, so the names list and
        // the codes array must stay in the same order.
        Utils.getParams().setImagePlatform(
                Utils.getPlatformCodes()[platformsCombo.getSelectedIndex()]);
        Utils.getParams().setISAddFixes(addProductFixesCheckBox.isSelected());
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

        // Only values read from Parameters are stored here; the widgets are built from them later
        // in setupUI.
        isConnectionButtonSelected = params.isConnectionButtonSelected();
        connectionLabelText = isConnectionButtonSelected ? "Online" : "Offline";
        createImageFieldText = params.getCreateImagePath();
        addProductFixes = params.isAddFixes();
    }

    /**
     * Setup UI and lay-out of this panel
     */
    @Override
    public void setupUI() {
        // Set the look and layout
        Utils.setConstraints(this, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 0,
                1, 1, 1.0, 0.0,
                null);
        // Ctrl+Shift+Alt+F6 opens the developer dialog
        final InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        // The key is registered for the whole focused window, so the shortcut works whichever
        // child component has focus.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6,
                InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "VK_F6");

        final ActionMap actionMap = getActionMap();
        // The action key must match the string used in the input map above, or the shortcut does
        // nothing.
        actionMap.put("VK_F6", new AbstractAction() { 
            private static final long serialVersionUID = 4921465724521248723L;

            @Override
            public void actionPerformed(final ActionEvent e) {
                final DeveloperDialog dialog = new DeveloperDialog(
                        MainImage.mainFrame, MainImage.mainFrame.getTitle());
                dialog.init(MainImage.mainFrame);
                dialog.setVisible(true);
            }
        });

        // setupUI can run again when the panel is shown again, so old children are removed before
        // rebuilding.
        this.removeAll();

        // Add the top panel
        addAwesomePanel();
        // The shared top panel is rebuilt by addAwesomePanel, so the connection button is enabled
        // again after it.
        connectionButton.setEnabled(true);

        // Create panel that have the following layout:
        // --- Title: create image
        // --- Description: explain what the user needs to input
        // --- Text and field for image path
        // --- A combo box used for writing the target OS
        final JPanel pathPanel = new JPanel();
        pathPanel.setLayout(gBL);

        // Add the surrounding panel
        Utils.setConstraints(pathPanel, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 0,
                1, 0, 1.0, 1.0,
                null);

        // Add the title
        final JLabel titleLabel = new JLabel("Create or Add to Image");
        titleLabel.setBackground(Color.WHITE);
        titleLabel.setForeground(new Color(0x14629F));
        titleLabel.setFont(Utils.DEFAULT_BOLD_DOUBLE_FONT);
        titleLabel.setPreferredSize(new Dimension(200, 60));
        Utils.setConstraints(titleLabel, gBC, gBL, GridBagConstraints.NORTHWEST, 0,
                0, 0, 1,
                1, 0.0, 0.0,
                new Insets(10, 50, 16, 0));
        pathPanel.add(titleLabel);

        // Add the description
        final JLabel writeImageLabel = new JLabel("Image file path and name",
                JLabel.LEFT);
        writeImageLabel.setBackground(Color.WHITE);
        writeImageLabel.setForeground(Color.BLACK);
        writeImageLabel.setMinimumSize(new Dimension(200, 24));
        writeImageLabel.setPreferredSize(new Dimension(200, 24));
        Utils.setConstraints(writeImageLabel, gBC, gBL, GridBagConstraints.NORTHWEST, 0,
                0, 2, 1,
                1, 0.0, 0.0,
                new Insets(6, 50, 8, 0));
        pathPanel.add(writeImageLabel);

        // Add the field for writing the image path
        createImageField = new HintTextField(createImageFieldText == null ? ""
                : createImageFieldText,
                "Image file path", 20, writeImageLabel);
        createImageField.setMinimumSize(new Dimension(85, 24));
        createImageField.setPreferredSize(new Dimension(85, 24));
        createImageField.setUI(new DeliteTextFieldUI());
        Utils.setConstraints(createImageField, gBC, gBL, GridBagConstraints.WEST,
                2, 0,
                3, 1, 1,
                1.0,
                0.0, new Insets(0, 50, 18, 16));
        pathPanel.add(createImageField);

        // Add the button which calls the file browser
        imagePathButton = new JButton(getResource("ImagePanel.browseButton"));
        imagePathButton.setPreferredSize(new Dimension(85, 24));
        imagePathButton.setMinimumSize(new Dimension(85, 24));
        imagePathButton.setBackground(new Color(255, 255, 255));
        imagePathButton.setForeground(DEFAULT_DELITE_COLOR);
        imagePathButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
        imagePathButton.addActionListener(this);
        Utils.setConstraints(imagePathButton, gBC, gBL, GridBagConstraints.WEST, 0, 1,
                3, 1,
                0, 0.0,
                0.0, new Insets(0, 6, 18, 100));
        pathPanel.add(imagePathButton);

        // Add the description which refers to the OS combo box
        final JLabel operatingSystemLabel = new JLabel("Target operating system",
                JLabel.LEFT);
        operatingSystemLabel.setBackground(Color.WHITE);
        operatingSystemLabel.setForeground(Color.BLACK);
        operatingSystemLabel.setMinimumSize(new Dimension(200, 24));
        operatingSystemLabel.setPreferredSize(new Dimension(200, 24));
        Utils.setConstraints(operatingSystemLabel, gBC, gBL, GridBagConstraints.NORTHWEST, 0,
                0, 4, 1,
                1, 0.0, 0.0,
                new Insets(6, 50, 8, 0));
        pathPanel.add(operatingSystemLabel);

        // Combo box with the platforms for which an image can be created,
        // initially with nothing selected
        platformsCombo = new SynthComboBox(Utils.getPlatformNames());
        platformsCombo.setEditable(false); // Do not allow text editing
        platformsCombo.setMinimumSize(new Dimension(85, 24));
        platformsCombo.setPreferredSize(new Dimension(85, 24));
        platformsCombo.setRenderer(new LabelComboBoxRenderer());
        // Nothing is selected at first, so the user must choose a platform or saveAllStats falls
        // back to the running OS.
        platformsCombo.setSelectedIndex(-1);
        Utils.setConstraints(platformsCombo, gBC, gBL, GridBagConstraints.WEST, 2, 0,
                5, 1,
                1, 0.0, 0.0,
                new Insets(0, 50, 10, 15));
        pathPanel.add(platformsCombo);

        // Create a check box for deciding if the fixes
        // are going to be added to the image
        addProductFixesCheckBox = new JCheckBox("Add product fixes");
        addProductFixesCheckBox.setSelected(addProductFixes);
        Utils.setConstraints(addProductFixesCheckBox, gBC, gBL, GridBagConstraints.WEST, 2,
                0, 6,
                1, 1, 0.0,
                0.0, new Insets(22, 50, 0, 0));
        pathPanel.add(addProductFixesCheckBox);

        // Add a placeholder at the end
        // for readjusting the layout properly
        final Canvas emptySpace1 = new Canvas();
        Utils.setConstraints(emptySpace1, gBC, gBL, GridBagConstraints.CENTER, 2, 2, 6, 1, 0,
                0.0, 0.0,
                new Insets(0, 0, 0, 0));
        pathPanel.add(emptySpace1);

        this.add(pathPanel);

        // Add a placeholder at the end
        // for readjusting the layout properly
        final Canvas emptySpace = new Canvas();
        Utils.setConstraints(emptySpace, gBC, gBL, GridBagConstraints.NORTHWEST, 0, 0, 1, 1,
                1, 1.0, 1.0,
                null);
        this.add(emptySpace);
    }

    /**
     * Renderer which shows values that are labels directly, and other values
     * through the default rendering
     */
    private static class LabelComboBoxRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(final JList<?> list,
                final Object value, final int index,
                final boolean isSelected,
                final boolean cellHasFocus) {
            final JLabel renderer = (JLabel) super.getListCellRendererComponent(list,
                    value, index, isSelected, cellHasFocus);
            // Combo values that are labels are shown as they are; any other value keeps the
            // default text rendering.
            if (value instanceof JLabel) {
                return (JLabel) value;
            } else {
                return renderer;
            }
        }
    }

    /**
     * This method returns true as this panel does have a back button
     */
    @Override
    public boolean hasBackButton() {
        return true;
    }

    /**
     * Return true if this panel has the next button
     */
    @Override
    public boolean hasNextButton() {
        return true;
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
     * Prior to moving off the panel, double check any information here.
     */
    @Override
    public boolean isOkToContinue() {
        // Get the path of the image
        // and check if the name contains forbidden characters
        String imagePath = createImageField.getText();
        // The checker returns the literal "OK" on success; any other text is the message shown to
        // the user.
        String resultFromFileNameChecker = FileNameChecker.check(imagePath);

        // If the image file name or path is empty,
        // the user cannot continue
        if ("".equals(imagePath)) {
            SUMLogger.logDebug(
                    "[AwesomeWelcomePanel] Error! The image name field cannot be empty!");
            manager.getGUI().showOKDialog(
                    getResource("ImagePanel.imageFileWriteNotSpecified"),
                    "error");
            return false;
        }


        // If the OS is not specied
        // user cannot continue
        if (platformsCombo.getSelectedIndex() == -1) {
            SUMLogger.logDebug(
                    "[AwsomeCreateImagePathPanel] Error! The target operating system field cannot be empty!");
            manager.getGUI().showOKDialog(
                    getResource("ImagePanel.operatingSystemNotSpecified"),
                    "error");
            return false;
        }

        // If the image path contains forbidden characters,
        // the user cannot continue
        if (!"OK".equals(resultFromFileNameChecker)) {
            SUMLogger.logDebug(
                    "[AwesomeWelcomePanel] Error! The image name contains forbidden characters!");
            manager.getGUI().showOKDialog(resultFromFileNameChecker, "error");
            return false;
        }

        File imageFile = new File(imagePath);
        // A relative path never passes this call: it is shown resolved against the install
        // directory and the user must press Next again.
        if (!imageFile.isAbsolute()) {
            // A relative path is resolved against the install directory
            // if the user agrees
            File installDir = new File(Utils.getInstallDir());
            SUMLogger.logDebug("[AwesomeWelcomePanel] The image file will be created in: "
                    + installDir);
            SUMLogger.logDebug(
                    "[AwesomeWelcomePanel] The UpdateManager install directory is: "
                            + installDir.getAbsolutePath());
            File newImageFile = new File(installDir, imagePath);
            int choice = manager.getGUI().showYesNoDialog(String.format(
                    getResource(
                            "OptionsDialog.ImagesTab.imageWriteLocation"),
                    imagePath,
                    newImageFile.getAbsolutePath()));
            // A choice of 2 is read as "yes" here; only then is the field rewritten with the
            // absolute path, which then passes this check on the next try.
            if (2 == choice) {
                imageFile = newImageFile;
                File parentDir = installDir;
                createImageField.setText(imageFile.getAbsolutePath());
            }
            SUMLogger.logDebug("[AwesomeWelcomePanel] The actual image path will be: "
                    + imageFile.getAbsolutePath());

            // Quit immediately - user must confirm (again) before attempting to
            // reach the next panels
            return false;
        }

        // Get the parent of the image file, the path is absolute here
        File parentDir;
        // The path is absolute here, so the parent is not null unless the path is a file system
        // root.
        parentDir = imageFile.getParentFile();

        // Once the user agrees to overwrite, the flag stays set and the question is not asked
        // again, unless a later check fails; then the next try asks again.
        if (imageFile.exists() && !overwriteImage) {
            int choice = manager.getGUI()
                    .showYesNoDialog(String.format(
                            getResource(
                                    "OptionsDialog.ImagesTab.imageFileWriteExist"),
                            imageFile.getAbsolutePath()));
            if (2 == choice) {
                SUMLogger.logDebug("[AwesomeWelcomePanel] WARNING! The image file "
                        + imageFile
                        + " will overwrite a file with the same name!");
                overwriteImage = true;
            } else {
                return false;
            }
        }

        // This can create missing parent directories as a side effect, even if a later check
        // fails.
        if (!canBeCreated(parentDir.getAbsolutePath())) {
            manager.getGUI().showOKDialog(
                    getResource(
                            "OptionsDialog.ImagesTab.couldNotBeCreated"),
                    "error");
            overwriteImage = false;
            return false;
        }
        // Writing a real file is used because it shows whether the directory can actually be
        // written to.
        if (!canWriteIn(parentDir.getAbsolutePath())) {
            manager.getGUI().showOKDialog(
                    getResource(
                            "OptionsDialog.ImagesTab.noWritePermission"),
                    "error");
            overwriteImage = false;
            return false;
        }

        // Save the gathered info from the panel
        saveAllStats();

        // If all the conditions are fulfilled then set the similar settings
        // as when an update is run.
        prepareForUpdate();

        // All checks passed, the next panel will be AwesomeProgressPanel
        return true;

    }

    /**
     * True if the directory is already there or every missing directory in the path could be made.
     */
    private boolean canBeCreated(final String dir) {
        final File dirFile = new File(dir);
        return dirFile.exists() || dirFile.mkdirs();
    }

    private boolean canWriteIn(final String dir) {
        final String text = "test";
        // A new, uniquely named temp file in the target directory is written, then deleted.
        final File tempFile;
        try {
            tempFile = File.createTempFile("temp", ".txt", new File(dir));
        } catch (final IOException e) {
            SUMLogger.logError(getSimpleClassName()
                    + "Cannot write in the given directory: " + dir, e);
            return false;
        }

        try (FileOutputStream fop = new FileOutputStream(tempFile);) {

            final byte[] bytesArray = text.getBytes();
            fop.write(bytesArray);
            fop.flush();
        } catch (final FileNotFoundException e) {
            SUMLogger.logError(getSimpleClassName()
                    + "Cannot write in the given directory: " + dir, e);
            return false;
        } catch (IOException ioException) {
            SUMLogger.logError(getSimpleClassName()
                    + "Cannot write in the temp file: " + tempFile,
                    ioException);
            return false;
        }

        // A failed delete is only logged; the directory still counts as writable.
        if (!FileUtilsLauncher.deleteFileRelax(tempFile)) {
            SUMLogger.logError(getSimpleClassName()
                    + "Cannot delete the created temp file: " + tempFile,
                    new Throwable());
        }

        return true;
    }

    /**
     * Checks if one of the buttons of this panel has been pressed and if it is
     * the case then the event can be handled.
     *
     * This method checks if {@link #imagePathButton} has been pressed. If it
     * is, than it will open a file browser from which an image path can be
     * provided, this path will be written in the {@link #createImageField}.
     *
     * @param e
     *            The event that occurred
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        if (e.getSource().equals(imagePathButton)) {
            String fileName = openFileBrowser();
            // An empty result means the dialog was cancelled or failed, so the field keeps its
            // text.
            if (!"".equals(fileName)) {
                createImageField.setText(fileName);
            }
        }
    }

    /**
     * Opens a file choser. After a file is selected, its path is returned.
     *
     * @return The path of the file from the file browser, or <code>""</code> if
     *         the user did not select any file and/or the process was
     *         interrupted.
     */
    private String openFileBrowser() {
        // Store default look and feel for restoring it later and set the system
        // UI
        final LookAndFeel currentLookAndFeel = UIManager.getLookAndFeel();
        try {
            // The system look and feel is set only while the chooser is built and shown, so the
            // chooser looks native.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            final JFileChooser fileChooser = new JFileChooser();

            // JFileChooser will return an Integer value of zero if the user
            // pressed the "OK" button. Otherwise a non-zero value is returned.
            if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // The previous look and feel is put back on both the approve path and the cancel
                // path; if setting it throws, the catch below leaves it unchanged.
                UIManager.setLookAndFeel(currentLookAndFeel);
                return fileChooser.getSelectedFile().getAbsolutePath();
            }
            UIManager.setLookAndFeel(currentLookAndFeel);
        } catch (
                ClassNotFoundException | InstantiationException
                | IllegalAccessException
                | UnsupportedLookAndFeelException e) {
            SUMLogger.logError("Cannot open file choser.", e);
        }

        return "";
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
     * Return which is the previous panel.
     * <p>
     * This is overridden in order to reset the combo box system and jump back
     * to the Welcome panel
     */
    @Override
    public Optional<String> getPreviousPanel() {
        // Going back resets the platform to the first entry, not to -1 as on a fresh setupUI.
        platformsCombo.setSelectedIndex(0);
        return Optional.of("AwesomeWelcomePanel");
    }

    /**
     * Return which is the next panel.
     * <p>
     * This is overridden in order to only continue to panel
     * AwesomeProgressPanel if the user can continue
     */
    @Override
    public Optional<String> getNextPanel() {
        // If the user cannot continue with the current panel state,
        // fall back to the default next panel
        if (!isOkToContinue()) {
            // If a check fails the panel stays or follows the default next panel, so saveAllStats
            // and prepareForUpdate run only when every check passes.
            return super.getNextPanel();
        }
        return Optional.of("AwesomeProgressPanel");
    }

    /**
     * Return the path of this panel
     *
     * @return an array of 2 elements: the home title and this panel's title
     */
    @Override
    public String[] panelPath() {
        return new String[] { "Home", "Create image" };
    }

}
