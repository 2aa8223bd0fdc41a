/*
 * Builds and runs a modal options dialog with two tabs: one chooses whether the installer creates,
 * reads or edits a properties script, the other whether it creates or reads an image file. The
 * constructor only stores the panel manager, its GUI and one GridBagLayout that every panel
 * shares. init must then be called to build the tabs and footer, grey out controls by selection
 * and load current values from Utils.getParams(). Checkbox and radio clicks rerun
 * enableOrDisableFields, browse buttons fill a text field from a file chooser, and OK or ENTER
 * runs okToContinue, which validates each active choice, pushes it into the parameters through
 * ParameterUtils, and hides the dialog only when it returns true.
 */
package com.zallador.plm.sum.client.launcher.installer.dialogs;

import com.zallador.plm.sum.client.launcher.installer.DefaultMain;
import com.zallador.plm.sum.client.launcher.installer.DeliteCustomPainter;
import com.zallador.plm.sum.client.launcher.installer.FileNameChecker;
import com.zallador.plm.sum.client.launcher.installer.Main;
import com.zallador.plm.sum.client.launcher.installer.PanelManager;
import com.zallador.plm.sum.client.launcher.installer.ParameterUtils;
import com.zallador.plm.sum.client.launcher.installer.Parameters;
import com.zallador.plm.sum.client.launcher.installer.SynthComboBox;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * This dialog shows options for script installation, script generation and
 * image usage / generation. It also allows to read the actual scripts and
 * images and set the parameters according to their content.
 */
public class OptionsDialog extends AbstractDialog {
	private static final long serialVersionUID = 8636133537344894637L;

	/**
	 * Master switch of the scripts tab; the script radios and the fields behind them are active
	 * only while it is ticked, as isScriptInstall and the mode predicates show.
	 */
	private JCheckBox scriptCheckBox;
	private JRadioButton writeScriptRadio;
	private JTextField writeScriptField;
	private JButton writeScriptButton;
	private JRadioButton readScriptRadio;
	private JTextField readScriptField;
	private JButton readScriptButton;
	private JRadioButton editScriptRadio;
	private JTextField editReadScriptField;
	private JButton editReadScriptButton;
	private JTextField editWriteScriptField;
	private JButton editWriteScriptButton;
	private JLabel writeScriptLabel;
	private JLabel readScriptLabel;
	private JLabel editReadScriptLabel;
	private JLabel editWriteScriptLabel;
	/**
	 * GUI of the manager, used for every OK and Yes/No message box; addWriteImageGroup also casts
	 * it to Main to get the starting platform index.
	 */
	private DefaultMain gui;
	private PanelManager manager;
	/**
	 * Set once the user agrees to replace an existing script file and never reset, so after one
	 * confirmation later OK presses in this dialog skip that prompt, even for another path.
	 */
	private boolean overwriteScript;
	private JTabbedPane tabbedPane;
	private JRadioButton writeImageRadio;
	private JLabel writeImageLabel;
	private JTextField writeImageField;
	private JButton writeImageButton;
	private JRadioButton readImageRadio;
	private JLabel readImageLabel;
	private JTextField readImageField;
	private JButton readImageButton;
	private JCheckBox imageCheckBox;
	/**
	 * Same role as overwriteScript, for the image target file.
	 */
	private boolean overwriteImage;
	/**
	 * One layout instance serves the content pane, both tabs and the footer; GridBagLayout keeps
	 * constraints per component, so each component gets its setConstraints call before it is
	 * added.
	 */
	private GridBagLayout gBL;
	/**
	 * Reused constraints object, overwritten by every Utils.setConstraints call.
	 */
	private GridBagConstraints gBC;
	private JLabel writeImagePlarfromLabel;
	/**
	 * Filled from Utils.getPlatformNames; its selected index is later used to pick from
	 * Utils.getPlatformCodes, so both arrays must list platforms in the same order.
	 */
	private JComboBox<String> platformsCombo;
	private JCheckBox writeImageFixesCheckBox;
	/**
	 * Target of the write-script branch of okToContinue; it is replaced by a file in the install
	 * directory when the user accepts that location.
	 */
	private File scriptFile;
	/**
	 * Directory of the script or image target checked last; canBeCreated and canWriteIn run on it
	 * before the parameters are set.
	 */
	private File parentDir;
	private File imageFile;
	/**
	 * Positions of the Scripts and Images tabs, matching the order of the addTab calls in init.
	 */
	private static final int SCRIPTS_TAB_IDX = 0;
	private static final int IMAGE_TAB_IDX = 1;

	/**
	 * Creates only the shared helpers; every component field stays null until init runs, so
	 * enableOrDisableFields, initializeFields and okToContinue throw NullPointerException if
	 * called earlier.
	 */
	public OptionsDialog(PanelManager manager) {
		this.manager = manager;
		this.gui = manager.getGUI();
		this.tabbedPane = new JTabbedPane();
		this.gBL = new GridBagLayout();
		this.gBC = new GridBagConstraints();
	}

	/**
	 * Must run once before the dialog is shown. The order matters: the tab builders create the
	 * components, enableOrDisableFields needs all of them to exist, and initializeFields runs last
	 * so stored parameter values override the greyed-out state.
	 */
	public void init(Component parent) {
		Point location = parent.getLocation();
		// Takes the parent's size and position, so the dialog lies exactly over the parent window.
		setSize(parent.getSize());
		setModal(true);
		setLayout(gBL);
		setTitle(getResource("OptionsDialog.title"));
		setLocation(location);
		getContentPane().setLayout(gBL);
		setIconImage(Utils.loadImage(this.getClass().getClassLoader(),
				"com/zallador/plm/sum/client/launcher/installer/icon-16.png").getImage());

		JPanel scriptsTab = createScriptsTab();
		scriptsTab.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
		// Tab titles are fixed English strings, while all other texts come from getResource.
		tabbedPane.addTab("Scripts", scriptsTab);
		JPanel imagesTab = createImagesTab();
		imagesTab.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
		tabbedPane.addTab("Images", imagesTab);
		Utils.setConstraints(tabbedPane, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 0, 1, 1, 1, 1,
				new Insets(6, 6, 6, 6));
		getContentPane().add(tabbedPane);
		// The footer brings its own constraints, set inside createFooterPanel before it returns.
		getContentPane().add(createFooterPanel());
		enableOrDisableFields();
		initializeFields();
	}

