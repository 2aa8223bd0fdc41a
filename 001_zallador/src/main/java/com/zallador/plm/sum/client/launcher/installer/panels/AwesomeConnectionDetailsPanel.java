/*
 * A connection settings page in the installer GUI, where the user enters login credentials, picks
 * an HTTP or SOCKS proxy (or none) and applies them. init copies the stored values out of
 * Parameters, and setupUI builds the form from those copies. Apply writes the fields back through
 * saveAllStats and then runs a SwingWorker that checks credentials, pings the update server, saves
 * the configuration and switches between online and offline mode, reporting each step to a
 * progress dialog. Auto-detect runs a second worker that takes the next proxy from a detected list
 * and fills the proxy fields with it.
 */
package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.AutoDetectProxyThread;
import com.zallador.plm.sum.client.launcher.installer.DeliteCustomPainter;
import com.zallador.plm.sum.client.launcher.installer.DelitePasswordFieldUI;
import com.zallador.plm.sum.client.launcher.installer.DeliteTextFieldUI;
import com.zallador.plm.sum.client.launcher.installer.HintPasswordField;
import com.zallador.plm.sum.client.launcher.installer.HintTextField;
import com.zallador.plm.sum.client.launcher.installer.LicenseAgreementService;
import com.zallador.plm.sum.client.launcher.installer.MainImage;
import com.zallador.plm.sum.client.launcher.installer.NetworkProxy;
import com.zallador.plm.sum.client.launcher.installer.Parameters;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.dialogs.AutodetectProxyDialog;
import com.zallador.plm.sum.client.launcher.installer.dialogs.DeveloperDialog;
import com.zallador.plm.sum.client.launcher.installer.dialogs.LicenseDialog;
import com.zallador.plm.sum.client.launcher.installer.dialogs.SaveSettingsProgressDialog;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.Downloader;
import com.zallador.plm.sum.client.launcher.utils.Pair;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

/**
 * The panel adjusts the connection settings of the program. It decides:
 * connecting to internet, change proxy or working offline.
 * <br> Methods manipulates with user data.
 */
public class AwesomeConnectionDetailsPanel extends AwesomeAbstractPanel implements Constants {

	private static final long serialVersionUID = 6901739982733894626L;

	private LicenseAgreementService licenseAgreementService = LicenseAgreementService.getInstance();

	private HintTextField empowerUserField;
	/**
	 * Loaded from Parameters in init and read only by setupUI to seed the field; a null array
	 * becomes empty text.
	 */
	private char[] empowerUserFieldText;

	private HintPasswordField empowerPassField;
	private char[] empowerPassFieldText;

	/**
	 * Each proxy field has a matching text value that init loads and setupUI uses as the field's
	 * starting content; edits reach Parameters only through saveAllStats.
	 */
	private HintTextField proxyHostField;
	private String proxyHostFieldText;

	private HintTextField proxyPortField;
	private String proxyPortFieldText;

	private HintTextField proxyUserField;
	private String proxyUserFieldText;

	private HintPasswordField proxyPassField;
	private char[] proxyPassFieldText;

	/**
	 * Both buttons are created in setupUI; the Enter key binding also clicks saveConfButton.
	 */
	private JButton autoDetectButton;
	private JButton saveConfButton;

	/**
	 * A new dialog is made on each auto-detect click and is shared with the background worker,
	 * which reports its result to it.
	 */
	private AutodetectProxyDialog autoDetectProxyDialog;

	private boolean connectionEstablished;
	//  ^-- represents actual state of connection with server
	private JRadioButton socksProxy;
	private JRadioButton httpProxy;
	/**
	 * Drives the starting radio selection: SOCKS when true, HTTP otherwise.
	 */
	private boolean isSocksSelected;

	/**
	 * Created anew on each Apply and read by the worker's process method, which runs on the event
	 * thread.
	 */
	private SaveSettingsProgressDialog dialog;

	/**
	 * Proxies found by the last detection run; it stays null until the first run.
	 */
	protected transient List<NetworkProxy> autoProxies;
	/**
	 * Position of the next proxy to take from autoProxies; it moves up by one after each
	 * successful pick and is never reset here.
	 */
	protected int autoProxiesIndex = 0;
	/**
	 * Null until setCurrentProxy runs; afterwards it is never null, because a null argument is
	 * replaced by DIRECT.
	 */
	private transient NetworkProxy currentProxy;

