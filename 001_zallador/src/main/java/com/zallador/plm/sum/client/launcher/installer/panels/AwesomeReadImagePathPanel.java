/*
 * Lets the user pick the image file to install fixes from, typed or chosen through a file chooser.
 * init loads the saved path, which setupUI puts into the field; Ctrl+Alt+Shift+F6 opens the
 * developer dialog. isOkToContinue checks the path (non-empty, accepted by FileNameChecker,
 * existing file), then saves it and calls prepareForUpdate. getNextPanel calls isOkToContinue, so
 * going forward validates and saves, and it leads to AwesomeProgressPanel only when the checks
 * pass.
 */
package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.Constants;
import com.zallador.plm.sum.client.launcher.installer.DeliteTextFieldUI;
import com.zallador.plm.sum.client.launcher.installer.FileNameChecker;
import com.zallador.plm.sum.client.launcher.installer.HintTextField;
import com.zallador.plm.sum.client.launcher.installer.MainImage;
import com.zallador.plm.sum.client.launcher.installer.Parameters;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.dialogs.DeveloperDialog;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Panel for choosing the image file to install fixes from.
 */
public class AwesomeReadImagePathPanel extends AwesomeAbstractPanel implements Constants, ActionListener {

  private static final long serialVersionUID = -5825725684534736770L;

  /** Path to the image file to read **/
  private HintTextField imagePathField;
  /**
   * Initial Image path field text.
   */
  private String imagePathFieldText;
  /**
   * Browse button; actionPerformed matches on this reference.
   */
  private JButton imagePathButton;