	private JPanel createScriptsTab() {
		JPanel tab = new JPanel();
		tab.setLayout(gBL);
		scriptCheckBox = new JCheckBox(getResource("OptionsDialog.ScriptsTab.scriptCheckBoxText"));
		scriptCheckBox.setFont(Utils.DEFAULT_FONT);
		scriptCheckBox.addActionListener(new EnableOrDisableListener());
		// isScriptInstall reads this same new, unticked checkbox, so nothing is selected here;
		// initializeFields sets the real state later.
		scriptCheckBox.setSelected(isScriptInstall());
		Utils.setConstraints(scriptCheckBox, gBC, gBL, GridBagConstraints.WEST, 0, 0, 1, 1, 1, 0, 0,
				new Insets(6, 6, 6, 6));
		tab.add(scriptCheckBox);

		JSeparator scriptSep = new JSeparator();
		Utils.setConstraints(scriptSep, gBC, gBL, GridBagConstraints.WEST, 2, 1, 1, 1, 0, 1, 0,
				new Insets(6, 0, 6, 6));
		tab.add(scriptSep);

		// One group for the three script radios, so selecting write, read or edit deselects the
		// other two.
		ButtonGroup buttonGroup = new ButtonGroup();
		addWriteScript(tab, buttonGroup);

		addReadScript(tab, buttonGroup);

		addEditScript(tab, buttonGroup);

		// to fill the empty space
		Canvas emptySpace = new Canvas();
		Utils.setConstraints(emptySpace, gBC, gBL, GridBagConstraints.NORTHWEST, 1, 0, 11, 1, 0, 1, 1, null);
		tab.add(emptySpace);
		return tab;
	}

	private JPanel createImagesTab() {
		JPanel tab = new JPanel();
		tab.setLayout(gBL);
		imageCheckBox = new JCheckBox(getResource("OptionsDialog.ImagesTab.imageCheckBoxText"));
		imageCheckBox.setFont(Utils.DEFAULT_FONT);
		imageCheckBox.addActionListener(new EnableOrDisableListener());
		Utils.setConstraints(imageCheckBox, gBC, gBL, GridBagConstraints.WEST, 0, 0, 1, 1, 1, 0, 0,
				new Insets(6, 6, 6, 6));
		tab.add(imageCheckBox);

		JSeparator scriptSep = new JSeparator();
		Utils.setConstraints(scriptSep, gBC, gBL, GridBagConstraints.WEST, 2, 1, 1, 1, 0, 1, 0,
				new Insets(6, 0, 6, 6));
		tab.add(scriptSep);

		// Separate group for the two image radios, independent of the script group.
		ButtonGroup buttonGroup = new ButtonGroup();
		addWriteImageGroup(tab, buttonGroup);

		addReadImageGroup(tab, buttonGroup);

		// to fill the empty space
		JPanel emptySpace = new JPanel();
		Utils.setConstraints(emptySpace, gBC, gBL, GridBagConstraints.NORTHWEST, 1, 0, 11, 1, 0, 1, 1, null);
		tab.add(emptySpace);
		return tab;
	}

	private void addWriteImageGroup(JPanel tab, ButtonGroup buttonGroup) {
		writeImageRadio = new JRadioButton(getResource("OptionsDialog.ImagesTab.createImageRadioText"));
		writeImageRadio.setFont(Utils.DEFAULT_FONT);
		writeImageRadio.addActionListener(new EnableOrDisableListener());
		buttonGroup.add(writeImageRadio);
		Utils.setConstraints(writeImageRadio, gBC, gBL, GridBagConstraints.WEST, 0, 0, 2, 1, 1, 0, 0,
				new Insets(6, 20, 6, 6));
		tab.add(writeImageRadio);

		// Enabled only in write-image mode; its state is passed to
		// ParameterUtils.setParamsForImageWrite as the add-fixes flag.
		writeImageFixesCheckBox = new JCheckBox(getResource("OptionsDialog.ImagesTab.addFixesCheckBox"));
		writeImageFixesCheckBox.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(writeImageFixesCheckBox, gBC, gBL, GridBagConstraints.WEST, 0, 1, 2, 1, 0, 0, 0,
				new Insets(6, 6, 6, 6));
		tab.add(writeImageFixesCheckBox);

		writeImageLabel = new JLabel(getResource("OptionsDialog.ImagesTab.imageFileLabel"));
		writeImageLabel.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(writeImageLabel, gBC, gBL, GridBagConstraints.WEST, 0, 0, 3, 1, 1, 0, 0,
				new Insets(6, 40, 6, 6));
		tab.add(writeImageLabel);

		writeImageField = new JTextField(10);
		writeImageField.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(writeImageField, gBC, gBL, GridBagConstraints.WEST, 2, 1, 3, 1, 1, 1, 0,
				new Insets(6, 0, 6, 6));
		tab.add(writeImageField);

		writeImageButton = new JButton(getResource("OptionsDialog.ImagesTab.browseButton"));
		writeImageButton.setFont(Utils.DEFAULT_FONT);
		writeImageButton.addActionListener(this);
		Utils.setConstraints(writeImageButton, gBC, gBL, GridBagConstraints.WEST, 0, 2, 3, 1, 0, 0, 0,
				new Insets(6, 6, 6, 6));
		tab.add(writeImageButton);

		writeImagePlarfromLabel = new JLabel(getResource("OptionsDialog.ImagesTab.imagePlatformLabel"));
		writeImagePlarfromLabel.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(writeImagePlarfromLabel, gBC, gBL, GridBagConstraints.WEST, 0, 0, 4, 1, 1, 0, 0,
				new Insets(6, 40, 6, 6));
		tab.add(writeImagePlarfromLabel);

		// platforms combo
		platformsCombo = new SynthComboBox(Utils.getPlatformNames());
		platformsCombo.setEditable(false);
		platformsCombo.setFont(Utils.DEFAULT_FONT);
		// Starts at the platform index known to Main; the cast needs the manager's GUI to be a
		// Main, otherwise ClassCastException is thrown. initializeFields may replace this with the
		// platform stored in the parameters.
		platformsCombo.setSelectedIndex(((Main) gui).getPlatformIndex());
		platformsCombo.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
		Utils.setConstraints(platformsCombo, gBC, gBL, GridBagConstraints.WEST, 2, 1, 4, 1, 1, 0, 0,
				new Insets(6, 0, 6, 6));
		tab.add(platformsCombo);
	}