	/** {@inheritDoc} */
	@Override
	public void init() {
		// Must run before setupUI, because setupUI builds its fields from the values captured
		// here.
		Parameters params = Utils.getParams();

		hasPathBar = false;

		isConnectionButtonSelected = false;
		connectionLabelText = "connecting...";

		empowerUserFieldText = params.getEmpowerUser();
		empowerPassFieldText = params.getEmpowerPass();

		// Calling equals on the literal handles a null protocol, which then counts as HTTP.
		isSocksSelected = "SOCKS".equals(params.getproxyProtocol());

		proxyHostFieldText = params.getProxyHost();
		proxyPortFieldText = params.getProxyPort();
		proxyUserFieldText = params.getProxyUser();
		proxyPassFieldText = params.getProxyPass();
	}

	/** {@inheritDoc} */
	@Override
	public void setupUI() {
		// Lays out the panel itself in the shared grid-bag layout, filling both directions with
		// horizontal weight only.
		Utils.setConstraints(this, gBC, gBL, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, 0, 0, 1, 1, 1.0, 0.0, null);

		// WHEN_IN_FOCUSED_WINDOW makes these keys work wherever focus sits in the window, not only
		// when this panel is focused.
		InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Ctrl+Alt+Shift+F6 opens the developer dialog; plain Enter triggers Apply.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "VK_F6");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "yes");

		ActionMap actionMap = getActionMap();

		actionMap.put("VK_F6", new AbstractAction() {
			private static final long serialVersionUID = 4921465724521248723L;
			@Override
			public void actionPerformed(ActionEvent e) {

				DeveloperDialog dialog = new DeveloperDialog(MainImage.mainFrame, MainImage.mainFrame.getTitle());
				dialog.init(MainImage.mainFrame);
				dialog.setVisible(true);
			}
		});

		actionMap.put("yes", new AbstractAction() {
			private static final long serialVersionUID = 7075929248646855586L;
			@Override
			public void actionPerformed(ActionEvent e) {
				// Goes through doClick, so Enter follows exactly the same path as a mouse click on
				// Apply, including its listener.
				saveConfButton.doClick();
			}
		});

		int labelLength;
		int labelHeight;

		// Label sizes differ by platform: 95x24 on Windows and 110x23 elsewhere.
		if (Utils.isWindows()) {
			labelLength = 95;
			labelHeight = 24;
			int autodetectProxyButtonLength = 183;
		} else {
			labelLength = 110;
			labelHeight = 23;
			int autodetectProxyButtonLength = 210;
		}

		// Clears earlier children first, so a repeated setupUI call rebuilds the page instead of
		// adding a second copy.
		removeAll();
		addAwesomePanel();

		// The connection toggle stays disabled on this page.
		connectionButton.setEnabled(false);

		JLabel title = new JLabel("Connection Details", JLabel.LEFT);
		title.setFont(title.getFont().deriveFont(Font.BOLD, 16));
		title.setBackground(Color.WHITE);
		title.setForeground(DEFAULT_DELITE_COLOR);
		title.setMinimumSize(new Dimension(labelLength, labelHeight));
		title.setPreferredSize(new Dimension(labelLength, labelHeight));
		Utils.setConstraints(title, gBC, gBL, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
				0, 1, 1, 0, 0.0, 0.0, new Insets(6, 70, 0, 6));

		add(title);

		ImageIcon icon = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon-info-16.png");
		// The 16-pixel info icon is scaled to 20x20, and the scaled icon is reused for the second
		// info label below.
		Image modifiedImage = icon.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH);
		icon = new ImageIcon(modifiedImage);
		JLabel iconLabel = new JLabel(icon, JLabel.LEFT);
		Utils.setConstraints(iconLabel, gBC, gBL, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				0, 2, 1, 1, 0.0, 0.0, new Insets(28, 42, 0, 3));
		add(iconLabel);

		JTextArea pageDescription = new JTextArea(getResource("AwesomeConnectionDetailsPanel.descriptionText"));
		pageDescription.setEditable(false);
		pageDescription.setLineWrap(true);
		pageDescription.setWrapStyleWord(true);
		pageDescription.setFont(defaultFont);
		pageDescription.setFocusable(false);
		Utils.setConstraints(pageDescription, gBC, gBL, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
				0, 2, 1, 0, 0.0, 0.0, new Insets(6, 70, 0, 6));

		add(pageDescription);

		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(gBL);
		Utils.setConstraints(fieldsPanel, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				0, -1, 1, 0, 1.0, 0.0, new Insets(0, 0, 0, 0));

		Canvas emptyCanvas = new Canvas();
		Utils.setConstraints(emptyCanvas, gBC, gBL, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, 0, 0, 1, 0, 0.0, 0.0, new Insets(10, 70, 6, 0));
		fieldsPanel.add(emptyCanvas);

		// Empower credentials
		JLabel empowerUserLabel = new JLabel("Username", JLabel.LEFT);
		empowerUserLabel.setBackground(Color.WHITE);
		empowerUserLabel.setForeground(Color.BLACK);
		empowerUserLabel.setMinimumSize(new Dimension(labelLength, labelHeight));
		empowerUserLabel.setPreferredSize(new Dimension(labelLength, labelHeight));
		Utils.setConstraints(empowerUserLabel, gBC, gBL, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, 0, 2, 1, 1, 0.0, 0.0, new Insets(6, 70, 0, 100));
		fieldsPanel.add(empowerUserLabel);

		// Converts the char[] loaded in init to a String for display; null gives an empty field,
		// so only the hint shows.
		empowerUserField = new HintTextField(
				empowerUserFieldText != null ? new String(empowerUserFieldText) : "",
				"username", 20, empowerUserLabel);
		empowerUserField.setMinimumSize(empowerUserField.getPreferredSize());
		empowerUserField.setUI(new DeliteTextFieldUI());
		Utils.setConstraints(empowerUserField, gBC, gBL, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 0, 3, 1, 0, 1, 0, new Insets(0, 70, 6, 365));
		fieldsPanel.add(empowerUserField);

		JLabel empowerPassLabel = new JLabel("Password", JLabel.LEFT);
		empowerPassLabel.setBackground(Utils.getDefaultColor());
		empowerPassLabel.setForeground(Color.BLACK);
		empowerPassLabel.setMinimumSize(new Dimension(labelLength, labelHeight));
		empowerPassLabel.setPreferredSize(new Dimension(labelLength, labelHeight));
		Utils.setConstraints(empowerPassLabel, gBC, gBL, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, 1, 2, 1, 1, 0.0, 0.0, new Insets(6, 101, 0, 70));
		fieldsPanel.add(empowerPassLabel);

		empowerPassField = new HintPasswordField(
				empowerPassFieldText != null ? new String(empowerPassFieldText) : "",
				"password", 20, empowerPassLabel);
		empowerPassField.setMinimumSize(empowerPassField.getPreferredSize());
		empowerPassField.setUI(new DelitePasswordFieldUI());
		Utils.setConstraints(empowerPassField, gBC, gBL, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, 1, 3, 1, 0, 1, 0, new Insets(0, 101, 6, 70));
		fieldsPanel.add(empowerPassField);

		// The box is ticked only when the stored flag is exactly "Y"; any other value leaves it
		// unticked.
		JCheckBox checkbox = new JCheckBox("save credentials", Utils.getParams().getSaveCredentials().equals("Y"));
		// Writes "Y" or "N" to Parameters as soon as the box is toggled, independently of
		// saveAllStats and the Apply button.
		checkbox.addActionListener((e) -> {
			boolean status = checkbox.isSelected();
			Utils.getParams().setSaveCredentials(status ? "Y" : "N");
		});
		Utils.setConstraints(checkbox, gBC, gBL, GridBagConstraints.WEST,
				GridBagConstraints.NONE, -1, -1, 1, 0, 0.0, 0.0, new Insets(6, 70, 6, 0));
		fieldsPanel.add(checkbox);

		// Proxy configuration
		JLabel secondIconLabel = new JLabel(icon, JLabel.LEFT);
		Utils.setConstraints(secondIconLabel, gBC, gBL, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				0, 5, 1, 1, 0.0, 0.0, new Insets(28, 42, 6, 3));

		fieldsPanel.add(secondIconLabel);

		JTextArea connectionDetails = new JTextArea(getResource("AwsomeConnectionDetailsPanel.connectionText"));
		connectionDetails.setEditable(false);
		connectionDetails.setLineWrap(true);
		connectionDetails.setWrapStyleWord(true);
		connectionDetails.setFont(defaultFont);
		connectionDetails.setFocusable(false);
		Utils.setConstraints(connectionDetails, gBC, gBL, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
				0, 5, 1, 2, 0.0, 0.0, new Insets(6, 70, 0, 0));

		fieldsPanel.add(connectionDetails);

		// Protocol selection
		JPanel radioPanel = new JPanel();
		radioPanel.setLayout(gBL);
		ButtonGroup proxyRadios = new ButtonGroup();

		// The radio buttons must exist before the proxy fields below, because each field's enabled
		// state reads socksProxy and httpProxy; the radio listeners use the fields only when
		// clicked, after they are assigned.
		this.addProxyProtocolRadioButtons(proxyRadios, radioPanel);

		// With no stored host and no stored port, neither radio is selected, so every proxy field
		// below starts disabled.
		if (proxyHostFieldText.isEmpty() && proxyPortFieldText.isEmpty()) {
			proxyRadios.clearSelection();
		}

		Utils.setConstraints(radioPanel, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.LINE_START,
				0, 7, 1, 0, 1.0, 0.0, null);

		fieldsPanel.add(radioPanel);

		// Proxy host
		JLabel proxyHostLabel = new JLabel("Proxy host or IP", JLabel.LEFT);
		proxyHostLabel.setBackground(Utils.getDefaultColor());
		proxyHostLabel.setForeground(Color.BLACK);
		proxyHostLabel.setMinimumSize(new Dimension(labelLength, labelHeight));
		proxyHostLabel.setPreferredSize(new Dimension(labelLength, labelHeight));
		Utils.setConstraints(proxyHostLabel, gBC, gBL, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, 0, 8, 1, 1, 0.0, 0.0, new Insets(6, 70, 0, 100));

		fieldsPanel.add(proxyHostLabel);

		proxyHostField = new HintTextField(proxyHostFieldText, "hostname or IP",
				20, proxyHostLabel);
		// Enabled only while a protocol radio is selected; the same rule seeds the port, username
		// and password fields.
		proxyHostField.setEnabled(socksProxy.isSelected() || httpProxy.isSelected());
		proxyHostField.setMinimumSize(proxyHostField.getPreferredSize());
		proxyHostField.setUI(new DeliteTextFieldUI());
		Utils.setConstraints(proxyHostField, gBC, gBL, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 0, 9, 1, 0, 1.0, 0, new Insets(0, 70, 6, 365));

		fieldsPanel.add(proxyHostField);

		// Proxy username
		JLabel proxyUserLabel = new JLabel("Proxy username", JLabel.LEFT);
		proxyUserLabel.setBackground(Utils.getDefaultColor());
		proxyUserLabel.setForeground(Color.BLACK);
		proxyUserLabel.setMinimumSize(new Dimension(labelLength, labelHeight));
		proxyUserLabel.setPreferredSize(new Dimension(labelLength, labelHeight));
		Utils.setConstraints(proxyUserLabel, gBC, gBL, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, 1, 8, 1, 1, 0.0, 0.0, new Insets(6, 101, 0, 70));

		fieldsPanel.add(proxyUserLabel);

		proxyUserField = new HintTextField(proxyUserFieldText, "proxy username",
				20, proxyUserLabel);
		proxyUserField.setEnabled(socksProxy.isSelected() || httpProxy.isSelected());
		proxyUserField.setMinimumSize(proxyUserField.getPreferredSize());
		proxyUserField.setUI(new DeliteTextFieldUI());
		Utils.setConstraints(proxyUserField, gBC, gBL, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, 1, 9, 1, 0, 1.0, 0.0, new Insets(0, 101, 6, 70));
		fieldsPanel.add(proxyUserField);

		JLabel proxyPortLabel = new JLabel("Proxy port", JLabel.LEFT);
		proxyPortLabel.setBackground(Utils.getDefaultColor());
		proxyPortLabel.setForeground(Color.BLACK);
		proxyPortLabel.setMinimumSize(new Dimension(labelLength, labelHeight));
		proxyPortLabel.setPreferredSize(new Dimension(labelLength, labelHeight));
		Utils.setConstraints(proxyPortLabel, gBC, gBL, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, 0, 12, 1, 1, 0.0, 0.0, new Insets(10, 70, 0, 100));
		fieldsPanel.add(proxyPortLabel);

		proxyPortField = new HintTextField(proxyPortFieldText, "port",
				20, proxyPortLabel);
		proxyPortField.setEnabled(socksProxy.isSelected() || httpProxy.isSelected());
		proxyPortField.setMinimumSize(proxyPortField.getPreferredSize());
		proxyPortField.setUI(new DeliteTextFieldUI());
		Utils.setConstraints(proxyPortField, gBC, gBL, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, 0, 13, 1, 0, 1.0, 0, new Insets(0, 70, 0, 365));
		fieldsPanel.add(proxyPortField);

		JLabel proxyPassLabel = new JLabel("Proxy password", JLabel.LEFT);
		proxyPassLabel.setBackground(Utils.getDefaultColor());
		proxyPassLabel.setForeground(Color.BLACK);
		proxyPassLabel.setMinimumSize(new Dimension(labelLength, labelHeight));
		proxyPassLabel.setPreferredSize(new Dimension(labelLength, labelHeight));
		Utils.setConstraints(proxyPassLabel, gBC, gBL, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, 1, 12, 1, 1, 0.0, 0.0, new Insets(10, 101, 0, 70));
		fieldsPanel.add(proxyPassLabel);

		// The password arrives from init as char[] and is turned into a String for the field; null
		// gives an empty field.
		proxyPassField = new HintPasswordField(
				proxyPassFieldText != null ? new String(proxyPassFieldText) : "",
				"proxy password", 20, proxyPassLabel);
		proxyPassField.setEnabled(socksProxy.isSelected() || httpProxy.isSelected());
		proxyPassField.setMinimumSize(proxyPassField.getPreferredSize());
		proxyPassField.setUI(new DelitePasswordFieldUI());
		Utils.setConstraints(proxyPassField, gBC, gBL, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, 1, 13, 1, 0, 1, 0, new Insets(0, 101, 6, 70));
		fieldsPanel.add(proxyPassField);

		add(fieldsPanel);

		//Set autodetect and apply buttons
		JPanel functionButtonsPanel = new JPanel();
		functionButtonsPanel.setLayout(gBL);
		Utils.setConstraints(functionButtonsPanel, gBC, gBL, GridBagConstraints.SOUTH,
				GridBagConstraints.BOTH, 0, -1, 1, 0, 1.0, 1.0, null);

		autoDetectButton = new JButton(getResource("ProxyPanel.autoDetectButton"));
		autoDetectButton.setFont(Utils.DEFAULT_DELITE_FONT);
		autoDetectButton.setPreferredSize(new Dimension(220, 32));
		autoDetectButton.setMinimumSize(new Dimension(220, 32));
		autoDetectButton.setBorder(new LineBorder(Utils.getDefaultColor(), 1));
		// The button only starts the detection flow; the proxy fields are filled from the
		// background worker through proxyToData.
		autoDetectButton.addActionListener((event) -> {
			autoDetectProxyActionPerformed();
		});

		Utils.setConstraints(autoDetectButton, gBC, gBL, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, 0, 1, 1, 1, 0.0, 0.0, new Insets(10, 70, 0, 100));
		functionButtonsPanel.add(autoDetectButton);

		Canvas empty = new Canvas();
		Utils.setConstraints(empty, gBC, gBL, GridBagConstraints.WEST,
				GridBagConstraints.NONE, -1, 0, 1, 1, 1.0, 1.0, null);
		functionButtonsPanel.add(empty);

		// Labelled Apply; clicking it, or pressing Enter, runs saveSettingsActionPerformed.
		saveConfButton = new JButton("Apply");
		saveConfButton.setFont(Utils.DEFAULT_DELITE_FONT);
		saveConfButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
		saveConfButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
		saveConfButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
		saveConfButton.addActionListener((event) -> {
			saveSettingsActionPerformed();
		});

		Utils.setConstraints(saveConfButton, gBC, gBL, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, 0, 1, 1, 1, 0.0, 0.0, new Insets(20, 365, 0, 70));

		add(functionButtonsPanel);

		// Takes up the remaining space with full weight in both directions, which pushes the
		// content above it to the top.
		Canvas emptySpace = new Canvas();
		Utils.setConstraints(emptySpace, gBC, gBL, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				0, 12, 1, 1, 1.0, 1.0, null);
		add(emptySpace);
	}

	/**
	 * Instantiates and adds {@code HTTP} and {@code SOCKS} radiobuttons to GUI components
	 * @param buttonGroup instance of group of buttons
	 * @param radioPanel instance of radiopanel
	 */
	private void addProxyProtocolRadioButtons(ButtonGroup buttonGroup, JPanel radioPanel) {

		httpProxy = new JRadioButton("HTTP");
		// Exactly one radio starts selected from isSocksSelected; setupUI may clear both
		// afterwards.
		httpProxy.setSelected(!isSocksSelected);
		// HTTP enables all four proxy fields, including username and password.
		httpProxy.addActionListener((event) -> {
			proxyHostField.setEnabled(true);
			proxyPortField.setEnabled(true);
			proxyUserField.setEnabled(true);
			proxyPassField.setEnabled(true);
		});
		Utils.setConstraints(httpProxy, gBC, gBL, GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 1, 1, 1, 0.0, 0.0, new Insets(20, 70, 0, 20));
		buttonGroup.add(httpProxy);
		radioPanel.add(httpProxy);

		socksProxy = new JRadioButton("SOCKS");
		socksProxy.setSelected(isSocksSelected);
		// SOCKS keeps host and port editable but disables username and password, so saveAllStats
		// then leaves the stored proxy credentials unchanged.
		socksProxy.addActionListener((event) -> {
			proxyHostField.setEnabled(true);
			proxyPortField.setEnabled(true);
			proxyUserField.setEnabled(false);
			proxyPassField.setEnabled(false);
		});
		Utils.setConstraints(socksProxy, gBC, gBL, GridBagConstraints.EAST, GridBagConstraints.NONE, 3, 1, 1, 1, 0.0, 0.0, new Insets(20, 70, 0, 70));
		buttonGroup.add(socksProxy);
		radioPanel.add(socksProxy);
	}

	/**
	 * Checks credentials and establishes connection. Runs a SwingWorker that publishes its results
	 * in chronological order to the progress dialog.
	 * <br>
	 *     <strong>Detailed info</strong>:
	 *
	 *     Saves all values present in the fields and applies the system proxy properties.
	 *     Publishes the result of the credentials and server check.
	 *     Publishes the result of writing the connection configuration.
	 *     Shows the license dialog if the license has not been accepted.
	 */
	private void saveSettingsActionPerformed() {

		// Field values must reach Parameters before the proxy properties are applied and the
		// worker reads them.
		saveAllStats();

		Utils.setSystemProxyProperties();

		// Disabled while the dialog is shown, so a second Apply cannot start a parallel worker; it
		// is re-enabled once setVisible returns.
		saveConfButton.setEnabled(false);

		dialog = new SaveSettingsProgressDialog(MainImage.mainFrame, "IBM webMethods Update Manager");
		dialog.init(MainImage.mainFrame, manager.getGUI());

		// The worker publishes pairs of a result code and a status, and its process method
		// forwards them to the dialog created above.
		SwingWorker<Void, Pair<Integer, IStatus>> worker = getSwingWorker();

		// SwingWorker delivers property-change events on the event thread, so opening dialogs here
		// is done on that thread.
		worker.addPropertyChangeListener(e -> {
			// Filters out the worker's own "state" and "progress" events, which reach this
			// listener too.
			boolean isLicensePanelRequired = e.getPropertyName().equals("isLicensePanelRequired");

			if (isLicensePanelRequired) {
				// The license dialog is given this method as a callback.
				LicenseDialog license = new LicenseDialog(MainImage.mainFrame, "IBM webMethods Update Manager", this::saveSettingsActionPerformed);

				// If the license cannot be loaded, an error message is shown instead of the
				// dialog.
				IStatus res = license.init(MainImage.mainFrame, manager.getGUI());
				if (!res.isOK()) {
				    manager.getGUI().showOKDialog(Utils.getResource("AwesomeConnectionDetailsPanel.cannotLoadLicense"), "error");
                } else {
				    license.setVisible(true);
                }

				// Hides the progress dialog, because the worker returned early and published
				// nothing to it.
				dialog.setVisible(false);
			}
		});

		// Starts the background work before the progress dialog is shown, so results can arrive
		// while it is visible.
		worker.execute();

		dialog.setVisible(true);

		this.saveConfButton.setEnabled(true);
	}

	/**
	 * Action listener for function {@link AwesomeConnectionDetailsPanel#autoDetectProxy()}
	 */
	private void autoDetectProxyActionPerformed() {
		// Disabled while detection runs and re-enabled once the dialog's setVisible call returns.
		autoDetectButton.setEnabled(false);

		autoDetectProxyDialog = new AutodetectProxyDialog(MainImage.mainFrame, "IBM webMethods Update Manager");
		autoDetectProxyDialog.init(MainImage.mainFrame);

        // Started before the dialog is shown; the worker reports its result to
        // autoDetectProxyDialog when it finishes.
        SwingWorker<Void, String> worker = getAutodetectSwingWorker();

        worker.execute();
		autoDetectProxyDialog.setVisible(true);

		autoDetectButton.setEnabled(true);
	}


	/**
	 * Creates SwingWorker that checks the credentials and the result of
	 * {@link AwesomeConnectionDetailsPanel#connectionToV2Server()} and saves the connection configuration
	 * @return instance of SwingWorker which runs the checks in background
	 */
	private SwingWorker<Void, Pair<Integer, IStatus>> getSwingWorker() {
		return new SwingWorker<Void, Pair<Integer, IStatus>>() {
			@Override
			protected Void doInBackground() {

				// Runs off the event thread, so the network and file work below does not freeze
				// the GUI.
				IStatus rightCredentials = Utils.checkForEmpowerCredentials();

				// An unaccepted license stops the run here: nothing is published or saved, the
				// mode is not switched, and the listener opens the license dialog.
				if (rightCredentials.getCode() == Code.ERROR_LICENSE_NOT_ACCEPTED) {
					firePropertyChange("isLicensePanelRequired", false, true);
					return null;
				}

				IStatus connectionToV2ServerStatus = connectionToV2Server();
				// The code is 10 only when both the credential check and the server ping succeed;
				// otherwise it is 20, sent with the credential status.
				int result = (rightCredentials.isOK() && connectionToV2ServerStatus.isOK()) ? 10 : 20;
				publish(new Pair<>(result, rightCredentials));

				// The write result is 50 on success and 60 on failure; its null status tells
				// process to report it as a write result.
				boolean successfulWrite = Utils.saveConnectionConfToFile();
				result = successfulWrite ? 50 : 60;
				publish(new Pair<>(result, null));

				// Set from the credential check alone, so a failed ping with valid credentials
				// still selects online mode.
				connectionEstablished = rightCredentials.isOK();

				if (connectionEstablished) {
					goInOnlineMode();
				} else {
					goInOfflineMode();
				}

				// Runs in every branch that reaches here, after the mode switch.
				Utils.storeLauncherPropertiesToFile();

				return null;
			}

			/** {@inheritDoc} */
			@Override
			protected void process(List<Pair<Integer, IStatus>> chunks) {
				// Chunks may be batched, but they arrive in publish order, so the check result
				// always reaches the dialog before the write result.
				chunks.forEach(rs -> {
					// A null status marks the write step; a non-null status marks the connection
					// check.
					if (rs.getSecond() == null) {
						dialog.endOfWriting(rs.getFirst());
					} else {
						dialog.endOfCheckConnection(rs.getFirst(), rs.getSecond());
					}
				});
			}
		};
	}

	/**
	 * Creates SwingWorker that waits until dialog is shown and reports the result of
	 * {@link AwesomeConnectionDetailsPanel#autoDetectProxy()}
	 * @return instance of SwingWorker which runs the detection in background
	 */
	private SwingWorker<Void, String> getAutodetectSwingWorker() {
		return new SwingWorker<Void, String>() {
			/** {@inheritDoc} */
			@Override
			protected Void doInBackground() throws InterruptedException {
				// Waits a fixed 3000 ms before detecting, giving the dialog opened by the caller
				// time to appear.
				Thread.sleep(3000);
				boolean successfulDiscovery = AwesomeConnectionDetailsPanel.this.autoDetectProxy();
				// Passes 0 to the dialog when a proxy was picked and 1 otherwise.
				int result = successfulDiscovery ? 0 : 1;
				autoDetectProxyDialog.updateDialog(result);

				return null;
			}
		};
	}

	/**
	 * Writes proxy configuration and login user credentials to files.
	 * @return true if both were stored successfully, otherwise false
	 */
	protected boolean saveConfToFile() {
		// Both stores run even when the first one fails; the result is true only if both report
		// OK.
		IStatus storeProxy = Utils.storeProxyInfoToFile();
		IStatus storeEmpower = Utils.storeSensDataToShadowFile();

		return storeProxy.isOK() && storeEmpower.isOK();
	}

	/**
	 * Checks connection between launcher and launcher server.
	 * @return instance of IStatus
	 */
	private IStatus connectionToV2Server() {
		String server = Utils.getParams().getLauncherServer();

		SUMLogger.logDebug("[AwsomeConnectionDetailsPanel] connect to " + server);

		// An empty server setting falls back to a built-in default host.
		if ("".equals(server)) {
			server = "sdc.webmethods.io";
		}
		// A server string that cannot form a URL ends the check with an ERROR_WITH_URL status that
		// carries the exception.
		try {
			Utils.getFixRepo().setRemoteServerForRepoService(server);
		} catch (MalformedURLException e) {
			return new Status(getClass().getSimpleName(), Code.ERROR_WITH_URL, e.getMessage(), e);
		}

		// The ping URL comes from the repository after its remote server has been set above, so
		// this order matters.
		URL url = Utils.getFixRepo().getPingUrl();

		// Returns the shared OK status on a successful ping, otherwise a communication error
		// status with no cause.
		if (Downloader.pingServer(url)) {
			return Utils.OK_STATUS;
		}
		return new Status(getClass().getSimpleName(), Code.ERROR_WITH_COMMUNICATION_WITH_SERVER, "There is no connection to the server.", null);
	}

	/**
	 * Saves all data that are present on JTextFields to Parameters.
	 * All data from JPasswordFields are saved as char[].
	 *
	 */
	@Override
	public void saveAllStats() {
		// The second argument true is passed along with the connection button state.
		Utils.getParams().setConnectionButtonSelected(connectionButton.isSelected(), true);

		// The username is stored as char[], like the password, so that both credentials use the
		// same type.
		Utils.getParams().setEmpowerUser(empowerUserField.getText().toCharArray());
		Utils.getParams().setEmpowerPass(empowerPassField.getPassword());

		// Stored as "SOCKS" only when that radio is selected; with neither radio selected, "HTTP"
		// is stored.
		Utils.getParams().setProxyProtocol(socksProxy.isSelected() ? "SOCKS" : "HTTP");

		// Host and port are always written, even from disabled or empty fields.
		Utils.getParams().setProxyHost(proxyHostField.getText());
		Utils.getParams().setProxyPort(proxyPortField.getText());

		// Username and password are written only while their fields are enabled, so choosing SOCKS
		// keeps the previously stored values.
		if (proxyUserField.isEnabled()) {
			Utils.getParams().setProxyUser(proxyUserField.getText());
		}

		if (proxyPassField.isEnabled()) {
			Utils.getParams().setProxyPass(proxyPassField.getPassword());
		}
	}

	/**
	 * Automatically obtains system proxies from {@link AutoDetectProxyThread} for the update server URL,
	 * storing them into list, picking the next one and sending its details to {@link AwesomeConnectionDetailsPanel#proxyToData()}.
	 *
	 * To detect another proxy, a function has to be called again.
	 *
	 * @return true if a proxy was picked from the detected list, otherwise false
	 *
	 */
	private boolean autoDetectProxy() {
	    try {
			// Example: with 3 proxies detected, the first three calls pick indexes 0, 1 and 2; the
			// fourth call sees index 3 >= 3 and returns false without detecting again.
			boolean noMoreProxies = autoProxies != null && autoProxiesIndex >= autoProxies.size();

			if (noMoreProxies) {
				return false;
			}

			// The detection target URL is fixed here and does not depend on the launcher server
			// setting.
			URL url = new URL("https://sdc.webmethods.io/sumv2/api/version");
			AutoDetectProxyThread adp = new AutoDetectProxyThread(url, null);
			adp.start();

			// Polls every 250 ms until the detection thread ends, which blocks this worker thread
			// but not the GUI.
			while (adp.isAlive()) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) { }
			}
			
			// Each call replaces the list with a fresh detection result but keeps the index it has
			// already reached.
			autoProxies = adp.getProxies();

			// A null or empty result returns false and leaves the index unchanged.
			if (autoProxies == null || autoProxies.isEmpty()) {
				return false;
			}

			// Makes the picked proxy active before its details are copied into the fields.
			setCurrentProxy(autoProxies.get(autoProxiesIndex));
			proxyToData();

			// Moved forward only after a successful pick, so the next call takes the following
			// entry.
			autoProxiesIndex++;

			return true;
		} catch (MalformedURLException e) {
	        SUMLogger.logError("Caught exception while detecting proxy.", e);
            return false;
        }
	}

	/**
	 * Sets defined network proxy
	 * 
	 * @param newProxy instance of NetworkProxy
	 */
	protected void setCurrentProxy(NetworkProxy newProxy) {
		// A null argument falls back to a direct connection, so currentProxy is never null after
		// this method runs.
		if (newProxy == null) {
			newProxy = NetworkProxy.DIRECT;
		}
		currentProxy = newProxy;
		currentProxy.setAsActive();
	}

	/**
	 * @return <code>true</code> if proxy is set (http or socks), otherwise <code>false</code>
	 */
	private boolean isProxySet() {
		// True only for a proxy that exists and is not DIRECT, so a direct connection never
		// overwrites the fields.
		return currentProxy != null && !currentProxy.equals(NetworkProxy.DIRECT);
	}

	/**
	 * Fills the proxy fields with the data of the current proxy
	 * 
	 */
	private void proxyToData() {
		// For every type other than 2, only host and port are copied, and the username and
		// password fields keep their current text.
		if (isProxySet()) {
			// proxies of type 2 also carry user and password
			if (currentProxy.getType() == 2) {
				String host = currentProxy.getHost();
				String user = currentProxy.getUser();
				String pass = currentProxy.getPass();
				String port = currentProxy.getPort();

				// Null values from the proxy become empty strings before they are written to the
				// fields.
				proxyHostField.setText(host == null ? "" : host);
				proxyPortField.setText(port == null ? "" : port);
				proxyUserField.setText(user == null ? "" : user);
				proxyPassField.setText(pass == null ? "" : pass);
			} else {
				String host = currentProxy.getHost();
				String port = currentProxy.getPort();

				proxyHostField.setText(host == null ? "" : host);
				proxyPortField.setText(port == null ? "" : port);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public JButton getApplyButton() {
		// Gives the enclosing frame the same button that the Enter binding clicks.
		return this.saveConfButton;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasBackButton() {
		// Back navigation is offered, and Next is not, so Apply is the only way forward from this
		// page.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasNextButton() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void cancel() {
		// not implemented for this panel
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasApplyButton() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() {
		// not implemented for this panel
	}

	/** {@inheritDoc} */
	@Override
	public boolean isOkToContinue() {
		// Returns true unconditionally; the page does not block navigation on its own checks.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasHamburgerButton() {
		// No hamburger menu is shown on this page.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String[] panelPath() {
		// The breadcrumb path for this page is Home, then Connectivity.
		return new String[]{"Home", "Connectivity"};
	}
}
