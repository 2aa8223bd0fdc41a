/*
 * Lets the user pick no proxy, an HTTP proxy or a SOCKS proxy for reaching the update server, then
 * tests that reach and shows the outcome in a status text area. init copies the saved proxy
 * settings from the shared Parameters into private fields, which setupUI reads when it builds and
 * seeds the widgets, so init has to run first. A check first tries to resolve the server's host
 * name; if that fails it queries the server through currentProxy on a worker thread. Status texts
 * are built from resource keys in useProxy and reportAutoProxiesStatus. A proxy setting that
 * passes a check is written back into Parameters. The auto-detect button fills a cached proxy list
 * and steps through it on later clicks.
 */
package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.AutoDetectProxyThread;
import com.zallador.plm.sum.client.launcher.installer.DefaultMain;
import com.zallador.plm.sum.client.launcher.installer.NetworkProxy;
import com.zallador.plm.sum.client.launcher.installer.Parameters;
import com.zallador.plm.sum.client.launcher.installer.ServersQueryThread;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public abstract class ProxyDefaultPanel extends AbstractPanel
		implements ActionListener, Constants {
	private static final long serialVersionUID = 6314327240107531286L;
	protected JCheckBox proxyCheckBox;
	protected JRadioButton httpRadioButton;
	// group: http proxy
	protected JTextField httpHostField;
	protected JTextField httpPortField;
	private JTextField httpUserField;
	private JPasswordField httpPassField;

	protected JRadioButton socksRadioButton;
	// group: socks proxy
	protected JTextField socksHostField;
	protected JTextField socksPortField;
	// the fields below are used only to track the current proxy info
	private boolean isHttpProxy;
	private boolean isSocksProxy;

	private String proxyHost;

	private String proxyPort;

	private String proxyUser;

	private char[] proxyPass;

	private JButton autoDetectButton;
	protected JTextArea autoDetectLabel;

	/**
	 * Proxies found by the last auto-detection run; null until the first run, and kept between
	 * clicks so later clicks can step through it.
	 */
	protected List<NetworkProxy> autoProxies = null;
	/**
	 * Index of the next cached proxy to apply; once it reaches autoProxies.size(), the next click
	 * detects again.
	 */
	protected int autoProxiesIndex = 0;

	/**
	 * Proxy currently made active through setCurrentProxy; null until then, and useProxy,
	 * proxyToData and pingServers read it.
	 */
	protected NetworkProxy currentProxy;
	/**
	 * Set true by findProblem when the host resolves, and set to loadServerInfo's result by
	 * pingServers when it does not.
	 */
	protected boolean downloadedServerInfo = false;
	/**
	 * System property value saved by setPingTimeOut and put back by restorePingTimeOut.
	 */
	private String oldPingTimeOut;

	@Override
	public void init() {
		Parameters params = Utils.getParams();
		// A saved type that is neither HTTP nor SOCKS, such as DIRECT, leaves both flags false, so
		// the checkbox starts unchecked.
		isHttpProxy = (params.getProxyType() == Proxy.Type.HTTP);
		isSocksProxy = (params.getProxyType() == Proxy.Type.SOCKS);
		proxyHost = params.getProxyHost();
		proxyPort = params.getProxyPort();
		proxyUser = params.getProxyUser();
		// Password is kept as a char array; addHttpGroup guards against it being null before
		// turning it into text.
		proxyPass = params.getProxyPass();
	}

	/**
	 * Setup screen user interface components
	 * 
	 * @param main
	 *            main frame
	 * 
	 */
	public void setupUI(final DefaultMain main) {
		int fillType = GridBagConstraints.BOTH;
		Utils.setConstraints(this, gBC, gBL, GridBagConstraints.CENTER, fillType, 0, 0, 1, 1, 1.0, 0.0, null);
		// Clearing first lets setupUI be called again without stacking a second set of widgets on
		// the panel.
		removeAll(); // clear possible old components
		JSeparator separator = new JSeparator();
		fillType = GridBagConstraints.HORIZONTAL;
		Utils.setConstraints(separator, gBC, gBL, GridBagConstraints.WEST, fillType, 0, 1, 1, 0, 1.0, 0.0, new Insets(0, 6, 6, 6));
		add(separator);
		JTextArea title = new JTextArea(getResource("ProxyPanel.title"));
		title.setEditable(false);
		title.setSize(640, 20);
		title.setLineWrap(true);
		title.setWrapStyleWord(true);
		title.setForeground(ColorConstants.ALMOST_BLACK_COLOR);
		title.setFont(defaultFont);
		title.setFocusable(false);
		Utils.setConstraints(title, gBC, gBL, GridBagConstraints.WEST, 0, 0, 0, 1, 0, 0.0, 0.0, new Insets(0, 6, 6, 6));
		add(title);

		// adding autoDetect button first
		autoDetectButton = new JButton(getResource("ProxyPanel.autoDetectButton"));
		Dimension dim = autoDetectButton.getPreferredSize();
		autoDetectButton.setMinimumSize(dim);
		autoDetectButton.setPreferredSize(dim);
		autoDetectButton.setFont(defaultFont);
		autoDetectButton.addActionListener(this);
		autoDetectButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
		fillType = GridBagConstraints.NONE;
		Utils.setConstraints(autoDetectButton, gBC, gBL, GridBagConstraints.WEST, fillType, 0, 3, 1, 1, 0.0, 0.0, new Insets(30, 6, 30, 6));
		add(autoDetectButton);
		// done

		proxyCheckBox = new JCheckBox(getResource("ProxyPanel.proxyCheckBoxText"));
		proxyCheckBox.setFont(defaultFont);
		// Checked when the saved settings name either proxy type.
		proxyCheckBox.setSelected(isHttpProxy || isSocksProxy);
		proxyCheckBox.addActionListener((ActionEvent ae) -> {
			enableOrDisableFields();
		});
		Utils.setConstraints(proxyCheckBox, gBC, gBL, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 4, 1, 1, 0.0, 0.0, new Insets(0, 6, 6, 6));
		add(proxyCheckBox);

		separator = new JSeparator();
		fillType = GridBagConstraints.HORIZONTAL;
		Utils.setConstraints(separator, gBC, gBL, GridBagConstraints.WEST, fillType, 1, 4, 1, 0, 1.0, 0.0, new Insets(6, 0, 6, 6));
		add(separator);

		ButtonGroup buttonGroup = new ButtonGroup();

		// Both groups share one ButtonGroup, so selecting one radio button clears the other.
		addHttpGroup(buttonGroup);
		addSocksGroup(buttonGroup);

		// Selects HTTP at build time unless SOCKS was selected in addSocksGroup. Since both
		// are in one ButtonGroup, only one stays selected.
		httpRadioButton.setSelected(!isSocksProxy);

		// autoDetection label
		autoDetectLabel = new JTextArea();
		autoDetectLabel.setFont(Utils.DEFAULT_BOLD_FONT);
		autoDetectLabel.setForeground(ColorConstants.ALMOST_BLACK_COLOR);
		autoDetectLabel.setLineWrap(true);
		autoDetectLabel.setWrapStyleWord(true);
		autoDetectLabel.setEditable(false);
		Utils.setConstraints(autoDetectLabel, gBC, gBL, GridBagConstraints.WEST, fillType, 0, -1, 1, 0, 0.0, 0.0, new Insets(20, 20, 6, 6));
		add(autoDetectLabel);
		Canvas emptySpace = new Canvas();
		Utils.setConstraints(emptySpace, gBC, gBL, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 0, -1, 1, 0, 0.0, 1.0, new Insets(6, 6, 6, 6));

		// Next stays enabled whatever the connectivity result below turns out to be.
		main.nextButton.setEnabled(true);

		// Field states must be set before the check so that the flags match the radio buttons. The
		// check runs during the build, which blocks the caller while pingServers and useProxy
		// wait, each up to about 10 seconds, before the status label gets its text.
		enableOrDisableFields();
		checkConnectivity();
	}

	/**
	 * Radio buttons are usable only while the checkbox is selected. Each type flag is true only
	 * when its radio is both enabled and selected, so unchecking the box clears both flags.
	 * Example: box checked with SOCKS chosen gives isHttpProxy false and isSocksProxy true, so
	 * only the SOCKS host and port get the highlight border and are editable.
	 */
	protected void enableOrDisableFields() {
		boolean isProxy = proxyCheckBox.isSelected();
		httpRadioButton.setEnabled(isProxy);
		socksRadioButton.setEnabled(isProxy);
		isHttpProxy = httpRadioButton.isEnabled()
				&& httpRadioButton.isSelected();
		Color httpFiledsColor = isHttpProxy ? ColorConstants
				.DEFAULT_DELITE_COLOR
				: ColorConstants.DEFAULT_DISABLED_COLOR;
		httpHostField.setBorder(BorderFactory.createLineBorder(
				httpFiledsColor, 1));
		httpPortField.setBorder(BorderFactory.createLineBorder(
				httpFiledsColor, 1));
		httpUserField.setBorder(BorderFactory.createLineBorder(
				httpFiledsColor, 1));
		httpPassField.setBorder(BorderFactory.createLineBorder(
				httpFiledsColor, 1));
		httpHostField.setEnabled(isHttpProxy);
		httpPortField.setEnabled(isHttpProxy);
		httpUserField.setEnabled(isHttpProxy);
		httpPassField.setEnabled(isHttpProxy);
		isSocksProxy = socksRadioButton.isEnabled()
				&& socksRadioButton.isSelected();
		Color socksFiledsColor = isSocksProxy ? ColorConstants
				.DEFAULT_DELITE_COLOR
				: ColorConstants.DEFAULT_DISABLED_COLOR;
		socksHostField.setBorder(BorderFactory.createLineBorder(
				socksFiledsColor, 1));
		socksPortField.setBorder(BorderFactory.createLineBorder(
				socksFiledsColor, 1));
		socksHostField.setEnabled(isSocksProxy);
		socksPortField.setEnabled(isSocksProxy);
	}

	/**
	 * Create http proxy group
	 * 
	 * @param buttonGroup
	 */
	private void addHttpGroup(ButtonGroup buttonGroup) {
		int fillType;
		// first line: button
		httpRadioButton = new JRadioButton(getResource("ProxyPanel.httpRadioText"));
		httpRadioButton.setFont(defaultFont);
		// Selection here comes from the saved type; setupUI later sets it again to !isSocksProxy.
		httpRadioButton.setSelected(isHttpProxy);
		buttonGroup.add(httpRadioButton);
		httpRadioButton.addActionListener((ActionEvent ae) -> {
			enableOrDisableFields();
		});
		fillType = GridBagConstraints.NONE;
		Utils.setConstraints(httpRadioButton, gBC, gBL, GridBagConstraints.WEST, fillType, 0, 5, 1, 0, 0.0, 0.0, new Insets(6, 20, 6, 6));
		add(httpRadioButton);
		// then second line: labels
		JLabel hostLabel = new JLabel(getResource("ProxyPanel.hostLabel"));
		hostLabel.setFont(defaultFont);
		Utils.setConstraints(hostLabel, gBC, gBL, GridBagConstraints.WEST, 0, 0, 6, 1, 1, 0.0, 0.0, new Insets(6, 40, 6, 6));
		add(hostLabel);
		// contents for host
		httpHostField = new JTextField(10);
		httpHostField.setFont(defaultFont);
		// Fields are filled only when the saved type is HTTP; otherwise they start empty so SOCKS
		// values do not appear here.
		httpHostField.setText(isHttpProxy ? proxyHost : ""); // init
		Utils.setConstraints(httpHostField, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 6, 1, 0, 1.0, 0.0, new Insets(6, 0, 6, 6));
		add(httpHostField);
		// next: label for port number
		JLabel portLabel = new JLabel(getResource("ProxyPanel.portLabel"));
		portLabel.setFont(defaultFont);
		Utils.setConstraints(portLabel, gBC, gBL, GridBagConstraints.WEST, fillType, 0, 7, 1, 1, 0.0, 0.0, new Insets(6, 40, 6, 6));
		add(portLabel);
		// next: field for port
		httpPortField = new JTextField(10);
		httpPortField.setFont(defaultFont);
		httpPortField.setText(isHttpProxy ? proxyPort : "");
		Utils.setConstraints(httpPortField, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 7, 1, 1, 0.0, 0.0, new Insets(6, 0, 6, 6));
		add(httpPortField);
		// next: label for user
		JLabel userLabel = new JLabel(getResource("ProxyPanel.userLabel"));
		userLabel.setFont(defaultFont);
		Utils.setConstraints(userLabel, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 8, 1, 1, 0.0, 0.0, new Insets(6, 40, 6, 6));
		add(userLabel);
		// next: field for user
		httpUserField = new JTextField(10);
		httpUserField.setFont(defaultFont);
		httpUserField.setText(isHttpProxy ? proxyUser : "");
		Utils.setConstraints(httpUserField, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 8, 1, 1, 0.0, 0.0, new Insets(6, 0, 6, 6));
		add(httpUserField);
		// next: label for password
		JLabel passLabel = new JLabel(getResource("ProxyPanel.passLabel"));
		passLabel.setFont(defaultFont);
		Utils.setConstraints(passLabel, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 8, 1, 1, 0.0, 0.0, new Insets(6, 0, 6, 6));
		add(passLabel);
		// next: field for password
		httpPassField = new JPasswordField(10);
		// A null saved password, or a type other than HTTP, leaves the field empty.
		httpPassField.setText(isHttpProxy && proxyPass != null ? new String(
				proxyPass) : "");
		Utils.setConstraints(httpPassField, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.NONE, 3, 8, 1, 1, 0.0, 0.0, new Insets(6, 0, 6, 6));
		add(httpPassField);
	}

	/**
	 * Create socks proxy group
	 * 
	 * @param buttonGroup
	 */
	private void addSocksGroup(ButtonGroup buttonGroup) {
		int fillType;
		// first line: button
		socksRadioButton = new JRadioButton(getResource("ProxyPanel.socksRadioText"));
		socksRadioButton.setFont(defaultFont);
		socksRadioButton.setSelected(isSocksProxy);
		buttonGroup.add(socksRadioButton);
		socksRadioButton.addActionListener((ActionEvent ae) -> {
			enableOrDisableFields();
		});
		fillType = GridBagConstraints.NONE;
		Utils.setConstraints(socksRadioButton, gBC, gBL, GridBagConstraints.WEST, fillType, 0, 9, 1, 0, 0.0, 0.0, new Insets(6, 20, 6, 6));
		add(socksRadioButton);
		// then second line: labels
		JLabel socksHostLabel = new JLabel(getResource("ProxyPanel.hostLabel"));
		socksHostLabel.setFont(defaultFont);
		Utils.setConstraints(socksHostLabel, gBC, gBL, GridBagConstraints.WEST, fillType, 0, 10, 1, 0, 0.0, 0.0, new Insets(6, 40, 6, 6));
		add(socksHostLabel);
		// contents for host
		socksHostField = new JTextField(10);
		socksHostField.setFont(defaultFont);
		// Filled only when the saved type is SOCKS, matching the HTTP group's rule.
		socksHostField.setText(isSocksProxy ? proxyHost : ""); // init
		Utils.setConstraints(socksHostField, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 10, 1, 0, 1.0, 0.0, new Insets(6, 0, 6, 6));
		gBL.setConstraints(socksHostField, gBC);
		add(socksHostField);
		// next: label for port number
		JLabel socksPortLabel = new JLabel(getResource("ProxyPanel.portLabel"));
		socksPortLabel.setFont(defaultFont);
		Utils.setConstraints(socksPortLabel, gBC, gBL, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 11, 1, 1, 0.0, 0.0, new Insets(6, 40, 6, 6));
		add(socksPortLabel);
		// next: field for port
		socksPortField = new JTextField(10);
		socksPortField.setFont(defaultFont);
		socksPortField.setText(isSocksProxy ? proxyPort : "");
		Utils.setConstraints(socksPortField, gBC, gBL, GridBagConstraints.WEST, fillType, 1, 11, 1, 0, 0.0, 0.0, new Insets(6, 0, 6, 6));
		add(socksPortField);
	}

	/**
	 * Tests connectivity to the update server
	 * 
	 * @return actual connectivity status
	 */
	protected boolean checkConnectivity() {

		// A wait cursor is shown for the whole check, because the calls below block until name
		// resolution or the server query ends.
		DefaultMain.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		int numSuccess = 0;
		SUMLogger.logDebug(getSimpleClassName() + "The url that will be used is: " + "https://sum.example/sumv2/api/version");
		if ("https://sum.example/sumv2/api/version" != null) {
			// pingServers gives 1 when the server's host resolves or the server query through
			// currentProxy succeeds, and 0 otherwise; the status is reported from that count and
			// the result is true only for 1.
			numSuccess = pingServers();
			if (numSuccess != -1) {
				reportProxySuccessStatus(numSuccess);
			}
			DefaultMain.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return numSuccess > 0;
		}

		// remember whether the server info was already downloaded before this check
		boolean alreadyGotServerInfo = downloadedServerInfo;
		numSuccess = pingServers();
		if (numSuccess < 1) {
			reportProxySuccessStatus(numSuccess);
			DefaultMain.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return false;
		}
		// the server info was downloaded only now: ping again
		if (!alreadyGotServerInfo && downloadedServerInfo) {
			numSuccess = pingServers();
			reportProxySuccessStatus(numSuccess);
			if (numSuccess < 1) {
				DefaultMain.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				return false;
			}
		}
		reportProxySuccessStatus(numSuccess);
		if (numSuccess < 1) {
			DefaultMain.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return false;
		}

		DefaultMain.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		return true;
	}

	/**
	 * Find whether host in the provided url is resolvable or not
	 * 
	 * @param url
	 * @return true if we have problem in resolve
	 */
	protected boolean findProblem(URL url) {
		// A null URL counts as a problem without any lookup; otherwise only an
		// UnknownHostException from resolving the host marks a problem.
		boolean problem = false;
		if (url == null) {
			problem = true;
		} else {
			// resolve host name
			try {
				// The connect-timeout property is set to 5000 ms around the lookup and restored
				// afterwards.
				setPingTimeOut();
				SUMLogger.logDebug("The extracted host from the url is: " + url.getHost());
				InetAddress.getByName(url.getHost()).getHostAddress();
				SUMLogger.logDebug("Successful ping to the SUM server.");
				// A resolvable host is taken as proof that the server can be reached, and
				// pingServers then returns 1 without querying the server.
				downloadedServerInfo = true;
			} catch (UnknownHostException uhe) {
				SUMLogger.logDebug("A problem occured: " + uhe);
				SUMLogger.logError(getSimpleClassName() + "Unknown host.", uhe.toString());
				problem = true;
			}
		}
		restorePingTimeOut();
		return problem;
	}

	/**
	 * Sets a default connect time out of 5 seconds, remembering the old setting.
	 */
	private void setPingTimeOut () {
		
		// The previous value is kept so restorePingTimeOut can put it back; it is null when the
		// property was never set.
		this.oldPingTimeOut = System.getProperty("sun.net.client.defaultConnectTimeout");
		System.setProperty("sun.net.client.defaultConnectTimeout", Integer.toString(5000));
		
	}
	
	/**
	 * Restores the old time out setting for resolve host, if there were any. 
	 */
	private void restorePingTimeOut () {
		
		if (this.oldPingTimeOut != null) {
			System.setProperty("sun.net.client.defaultConnectTimeout", oldPingTimeOut);
		}
		
	}
	
	/**
	 * Reports whether proxy is used for reaching server
	 * 
	 * @param numSuccess
	 *            success amount
	 * @param sb
	 *            keyProperty for status report
	 * @return true if proxy is used
	 */
	protected boolean useProxy(int numSuccess, StringBuilder sb) {
		// Builds the resource key for the status message and reports whether a proxy is in effect.
		// Example: no success, a proxy set, and a proxy host that cannot be resolved give the key
		// ProxyPanel.noSuccessWithProxyNoResolve. With no proxy, the resolve step is skipped and
		// the suffix is never added.
		boolean withProxy = false;
		boolean success = false;
		if (isProxySet()) {
			SUMLogger.logDebug(getSimpleClassName() + "Proxy configuration is used.");
			withProxy = true;
		}
		if (numSuccess > 0) {
			success = true;
		}
		boolean proxyResolve = true;
		if (withProxy) {
			// The proxy host is resolved on its own thread so the wait can be capped here.
			ResolveHostThread rht = new ResolveHostThread(currentProxy
					.getHost());
			int msec = 0;
			Boolean successHost = null;
			rht.start();
			// Polls every 250 ms and stops after 40 polls, about 10 seconds; a result still null
			// at that point counts as not resolved. The calling thread is blocked for the whole
			// wait.
			while (true) {
				successHost = rht.getSuccess();
				if (successHost != null) {
					break;
				}
				try {
					Thread.sleep(250);
				} catch (InterruptedException ie) {
				}
				msec += 250;
				if (msec >= 10000) {
					break; // ResolveHostThread timeout: ~10 seconds
				}
			}
			if (successHost != null && successHost == true) {
				proxyResolve = true;
			} else {
				proxyResolve = false;
			}
		}
		sb.append("ProxyPanel.");
		sb.append(success ? "success" : "noSuccess");
		sb.append(withProxy ? "WithProxy" : "WithoutProxy");
		if (withProxy && !proxyResolve) {
			sb.append("NoResolve");
		}
		return withProxy;
	}

	/**
	 * Checks whether proxy config was set
	 * 
	 * @return true if proxy config was set
	 */
	private boolean isProxySet() {
		// Both a null proxy and NetworkProxy.DIRECT count as no proxy.
		return currentProxy != null && !currentProxy.equals(NetworkProxy.DIRECT);
	}

	/**
	 * Inner class dealing with InetAddress.getByName(hostName) call
	 */
	private static class ResolveHostThread extends Thread {
		private Boolean success = null;
		private String hostName;

		public ResolveHostThread(String hostName) {
			this.hostName = hostName;
		}

		@Override
		public void run() {
			try {
				InetAddress.getByName(hostName).getHostAddress();
			} catch (Exception e) {
				setSuccess(Boolean.FALSE);
				return;
			}
			setSuccess(Boolean.TRUE);
			// resolving ok
		}

		public synchronized void setSuccess(Boolean success) {
			this.success = success;
		}

		public synchronized Boolean getSuccess() {
			return success;
		}
	}

	/**
	 * Checks connection for http proxy settings
	 * 
	 * @return true if connection was successful
	 */
	protected boolean checkHttpConectivity() {
		// The first check runs with whichever proxy is active at that moment. Only if it fails is
		// an HTTP proxy built from the fields, with type code 2, made active and checked again.
		// When the first check already succeeds, the check still runs a second time with the same
		// proxy.
		if (!checkConnectivity()) {
			SUMLogger.logDebug("[ProxyPanel] Connectivity without proxy failed. Trying with proxy...");
			NetworkProxy np = new NetworkProxy(
					2, httpHostField.getText(),
					httpPortField.getText(), httpUserField.getText(),
					new String(httpPassField.getPassword()));
			setCurrentProxy(np);
		}
		boolean result = checkConnectivity();
		if (result == true) {
			Utils.getParams().setProxyType(Proxy.Type.HTTP);
			proxyHost = httpHostField.getText();
			Utils.getParams().setProxyHost(proxyHost);
			proxyPort = httpPortField.getText();
			Utils.getParams().setProxyPort(proxyPort);
			// Credentials are stored only when both user and password are non-empty; otherwise the
			// user and password already in Parameters stay as they were.
			if (!"".equals(httpUserField.getText())
					&& !"".equals(new String(httpPassField.getPassword()))) {
				proxyUser = httpUserField.getText();
				Utils.getParams().setProxyUser(proxyUser);
				proxyPass = httpPassField.getPassword();
				Utils.getParams().setProxyPass(proxyPass);
			}
		}
		return result;
	}

	/**
	 * Checks connection for socks proxy settings
	 * 
	 * @return true if connection was successful
	 */
	protected boolean checkSocksConectivity() {
		// Same pattern as checkHttpConectivity, but the SOCKS proxy uses type code 1 and carries
		// only host and port.
		if (!checkConnectivity()) {
			NetworkProxy np = new NetworkProxy(
					1, socksHostField.getText(),
					socksPortField.getText());
			setCurrentProxy(np);
		}
		boolean result = checkConnectivity();
		if (result == true) {
			Utils.getParams().setProxyType(Proxy.Type.SOCKS);
			proxyHost = socksHostField.getText();
			Utils.getParams().setProxyHost(proxyHost);
			proxyPort = socksPortField.getText();
			Utils.getParams().setProxyPort(proxyPort);
		}
		return result;
	}

	/**
	 * Sets up current proxy settings
	 * 
	 * @param newProxy
	 *            new proxy object
	 */
	protected void setCurrentProxy(NetworkProxy newProxy) {
		// Passing null selects a direct connection, so currentProxy is never left null once this
		// method has run.
		if (newProxy == null) {
			newProxy = NetworkProxy.DIRECT;
		}
		checkProxyChanged(newProxy); // has no effect
		currentProxy = newProxy;
		// Activation follows the assignment, so the proxy stored in currentProxy is the one made
		// active.
		currentProxy.setAsActive();
	}

	private void checkProxyChanged(NetworkProxy newProxy) {
		if (NetworkProxy.isSame(this.currentProxy, newProxy)) {
			return;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the auto-detect button uses this listener; the checkbox and radio buttons have
		// their own lambdas.
		if (e.getSource().equals(autoDetectButton)) {
			autoDetectProxy();
		}
	}

	/**
	 * Auto-detect proxy
	 */
	private void autoDetectProxy() {
		try {
			// Detection runs on the first click and whenever every cached proxy has been tried.
			// Example: a list of two gives click one a detection and entry 0, click two entry 1,
			// and click three a new detection.
			if (autoProxies == null || autoProxiesIndex >= autoProxies.size()) {
				URL url = new URL("https://sum.example/sumv2/api/version");
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				AutoDetectProxyThread adp = new AutoDetectProxyThread(url,
						autoDetectLabel);
				adp.start();
				// Waits in 250 ms steps until the thread ends, with no upper limit, and the thread
				// calling this method is blocked meanwhile.
				while (adp.isAlive()) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException ie) {
					}
				}
				autoProxies = adp.getProxies();
				adp = null;
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				reportAutoProxiesStatus();
				// An empty or null result leaves currentProxy and the fields unchanged; only the
				// status message is updated.
				if (autoProxies == null || autoProxies.isEmpty()) {
					return;
				}
				autoProxiesIndex = 0;
				setCurrentProxy(autoProxies.get(autoProxiesIndex));
				// Copies the chosen proxy into the widgets and sets the radio buttons and checkbox
				// to match it.
				proxyToData();
				enableOrDisableFields();
				autoProxiesIndex++;
			} else // we have the cache
			{
				setCurrentProxy(autoProxies.get(autoProxiesIndex));
				proxyToData();
				enableOrDisableFields();
				autoProxiesIndex++;
			}
		} catch (MalformedURLException e) {
			SUMLogger.logError("Caught exception while detecting proxy.", e);
		}
	}

	/**
	 * Reports the connectivity status
	 *
	 * @param numSuccess number of success
	 */
	protected void reportProxySuccessStatus(int numSuccess) {
		String proxyString = null;
		StringBuilder sb = new StringBuilder();
		// useProxy fills sb with the resource key and reports whether a proxy was in use; with a
		// proxy, the resource text is a format string that receives the proxy's toString.
		boolean withProxy = useProxy(numSuccess, sb);
		if (withProxy) {
			proxyString = currentProxy.toString();
		}
		if (withProxy) {
			setStatusMsg(String.format(Utils.getResource(sb.toString()), proxyString));
		} else {
			setStatusMsg(Utils.getResource(sb.toString()));
		}
	}

	/**
	 * Fill contents of proxy fields with currentProxy
	 */
	private void proxyToData() {
		// Does nothing until setupUI has created the fields, because auto-detection may supply a
		// proxy before the panel is built.
		if (httpHostField == null) { // not yet initialized
			return;
		}
		boolean useHttpProxy = false, useSocksProxy = false;
		if (isProxySet()) {
			// Type 2 is handled as HTTP with credentials; every other type that is not direct
			// fills the SOCKS host and port only.
			if (currentProxy.getType() == 2) {
				useHttpProxy = true;
				String host = currentProxy.getHost();
				String user = currentProxy.getUser();
				String pass = currentProxy.getPass();
				String port = currentProxy.getPort();
				httpHostField.setText(host == null ? "" : host);
				httpPortField.setText(port == null ? "" : port);
				httpUserField.setText(user == null ? "" : user);
				httpPassField.setText(pass == null ? "" : pass);
			} else {
				useSocksProxy = true;
				String host = currentProxy.getHost();
				String port = currentProxy.getPort();
				socksHostField.setText(host == null ? "" : host);
				socksPortField.setText(port == null ? "" : port);
			}
		}
		if (useSocksProxy) {
			socksRadioButton.setSelected(true);
			httpRadioButton.setSelected(false);
		} else if (useHttpProxy) {
			socksRadioButton.setSelected(false);
			httpRadioButton.setSelected(true);
		}

		// A direct or null proxy unchecks the box but leaves the old text in the fields.
		if (!(useHttpProxy || useSocksProxy))
			proxyCheckBox.setSelected(false);
		else
			proxyCheckBox.setSelected(true);

		enableOrDisableFields();

	}

	/**
	 * Displays text on screen
	 * 
	 * @param text
	 *            text to display
	 */
	protected void setStatusMsg(final String text) {
		final String msgCopy = text;
		// On the event dispatch thread the label is updated at once; other threads post the update
		// with invokeLater. The null check covers calls made before setupUI has created the label.
		synchronized (this) {
			if (SwingUtilities.isEventDispatchThread()) {
				if (autoDetectLabel != null) {
					autoDetectLabel.setText(msgCopy);
				}
			} else {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						if (autoDetectLabel != null) {
							autoDetectLabel.setText(msgCopy);
						}
					}
				};
				EventQueue.invokeLater(r);
			}
		}
	}

	/**
	 * Three cases: no proxies, exactly one, or several, where the count is formatted into the
	 * message.
	 */
	protected void reportAutoProxiesStatus() {
		if (autoProxies == null || autoProxies.isEmpty()) {
			setStatusMsg(Utils.getResource("ProxyPanel.noProxiesFound"));
		} else {
			if (autoProxies.size() == 1) {
				setStatusMsg(Utils.getResource("ProxyPanel.proxyFound"));
			} else {
				setStatusMsg(String.format(Utils.getResource("ProxyPanel.proxiesFound"),
						Integer.toString(autoProxies.size())));
			}
		}
	}

	/**
	 * Ping servers to see if the proxy setting is ok.
	 *
	 * @return 1 if the server was reached, 0 otherwise
	 */
	protected int pingServers() {
		URL url = null;
		SUMLogger.logDebug(getSimpleClassName() + "pingServers() ...");
		try {
			// A failed URL build is only logged; url stays null, findProblem treats that as a
			// problem, and the fallback query below still runs.
			url = new URL("https://sum.example/sumv2/api/version");
		} catch (MalformedURLException e) {
			SUMLogger.logError(getSimpleClassName() + "Error in url construction.", e);
		}
		boolean problem = findProblem(url);
		if (!problem) {
			return 1;
		} else {
			setStatusMsg(String.format(Utils.getResource("ProxyPanel.cannotResolveHost"), url != null ? url.getHost() : "https://sum.example/sumv2/api/version"));
			// The fallback queries the server through currentProxy, and its result decides both
			// the return value and downloadedServerInfo.
			downloadedServerInfo = loadServerInfo(currentProxy);
			if (!downloadedServerInfo) {
				return 0;
			}
			return 1;
		}
	}


	/**
	 * Queries the update server through the given proxy
	 *
	 * @param proxy
	 */
	public boolean loadServerInfo(NetworkProxy proxy) {
		ServersQueryThread sqt;
		try {
			sqt = new ServersQueryThread(proxy, new URL("https://sum.example/sumv2/api/version"), false);
		} catch (MalformedURLException e) {
			SUMLogger.logError(getSimpleClassName() + "Error in construction of the URL.", e);
			return false;
		}
		sqt.start();
		int msec = 0;
		// Polls every 500 ms and stops waiting after 20 polls, about 10 seconds; the query thread
		// is not stopped, and isProblem is read whatever state it is in.
		while (!sqt.isDone()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ie) {
			}
			msec += 500;
			if (msec >= 10000) { // give up after 10 seconds
				break;
			}
		}
		// Only a reported problem gives false; otherwise the method ends in true.
		if (sqt.isProblem()) {
			return false;
		}
		if (sqt.getJarFile().length() > 0) {
			return true;
		}
		return true;
	}

}