	private void addReadImageGroup(JPanel tab, ButtonGroup buttonGroup) {
		readImageRadio = new JRadioButton(getResource("OptionsDialog.ImagesTab.readImageRadioText"));
		readImageRadio.setFont(Utils.DEFAULT_FONT);
		readImageRadio.addActionListener(new EnableOrDisableListener());
		// Read is the default image mode, so ticking the image checkbox with no stored state
		// activates the read controls.
		readImageRadio.setSelected(true);
		buttonGroup.add(readImageRadio);
		Utils.setConstraints(readImageRadio, gBC, gBL, GridBagConstraints.WEST, 0, 0, 5, 1, 0, 0, 0,
				new Insets(6, 20, 6, 6));
		tab.add(readImageRadio);

		readImageLabel = new JLabel(getResource("OptionsDialog.ImagesTab.imageFileLabel"));
		readImageLabel.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(readImageLabel, gBC, gBL, GridBagConstraints.WEST, 0, 0, 6, 1, 1, 0, 0,
				new Insets(6, 40, 6, 6));
		tab.add(readImageLabel);

		readImageField = new JTextField(10);
		readImageField.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(readImageField, gBC, gBL, GridBagConstraints.WEST, 2, 1, 6, 1, 1, 1, 0,
				new Insets(6, 0, 6, 6));
		tab.add(readImageField);

		readImageButton = new JButton(getResource("OptionsDialog.ImagesTab.browseButton"));
		readImageButton.setFont(Utils.DEFAULT_FONT);
		readImageButton.addActionListener(this);
		Utils.setConstraints(readImageButton, gBC, gBL, GridBagConstraints.WEST, 0, 2, 6, 1, 0, 0, 0,
				new Insets(6, 6, 6, 6));
		tab.add(readImageButton);
	}

	/**
	 * Edit mode needs two files, an existing script to load and a target to save, each with its
	 * own label, field and browse button.
	 */
	private void addEditScript(Container contentPane, ButtonGroup buttonGroup) {
		editScriptRadio = new JRadioButton(getResource("OptionsDialog.ScriptsTab.editScriptRadioText"));
		editScriptRadio.setFont(Utils.DEFAULT_FONT);
		editScriptRadio.addActionListener(new EnableOrDisableListener());
		buttonGroup.add(editScriptRadio);
		Utils.setConstraints(editScriptRadio, gBC, gBL, GridBagConstraints.WEST, 0, 0, 7, 1, 0, 0, 0,
				new Insets(6, 20, 6, 6));
		contentPane.add(editScriptRadio);

		editReadScriptLabel = new JLabel(getResource("OptionsDialog.ScriptsTab.scriptFileEditLabel"));
		editReadScriptLabel.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(editReadScriptLabel, gBC, gBL, GridBagConstraints.WEST, 0, 0, 8, 1, 1, 0, 0,
				new Insets(6, 40, 6, 6));
		contentPane.add(editReadScriptLabel);

		editReadScriptField = new JTextField(10);
		editReadScriptField.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(editReadScriptField, gBC, gBL, GridBagConstraints.WEST, 2, 1, 8, 1, 1, 1, 0,
				new Insets(6, 0, 6, 6));
		gBL.setConstraints(editReadScriptField, gBC);
		contentPane.add(editReadScriptField);

		editReadScriptButton = new JButton(getResource("OptionsDialog.ScriptsTab.browseButton"));
		editReadScriptButton.setFont(Utils.DEFAULT_FONT);
		editReadScriptButton.addActionListener(this);
		Utils.setConstraints(editReadScriptButton, gBC, gBL, GridBagConstraints.WEST, 0, 2, 8, 1, 0, 0, 0,
				new Insets(6, 6, 6, 6));
		contentPane.add(editReadScriptButton);

		editWriteScriptLabel = new JLabel(getResource("OptionsDialog.ScriptsTab.scriptFileSaveLabel"));
		editWriteScriptLabel.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(editWriteScriptLabel, gBC, gBL, GridBagConstraints.WEST, 0, 0, 9, 1, 1, 0, 0,
				new Insets(6, 40, 6, 6));
		contentPane.add(editWriteScriptLabel);

		editWriteScriptField = new JTextField(10);
		editWriteScriptField.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(editWriteScriptField, gBC, gBL, GridBagConstraints.WEST, 2, 1, 9, 1, 1, 1, 0,
				new Insets(6, 0, 6, 6));
		contentPane.add(editWriteScriptField);

		editWriteScriptButton = new JButton(getResource("OptionsDialog.ScriptsTab.browseButton"));
		editWriteScriptButton.setFont(Utils.DEFAULT_FONT);
		editWriteScriptButton.addActionListener(this);
		Utils.setConstraints(editWriteScriptButton, gBC, gBL, GridBagConstraints.WEST, 0, 2, 9, 1, 0, 0, 0,
				new Insets(6, 6, 6, 6));
		contentPane.add(editWriteScriptButton);
	}

	private void addReadScript(Container contentPane, ButtonGroup buttonGroup) {
		readScriptRadio = new JRadioButton(getResource("OptionsDialog.ScriptsTab.readScriptRadioText"));
		readScriptRadio.setFont(Utils.DEFAULT_FONT);
		readScriptRadio.addActionListener(new EnableOrDisableListener());
		// Read is also the default script mode, as in the image tab.
		readScriptRadio.setSelected(true);
		buttonGroup.add(readScriptRadio);
		Utils.setConstraints(readScriptRadio, gBC, gBL, GridBagConstraints.WEST, 0, 0, 4, 1, 0, 0, 0,
				new Insets(6, 20, 6, 6));
		contentPane.add(readScriptRadio);

		readScriptLabel = new JLabel(getResource("OptionsDialog.ScriptsTab.scriptFileLabel"));
		readScriptLabel.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(readScriptLabel, gBC, gBL, GridBagConstraints.WEST, 0, 0, 5, 1, 1, 0, 0,
				new Insets(6, 40, 6, 6));
		contentPane.add(readScriptLabel);

		readScriptField = new JTextField(10);
		readScriptField.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(readScriptField, gBC, gBL, GridBagConstraints.WEST, 2, 1, 5, 1, 1, 1, 0,
				new Insets(6, 0, 6, 6));
		contentPane.add(readScriptField);

		readScriptButton = new JButton(getResource("OptionsDialog.ScriptsTab.browseButton"));
		readScriptButton.setFont(Utils.DEFAULT_FONT);
		readScriptButton.addActionListener(this);
		Utils.setConstraints(readScriptButton, gBC, gBL, GridBagConstraints.WEST, 2, 2, 5, 1, 0, 0, 0,
				new Insets(6, 6, 6, 6));
		contentPane.add(readScriptButton);
	}