  /**
   * {@inheritDoc}
   */
  @Override
  public void saveAllStats() {

    Utils.getParams().setConnectionButtonSelected(connectionButton.isSelected(), true);

    // Stores the trimmed path, which init reads back into imagePathFieldText.
    Utils.getParams().setInstallFromImagePath(imagePathField.getText().trim());


  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init() {
    Parameters params = Utils.getParams();
    isConnectionButtonSelected = params.isConnectionButtonSelected();

    connectionLabelText = isConnectionButtonSelected ? "Online" : "Offline";

    // Trimmed here as well, so the field starts with the same form that was saved.
    imagePathFieldText = params.getInstallFromImagePath().trim();


  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setupUI() {

    Utils.setConstraints(this, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 0, 1, 1, 1, 0, null);

    // Ctrl+Alt+Shift+F6 opens the developer dialog
    InputMap inputMap = this.getInputMap(WHEN_IN_FOCUSED_WINDOW);
    // Bound with WHEN_IN_FOCUSED_WINDOW so the shortcut works wherever focus is inside the window.
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6,
        InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK),
        "VK_F6");
    ActionMap actionMap = this.getActionMap();
    actionMap.put("VK_F6", new AbstractAction() {

      private static final long serialVersionUID = 4921465724521248723L;

      @Override
      public void actionPerformed(ActionEvent e) {
        DeveloperDialog dialog =
            new DeveloperDialog(MainImage.mainFrame, MainImage.mainFrame.getTitle());
        dialog.init(MainImage.mainFrame);
        dialog.setVisible(true);

      }
    });

    // Clears components so calling setupUI again does not add them twice; the key bindings above
    // live in the input and action maps and are not removed.
    removeAll();
    addAwesomePanel();

    // set off button ConnectionButton
    connectionButton.setEnabled(false);

    JPanel pathPanel = new JPanel();
    pathPanel.setLayout(gBL);
    Utils.setConstraints(pathPanel, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 0, 1, 0, 1, 1,
        null);

    JLabel imagePathLabel = new JLabel("Path to image", SwingConstants.LEFT);
    imagePathLabel.setBackground(Color.WHITE);
    imagePathLabel.setForeground(Color.BLACK);
    imagePathLabel.setMinimumSize(new Dimension(95, 24));
    imagePathLabel.setPreferredSize(new Dimension(95, 24));
    Utils.setConstraints(imagePathLabel, gBC, gBL, GridBagConstraints.WEST, 2, 0, 2, 1, 1, 0, 0,
        new Insets(6, 70, 6, 100));
    pathPanel.add(imagePathLabel);

    imagePathField = new HintTextField(this.imagePathFieldText,
        "Path to an existing image file", 20, imagePathLabel);
    imagePathField.setPreferredSize(new Dimension(400, 24));
    imagePathField.setUI(new DeliteTextFieldUI());
    Utils.setConstraints(imagePathField, gBC, gBL, GridBagConstraints.WEST, 2, 0, 3, 1, 0, 1, 0,
        new Insets(0, 70, 6, 200));
    pathPanel.add(imagePathField);


    imagePathButton = new JButton(getResource("ImagePanel.browseButton"));
    imagePathButton.setPreferredSize(new Dimension(85, 26));
    imagePathButton.setMinimumSize(new Dimension(85, 26));
    imagePathButton.setBackground(new Color(255, 255, 255));
    imagePathButton.setForeground(DEFAULT_DELITE_COLOR);
    imagePathButton
        .setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
    imagePathButton.setFont(Utils.DEFAULT_BOLD_MEDIUM_FONT);
    // This panel is the listener, so the click goes to actionPerformed.
    imagePathButton.addActionListener(this);
    Utils.setConstraints(imagePathButton, gBC, gBL, GridBagConstraints.EAST, 0, 0, 3, 1, 0, 0, 0,
        new Insets(0, 6, 6, 100));
    pathPanel.add(imagePathButton);

    // Add main panel to panel
    add(pathPanel);

    Canvas emptySpace = new Canvas();
    Utils.setConstraints(emptySpace, gBC, gBL, GridBagConstraints.NORTHWEST, 0, 0, 1, 1, 1, 1, 1, null);
    add(emptySpace);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasBackButton() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasNextButton() {
    return true;
  }

  @Override
  public void cancel() {}

  /** {@inheritDoc} */
  @Override
  public void execute() {}


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isOkToContinue() {

    // Checks run in order and stop at the first failure, each showing an error dialog; the checker
    // result must be exactly "OK".
    String imageName = imagePathField.getText();
    String resultFromFileNameChecker = FileNameChecker.check(imageName);

    if ("".equals(imageName)) {
      manager.getGUI().showOKDialog(getResource("ImagePanel.imageFileReadNotSpecified"), "error");
      return false;
    } else if (!"OK".equals(resultFromFileNameChecker)) {
      manager.getGUI().showOKDialog(resultFromFileNameChecker, "error");
      return false;
    } else if (!new File(imageName).exists()) {
      manager.getGUI().showOKDialog(String.format(
          getResource("ImagePanel.imageFileReadNotExist"), new File(imageName).getAbsolutePath()),
          "error");
      return false;
    }
    // Saving happens only after all checks pass, so no invalid path is stored.
    saveAllStats();
    prepareForUpdate();
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource().equals(imagePathButton)) {
      String fileName = openFileBrowser();
      // An empty result means the chooser was closed without approval or failed, so the field
      // keeps its text.
      if (!"".equals(fileName)) {
        imagePathField.setText(fileName);
      }
    }
  }

  private String openFileBrowser() {
    String fileName = "";
    // The system look and feel is used only for the chooser; the saved one is restored on both the
    // approve and the non-approve paths.
    LookAndFeel currentLookAndFeel = UIManager.getLookAndFeel();
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      JFileChooser fileChooser = new JFileChooser();
      int result = fileChooser.showOpenDialog(this);
      if (result == JFileChooser.APPROVE_OPTION) {
        UIManager.setLookAndFeel(currentLookAndFeel);
        return fileChooser.getSelectedFile().getAbsolutePath();
      }
      UIManager.setLookAndFeel(currentLookAndFeel);
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
        | UnsupportedLookAndFeelException e) {
      // On a look-and-feel error the empty name is returned and only a log entry is written.
      SUMLogger.logError("Cannot open file choser.", e);
    }
    return fileName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasHamburgerButton() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<String> getPreviousPanel() {
    return Optional.of("AwesomeInstallUninstallFixesPanel");
  }

  @Override
  public Optional<String> getNextPanel() {
    // if there is a constraint that prevent going further we do not execute action
    if (!isOkToContinue()) {
      // The error dialog was already shown by isOkToContinue; the superclass decides the result.
      return super.getNextPanel();
    }
    // Reached only after the path was validated and saved.
    return Optional.of("AwesomeProgressPanel");
  }

  @Override
  public String[] panelPath() {
    return new String[] {"Home", "Install and Uninstall Fixes", "Install fixes from image"};
  }

}