	/**
	 * Write mode has one target file; okToContinue later resolves a relative name against the
	 * install directory.
	 */
	private void addWriteScript(Container contentPane, ButtonGroup buttonGroup) {
		writeScriptRadio = new JRadioButton(getResource("OptionsDialog.ScriptsTab.createScriptRadioText"));
		writeScriptRadio.setFont(Utils.DEFAULT_FONT);
		writeScriptRadio.addActionListener(new EnableOrDisableListener());
		buttonGroup.add(writeScriptRadio);
		Utils.setConstraints(writeScriptRadio, gBC, gBL, GridBagConstraints.WEST, 0, 0, 2, 1, 0, 0, 0,
				new Insets(6, 20, 6, 6));
		contentPane.add(writeScriptRadio);

		writeScriptLabel = new JLabel(getResource("OptionsDialog.ScriptsTab.scriptFileLabel"));
		writeScriptLabel.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(writeScriptLabel, gBC, gBL, GridBagConstraints.WEST, 0, 0, 3, 1, 1, 0, 0,
				new Insets(6, 40, 6, 6));
		contentPane.add(writeScriptLabel);

		writeScriptField = new JTextField(10);
		writeScriptField.setFont(Utils.DEFAULT_FONT);
		Utils.setConstraints(writeScriptField, gBC, gBL, GridBagConstraints.WEST, 2, 1, 3, 1, 1, 1, 0,
				new Insets(6, 0, 6, 6));
		contentPane.add(writeScriptField);

		writeScriptButton = new JButton(getResource("OptionsDialog.ScriptsTab.browseButton"));
		writeScriptButton.setFont(Utils.DEFAULT_FONT);
		writeScriptButton.addActionListener(this);
		Utils.setConstraints(writeScriptButton, gBC, gBL, GridBagConstraints.WEST, 0, 2, 3, 1, 0, 0, 0,
				new Insets(6, 6, 6, 6));
		contentPane.add(writeScriptButton);
	}

	/**
	 * Initializes the dialog's fields according to the current parameters.
	 */
	private void initializeFields() {
		// The script checkbox is ticked when any of the three script modes is stored, and the
		// image checkbox when reading, creating or add-fixes is stored.
		Parameters params = Utils.getParams();
		final boolean editScript = params.isEditScript();
		final boolean writeScript = params.isWriteScript();
		final boolean readScript = params.isReadScript();
		final boolean imageInstall = params.isReadImage();
		final boolean writeImage = params.isCreateImageRadioSelected();
		final boolean addFixes = params.isAddFixes();
		scriptCheckBox.setSelected(editScript || writeScript || readScript);
		imageCheckBox.setSelected(imageInstall || writeImage || addFixes);
		// The Scripts tab is chosen here first; the image test further down runs later, so with
		// both a script and an image mode stored, the Images tab ends up selected.
		if (scriptCheckBox.isSelected()) {
			editScriptRadio.setEnabled(true);
			writeScriptRadio.setEnabled(true);
			readScriptRadio.setEnabled(true);
			// select the scripts tab
			tabbedPane.setSelectedIndex(SCRIPTS_TAB_IDX);
		}
		// Modes are tested edit, write, read, and only the first true one is shown. setSelected
		// fires no ActionEvent, so EnableOrDisableListener does not run, and borders and button
		// sizes keep what enableOrDisableFields set before.
		if (editScript) {
			editScriptRadio.setSelected(true);
			editReadScriptField.setEnabled(true);
			editReadScriptField.setText(params.getReadScript());
			editWriteScriptField.setEnabled(true);
			editWriteScriptField.setText(params.getWriteScript());
			editWriteScriptButton.setEnabled(true);
			editReadScriptButton.setEnabled(true);
			editReadScriptLabel.setEnabled(true);
		} else if (writeScript) {
			writeScriptRadio.setSelected(true);
			writeScriptField.setEnabled(true);
			writeScriptField.setText(params.getWriteScript());
			writeScriptButton.setEnabled(true);
			writeScriptLabel.setEnabled(true);
		} else if (readScript) {
			readScriptRadio.setSelected(true);
			readScriptField.setEnabled(true);
			readScriptField.setText(params.getReadScript());
			readScriptButton.setEnabled(true);
			readScriptLabel.setEnabled(true);
		}
		if (imageCheckBox.isSelected()) {
			writeImageRadio.setEnabled(true);
			readImageRadio.setEnabled(true);
		}
		if (writeImage || imageInstall) {
			tabbedPane.setSelectedIndex(IMAGE_TAB_IDX);
		}
		// Write wins over read here too; the stored platform code is turned back into a combo
		// index through Utils.getIndexOfPlatform.
		if (writeImage) {
			writeImageRadio.setSelected(true);
			writeImageField.setEnabled(true);
			writeImageField.setText(params.getCreateImagePath());
			writeImageFixesCheckBox.setEnabled(true);
			writeImageFixesCheckBox.setSelected(params.isAddFixes());
			platformsCombo.setEnabled(true);
			platformsCombo.setSelectedIndex(Utils.getIndexOfPlatform(params.getImagePlatform()));
			writeImageButton.setEnabled(true);
			writeImageLabel.setEnabled(true);
			writeImagePlarfromLabel.setEnabled(true);
		} else if (imageInstall) {
			readImageRadio.setSelected(true);
			readImageButton.setSelected(true);
			readImageField.setEnabled(true);
			readImageField.setText(params.getReadImageName());
			readImageLabel.setEnabled(true);
		}
	}

	/**
	 * Recomputes the enabled state of every control from the current checkbox and radio selection;
	 * a group is active only when its tab checkbox and its own radio are both selected. Active
	 * fields get a border in the default colour and inactive ones the disabled colour, while
	 * buttons get a 1-pixel border when active and a 0-width one otherwise. Example: script
	 * checkbox ticked with read selected enables only the read label, field and button of the
	 * script groups.
	 */
	private void enableOrDisableFields() {
		writeScriptRadio.setEnabled(isScriptInstall());
		readScriptRadio.setEnabled(isScriptInstall());
		editScriptRadio.setEnabled(isScriptInstall());
		writeScriptLabel.setEnabled(isWriteScript());
		writeScriptField.setEnabled(isWriteScript());
		Color writeScriptFieldColor = isWriteScript() ? ColorConstants.DEFAULT_DELITE_COLOR
				: ColorConstants.DEFAULT_DISABLED_COLOR;
		writeScriptField
				.setBorder(BorderFactory.createLineBorder(writeScriptFieldColor, 1));
		writeScriptButton.setEnabled(isWriteScript());
		// Button size is reapplied on every call, before the border is replaced.
		Utils.setButtonSize(writeScriptButton);
		writeScriptButton.setBorder(BorderFactory.createLineBorder(
				ColorConstants.DEFAULT_DELITE_COLOR, isWriteScript() ? 1 : 0));
		readScriptLabel.setEnabled(isReadScript());
		readScriptField.setEnabled(isReadScript());
		Color readScriptFieldColor = isReadScript() ? ColorConstants.DEFAULT_DELITE_COLOR
				: ColorConstants.DEFAULT_DISABLED_COLOR;
		readScriptField.setBorder(BorderFactory.createLineBorder(readScriptFieldColor, 1));
		readScriptButton.setEnabled(isReadScript());
		Utils.setButtonSize(readScriptButton);
		readScriptButton.setBorder(BorderFactory.createLineBorder(
				ColorConstants.DEFAULT_DELITE_COLOR, isReadScript() ? 1 : 0));
		editReadScriptLabel.setEnabled(isEditScript());
		editReadScriptField.setEnabled(isEditScript());
		Color editReadeScriptFieldColor = isEditScript() ? ColorConstants.DEFAULT_DELITE_COLOR
				: ColorConstants.DEFAULT_DISABLED_COLOR;
		editReadScriptField
				.setBorder(BorderFactory.createLineBorder(editReadeScriptFieldColor, 1));
		editReadScriptButton.setEnabled(isEditScript());
		Utils.setButtonSize(editReadScriptButton);
		editReadScriptButton.setBorder(BorderFactory.createLineBorder(
				ColorConstants.DEFAULT_DELITE_COLOR, isEditScript() ? 1 : 0));
		editWriteScriptLabel.setEnabled(isEditScript());
		editWriteScriptField.setEnabled(isEditScript());
		Color editWriteScriptFieldColor = isEditScript() ? ColorConstants.DEFAULT_DELITE_COLOR
				: ColorConstants.DEFAULT_DISABLED_COLOR;
		editWriteScriptField.setBorder(
				BorderFactory.createLineBorder(editWriteScriptFieldColor, 1));
		editWriteScriptButton.setEnabled(isEditScript());
		Utils.setButtonSize(editWriteScriptButton);
		editWriteScriptButton.setBorder(BorderFactory.createLineBorder(
				ColorConstants.DEFAULT_DELITE_COLOR, isEditScript() ? 1 : 0));
		// The image radios follow only the image checkbox, whichever of them is selected.
		final boolean isImageInstall = imageCheckBox.isSelected();
		writeImageRadio.setEnabled(isImageInstall);
		readImageRadio.setEnabled(isImageInstall);
		writeImageLabel.setEnabled(isWriteImage());
		writeImageFixesCheckBox.setEnabled(isWriteImage());
		writeImageField.setEnabled(isWriteImage());
		Color writeImageFieldColor = isWriteImage() ? ColorConstants.DEFAULT_DELITE_COLOR
				: ColorConstants.DEFAULT_DISABLED_COLOR;
		writeImageField.setBorder(BorderFactory.createLineBorder(writeImageFieldColor, 1));
		writeImageButton.setEnabled(isWriteImage());
		Utils.setButtonSize(writeImageButton);
		writeImageButton.setBorder(BorderFactory.createLineBorder(
				ColorConstants.DEFAULT_DELITE_COLOR, isWriteImage() ? 1 : 0));
		writeImagePlarfromLabel.setEnabled(isWriteImage());
		platformsCombo.setEnabled(isWriteImage());
		readImageLabel.setEnabled(isReadImage());
		readImageField.setEnabled(isReadImage());
		Color readImageFieldColor = isReadImage() ? ColorConstants.DEFAULT_DELITE_COLOR
				: ColorConstants.DEFAULT_DISABLED_COLOR;
		readImageField.setBorder(BorderFactory.createLineBorder(readImageFieldColor, 1));
		readImageButton.setEnabled(isReadImage());
		Utils.setButtonSize(readImageButton);
		readImageButton.setBorder(BorderFactory.createLineBorder(
				ColorConstants.DEFAULT_DELITE_COLOR, isReadImage() ? 1 : 0));
	}

	private boolean isScriptInstall() {
		return scriptCheckBox.isSelected();
	}

	/**
	 * Each mode predicate combines the tab checkbox with its radio, so a radio left selected
	 * counts as off while its checkbox is unticked.
	 */
	private boolean isWriteScript() {
		return (isScriptInstall() && writeScriptRadio.isSelected());
	}

	private boolean isReadScript() {
		return isScriptInstall() && readScriptRadio.isSelected();
	}

	private boolean isEditScript() {
		return (isScriptInstall() && editScriptRadio.isSelected());
	}

	private boolean isWriteImage() {
		return imageCheckBox.isSelected() && writeImageRadio.isSelected();
	}

	private boolean isReadImage() {
		return imageCheckBox.isSelected() && readImageRadio.isSelected();
	}

	/**
	 * Creates the footer panel with the OK and Cancel buttons and binds the
	 * ENTER and ESCAPE keys to them.
	 * 
	 * @return the footer panel
	 */
	private JPanel createFooterPanel() {
		// ENTER and ESCAPE are bound on the root pane at the end, so they act like OK and Cancel
		// anywhere in the window.
		JPanel footerPanel = new JPanel();
		footerPanel.setLayout(gBL);
		Utils.setConstraints(footerPanel, gBC, gBL, GridBagConstraints.WEST, 1, 0, -1, 2, 0, 0, 0, null);

		JSeparator sep = new JSeparator();
		Utils.setConstraints(sep, gBC, gBL, GridBagConstraints.NORTH, 2, 0, 0, 1, 0, 1, 0,
				new Insets(4, 2, 4, 2));
		footerPanel.add(sep);

		// empty space that pushes the buttons to the right
		Canvas emptySpace = new Canvas();
		Utils.setConstraints(emptySpace, gBC, gBL, GridBagConstraints.CENTER, 2, 0, 1, 1, 1, 1, 1,
				new Insets(6, 6, 6, 0));
		footerPanel.add(emptySpace);
		// Caption is fixed text; minimum and preferred size both come from DeliteCustomPainter so
		// the two footer buttons match.
		JButton okButton = new JButton("OK");
		okButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
		okButton.setFont(Utils.DEFAULT_DELITE_FONT);
		okButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
		// The dialog closes only if okToContinue accepts. On false it stays open, so the user can
		// correct the input or press OK again after a location prompt.
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (okToContinue()) {
					setVisible(false);
				}
			}
		});
		Utils.setConstraints(okButton, gBC, gBL, GridBagConstraints.EAST, 0, 1, 1, 1, 1, 0, 0,
				new Insets(2, 6, 6, 6));
		footerPanel.add(okButton);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
		cancelButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
		cancelButton.setFont(Utils.DEFAULT_DELITE_FONT);
		cancelButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
		// Cancel only hides the dialog and changes no parameters; values applied by an earlier OK
		// press that then returned false stay applied.
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		Utils.setConstraints(cancelButton, gBC, gBL, GridBagConstraints.EAST, 0, 2, 1, 1, 1, 0, 0,
				new Insets(2, 6, 6, 6));
		footerPanel.add(cancelButton);

		// To use ENTER key as default button
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				"ok");
		// Same logic as the OK button, so ENTER validates and closes exactly as a click would.
		getRootPane().getActionMap().put("ok", new AbstractAction() {

			private static final long serialVersionUID = -1814935631345296971L;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (okToContinue()) {
					setVisible(false);
				}
			}
		});
		// To use ESCAPE key as cancel button
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"cancel");
		// ESCAPE behaves like Cancel.
		getRootPane().getActionMap().put("cancel", new AbstractAction() {

			private static final long serialVersionUID = 3647024019275012282L;

			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		return footerPanel;
	}

	/**
	 * Validates the selected script mode first, then the selected image mode, and returns true
	 * only when both pass; each failed check shows an error through the GUI and returns false.
	 * Each passing branch writes its choice into the parameters at once, so a passing script step
	 * stays applied even if the image step then fails. The image step runs second, so its
	 * skipProxyPanel call is the one that remains.
	 */
	private boolean okToContinue() {
		if (isWriteScript()) {
			SUMLogger.logDebug("[OptionsDialog] A script file will be created.");
			String scriptName = writeScriptField.getText();
			// FileNameChecker.check yields the literal "OK" for an acceptable name and otherwise a
			// message, which is shown to the user as is.
			String resultFromFileNameChecker = FileNameChecker.check(scriptName);
			scriptFile = new File(scriptName);
			if ("".equals(scriptName)) {
				SUMLogger.logDebug("[OptionsDialog] Error! The script name field cannot be empty!");
				gui.showOKDialog(getResource("OptionsDialog.ScriptsTab.scriptFileNotSpecified"), "error");
				return false;
			} else if (!"OK".equals(resultFromFileNameChecker)) {
				SUMLogger.logDebug("[OptionsDialog] Error! The script name contains forbidden characters!");
				gui.showOKDialog(resultFromFileNameChecker, "error");
				return false;
			} else {
				// A relative name never passes directly: the user is offered the same name inside
				// the install directory, and the method returns false either way. Example:
				// script.txt with install directory /opt/inst proposes /opt/inst/script.txt; after
				// confirming, the field holds that absolute path and the next OK press gets past
				// this test. After declining, the field keeps the relative name, so the next OK
				// press asks again.
				if (!scriptFile.isAbsolute()) {
					File installDir = new File(Utils.getInstallDir());
					SUMLogger.logDebug(
							"[OptionsDialog] The Update Manager bootstrapper directory is: " + installDir.getAbsolutePath());
					// set the default directory to SUM directory
					File newScriptFile = new File(installDir, scriptName);
					int choice = gui.showYesNoDialog(String.format(getResource("OptionsDialog.ScriptsTab.scriptWriteLocation"),
							scriptName, newScriptFile.getAbsolutePath()));

					// 2: the user confirmed
					if (2 == choice) {
						// change both the name and the directory
						scriptFile = newScriptFile;
						// display the new file name and path in the text field
						parentDir = installDir;
						writeScriptField.setText(scriptFile.getAbsolutePath());
					}
					SUMLogger.logDebug("[OptionsDialog] The actual script path will be: " + scriptFile.getAbsolutePath());
					// in any case should click on OK again to continue
					return false;
				}
				// Parent of the absolute path; canBeCreated below creates it when it is missing.
				parentDir = scriptFile.getParentFile();
				// Asked only once per dialog because of overwriteScript; declining keeps the
				// dialog open with the field unchanged.
				if (scriptFile.exists() && !overwriteScript) {
					int choice = gui.showYesNoDialog(String.format(getResource("OptionsDialog.ScriptsTab.writeScriptExists"),
							scriptFile.getAbsolutePath()));
					if (2 == choice) {
						SUMLogger.logDebug("[OptionsDialog] WARNING! The image file " + scriptFile + " will overwrite a file with the same name!");
						overwriteScript = true;
					} else {
						return false;
					}
				}
				// check for existence
				if (!canBeCreated(parentDir.getAbsolutePath())) {
					gui.showOKDialog(getResource("OptionsDialog.ImagesTab.couldNotBeCreated"), "error");
					return false;
				} else if (!canWriteIn(parentDir.getAbsolutePath())) {
					// check for write permissions
					gui.showOKDialog(getResource("OptionsDialog.ImagesTab.noWritePermission"), "error");
					return false;
				}
				// Script modes keep the proxy panel; only read-image skips it.
				Utils.getParams().skipProxyPanel(false);
				ParameterUtils.setParamsForScriptWrite(scriptFile);
			}
		} else if (isReadScript()) {
			// Read mode needs an existing file; a relative name is resolved by File against the
			// working directory, with no install-directory prompt.
			String scriptName = readScriptField.getText();
			String resultFromFileNameChecker = FileNameChecker.check(scriptName);
			if ("".equals(scriptName)) {
				// empty file name not allowed
				gui.showOKDialog(getResource("OptionsDialog.ScriptsTab.scriptFileNotSpecified"), "error");
				return false;
			} else if (!"OK".equals(resultFromFileNameChecker)) {
				gui.showOKDialog(resultFromFileNameChecker, "error");
				return false;
			} else if (!new File(scriptName).exists()) {
				// file does not exist
				gui.showOKDialog(String.format(getResource("OptionsDialog.ScriptsTab.readScriptFileNotExist"),
						new File(scriptName).getAbsolutePath()), "error");
				return false;
			} else {
				// readScript loads the properties into the parameters and rebuilds the panels; the
				// branch continues whatever readScript returns.
				readScript(new File(scriptName).getAbsolutePath());
				Utils.getParams().skipProxyPanel(false);// enable the proxy
														// panel
				ParameterUtils.setParamsForScriptRead(scriptName);
			}
		} else if (isEditScript()) {
			// The read file is checked for emptiness, characters and existence, but the save file
			// only for emptiness and characters; its directory is not probed here.
			String readScriptName = editReadScriptField.getText();
			String writeScriptName = editWriteScriptField.getText();
			String resultFromFileNameCheckerRead = FileNameChecker.check(readScriptName);
			String resultFromFileNameCheckerWrite = FileNameChecker.check(writeScriptName);
			if ("".equals(readScriptName)) {
				// empty file name not allowed
				gui.showOKDialog(getResource("OptionsDialog.ScriptsTab.scriptFileEditNotSpecified"), "error");
				return false;
			} else if (!"OK".equals(resultFromFileNameCheckerRead)) {
				gui.showOKDialog(resultFromFileNameCheckerRead, "error");
				return false;
			} else if (!new File(readScriptName).exists()) {
				// file does not exist
				gui.showOKDialog(String.format(getResource("OptionsDialog.ScriptsTab.scriptFileEditNotExist"),
						new File(readScriptName).getAbsolutePath()), "error");
				return false;
			} else if ("".equals(writeScriptName)) {
				// empty file name not allowed
				gui.showOKDialog(getResource("OptionsDialog.ScriptsTab.scriptFileSaveNotSpecified"), "error");
				return false;
			} else if (!"OK".equals(resultFromFileNameCheckerWrite)) {
				gui.showOKDialog(resultFromFileNameCheckerWrite, "error");
				return false;
			} else {
				// The source script is loaded first, then ParameterUtils records both names.
				readScript(new File(readScriptName).getAbsolutePath());
				Utils.getParams().skipProxyPanel(false);// enable the proxy
														// panel
				ParameterUtils.setParamsForEditScript(readScriptName, writeScriptName);
			}
		}
		// image
		if (isWriteImage()) {
			// Same sequence as script writing: relative-name prompt, overwrite confirmation,
			// directory creation and write probe.
			SUMLogger.logDebug("[OptionsDialog] An image file will be created.");
			String imageName = writeImageField.getText();
			String resultFromFileNameChecker = FileNameChecker.check(imageName);
			imageFile = new File(imageName);
			if ("".equals(imageName)) {
				SUMLogger.logDebug("[OptionsDialog] Error! The image name field cannot be empty!");
				gui.showOKDialog(getResource("OptionsDialog.ImagesTab.imageFileWriteNotSpecified"), "error");
				return false;
			} else if (!"OK".equals(resultFromFileNameChecker)) {
				SUMLogger.logDebug("[OptionsDialog] Error! The image name contains forbidden characters!");
				gui.showOKDialog(resultFromFileNameChecker, "error");
				return false;
			} else {
				if (!imageFile.isAbsolute()) {
					File installDir = new File(Utils.getInstallDir());
					SUMLogger.logDebug(
							"[OptionsDialog] The UpdateManager bootstrapper directory is: " + installDir.getAbsolutePath());
					File newImageFile = new File(installDir, imageName);
					int choice = gui.showYesNoDialog(String.format(getResource("OptionsDialog.ImagesTab.imageWriteLocation"),
							imageName, newImageFile.getAbsolutePath()));
					// 2: the user confirmed
					if (2 == choice) {
						// change both the name and the path
						imageFile = newImageFile;
						// display the new image name in the text field
						parentDir = installDir;
						writeImageField.setText(imageFile.getAbsolutePath());
					}
					SUMLogger.logDebug("[OptionsDialog] The actual image path will be: " + imageFile.getAbsolutePath());
					// in any case should click on OK again to continue
					return false;
				}
				parentDir = imageFile.getParentFile();
				if (imageFile.exists() && !overwriteImage) {
					int choice = gui.showYesNoDialog(String.format(getResource("OptionsDialog.ImagesTab.imageFileWriteExist"),
							imageFile.getAbsolutePath()));
					if (2 == choice) {
						SUMLogger.logDebug("[OptionsDialog] WARNING! The image file " + imageFile + " will overwrite a file with the same name!");
						overwriteImage = true;
					} else {
						return false;
					}
				}
				// check for existence
				if (!canBeCreated(parentDir.getAbsolutePath())) {
					gui.showOKDialog(getResource("OptionsDialog.ImagesTab.couldNotBeCreated"), "error");
					return false;
				} else if (!canWriteIn(parentDir.getAbsolutePath())) {
					// check for write permissions
					gui.showOKDialog(getResource("OptionsDialog.ImagesTab.noWritePermission"), "error");
					return false;
				}
				Utils.getParams().skipProxyPanel(false);
				// The combo index picks the code from the platform-code array. This branch returns
				// true directly, because the final test below concerns only the case where both
				// checkboxes are off.
				ParameterUtils.setParamsForImageWrite(imageFile,
						Utils.getPlatformCodes()[platformsCombo.getSelectedIndex()],
						writeImageFixesCheckBox.isSelected());
				return true;
			}
		} else if (isReadImage()) {
			// Same checks as read-script mode, but the image file itself is not opened here.
			String readImageName = readImageField.getText();
			String resultFromFileNameChecker = FileNameChecker.check(readImageName);
			if ("".equals(readImageName)) {
				// empty file name not allowed
				gui.showOKDialog(getResource("OptionsDialog.ImagesTab.imageFileReadNotSpecified"), "error");
				return false;
			} else if (!"OK".equals(resultFromFileNameChecker)) {
				gui.showOKDialog(resultFromFileNameChecker, "error");
				return false;
			} else if (!new File(readImageName).exists()) {
				// file does not exist
				gui.showOKDialog(String.format(getResource("OptionsDialog.ImagesTab.imageFileReadNotExist"),
						new File(readImageName).getAbsolutePath()), "error");
				return false;
			} else {
				// Reading an image is the only choice that skips the proxy panel.
				Utils.getParams().skipProxyPanel(true);
				ParameterUtils.setParamsForImageRead(readImageName);
			}
		}
		// Reached with both checkboxes off, or after a passing step with no write-image mode; only
		// the first case resets the proxy flag here.
		if (!scriptCheckBox.isSelected() && !imageCheckBox.isSelected()) {
			// will enable the proxy panel if no image or script was selected
			Utils.getParams().skipProxyPanel(false);
		}
		return true;
	}

	/**
	 * Loads the file as java.util.Properties, hands them to the parameters and rebuilds the panels
	 * through the manager. A read failure is shown but not returned, so set then receives whatever
	 * was loaded, possibly nothing. Returns false only when set throws IllegalArgumentException,
	 * whose text is shown too.
	 */
	private boolean readScript(String filename) {
		String scriptName;
		scriptName = filename;

		// try to open the file "filename" and read
		// the properties from it. This is all done via the
		// java.util.Properties class
		Properties props = new Properties();

		// try-with-resources closes the stream even when load throws.
		try (FileInputStream in = new FileInputStream(scriptName)) {
			props.load(in);
		} catch (IOException e) {
			gui.showOKDialog(e.toString(), "error");
		}

		try {
			Utils.getParams().set(props);
			// Panels are rebuilt only after set succeeds, so they show the values just loaded.
			manager.reinitPanels();
			return true;
		} catch (IllegalArgumentException e) {
			gui.showOKDialog(e.toString(), "error");
		}
		return false;
	}

	/**
	 * Every label and message of the dialog is looked up by key through this method.
	 */
	private String getResource(String key) {
		return Utils.getResource(key);
	}

	/**
	 * Handles the six browse buttons, the only components with the dialog itself as listener;
	 * checkboxes and radios use EnableOrDisableListener. An empty result means the chooser was
	 * cancelled or failed, and the field keeps its text.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(writeScriptButton)) {
			String fileName = openFileBrowser();
			if (!"".equals(fileName))
				writeScriptField.setText(fileName);
		} else if (e.getSource().equals(readScriptButton)) {
			String fileName = openFileBrowser();
			if (!"".equals(fileName))
				readScriptField.setText(fileName);
		} else if (e.getSource().equals(editReadScriptButton)) {
			String fileName = openFileBrowser();
			if (!"".equals(fileName))
				editReadScriptField.setText(fileName);
		} else if (e.getSource().equals(editWriteScriptButton)) {
			String fileName = openFileBrowser();
			if (!"".equals(fileName))
				editWriteScriptField.setText(fileName);
		} else if (e.getSource().equals(writeImageButton)) {
			String fileName = openFileBrowser();
			if (!"".equals(fileName))
				writeImageField.setText(fileName);
		} else if (e.getSource().equals(readImageButton)) {
			String fileName = openFileBrowser();
			if (!"".equals(fileName))
				readImageField.setText(fileName);
		}
	}

	/**
	 * Opens a file browser in the system's look and feel and restores the
	 * previous look and feel afterwards.
	 * 
	 * @return the absolute path of the selected file, or an empty string if no
	 *         file was selected
	 */
	private String openFileBrowser() {
		// The look and feel is global to UIManager, so the current one is saved and set back on
		// both the approve and the cancel path.
		LookAndFeel currentLookAndFeel = UIManager.getLookAndFeel();
		try {
			// set look and feel to system's look and feel, so the file browser
			// will always show the correct format.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			// create a file browser
			JFileChooser fileChooser = new JFileChooser();
			// Blocks until the chooser closes; this dialog is its parent window.
			if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				// set the look and feel to the default one
				UIManager.setLookAndFeel(currentLookAndFeel);
				return fileChooser.getSelectedFile().getAbsolutePath();
			}
			// if selection was not performed, still need to reset to default
			// LaF
			UIManager.setLookAndFeel(currentLookAndFeel);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException e) {
			SUMLogger.logError("[openFileBrowser] There was an error during opening of the file browser. ", e);
		}
		// Returned on cancel and on a look-and-feel error, which is only logged.
		return "";
	}

	/**
	 * Shared by both checkboxes and all five radios; any click recomputes the whole enabled state
	 * instead of tracking which control changed.
	 */
	private class EnableOrDisableListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			enableOrDisableFields();
		}
	}

	/**
	 * Creates {@code dir} if it doesn't exist.
	 * 
	 * @param dir
	 *            the directory to be created
	 * @return whether the directory already existed or was created
	 *         successfully.
	 */
	private boolean canBeCreated(String dir) {
		// mkdirs also creates missing parent directories; false means the directory is absent and
		// could not be made.
		File dirFile = new File(dir);
		return dirFile.exists() || dirFile.mkdirs();
	}

	/**
	 * @param dir
	 *            the directory to check
	 * @return whether there is permission to create a temporary file in
	 *         "dir".
	 */
	private boolean canWriteIn(String dir) {
		// Tests writability by creating a temporary file named temp…txt in dir, writing the bytes
		// of "test" and deleting it. Failing to create or write returns false, while a failed
		// delete is only logged and the result is still true.
		String text = "test";
		File tempFile;
		try {
			// createTempFile throws IOException when the directory is missing or not writable,
			// which is how a permission problem shows up here.
			tempFile = File.createTempFile("temp", ".txt", new File(dir));
		} catch (IOException e) {
			SUMLogger.logError("[OptionsDialog] Cannot write in the given directory: " + dir, e);
			return false;
		}
		try (FileOutputStream fop = new FileOutputStream(tempFile)) {
			// get the content in bytes
			byte[] bytesArray = text.getBytes();
			fop.write(bytesArray);
			fop.flush();
		} catch (FileNotFoundException e) {
			SUMLogger.logError("[OptionsDialog] Cannot write in the given directory: " + dir, e);
			return false;
		} catch (IOException e1) {
			SUMLogger.logError("[OptionsDialog] Cannot write in the temp file: " + tempFile, e1);
			return false;
		}
		// At this point the directory should be writable
		if (!FileUtilsLauncher.deleteFileRelax(tempFile)) {
			// A new Throwable supplies a stack trace for the log, since no exception was thrown
			// here.
			SUMLogger.logError("[OptionsDialog] Cannot delete the created temp file: " + tempFile, new Throwable());
		}
		return true;
	}
}
