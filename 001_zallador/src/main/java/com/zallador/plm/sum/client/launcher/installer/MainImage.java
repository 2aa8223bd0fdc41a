/*
 * Builds and drives the Swing wizard window of a launcher. It picks a start panel from the
 * command-line arguments and the shared parameters, then swaps panels on Next, Back, Finish and
 * Cancel through a `PanelManager`. Each time a panel is shown, the banner and the footer are
 * rebuilt. The footer shows only the buttons that panel asks for, and the panel's `execute` then
 * runs on its own thread. A hamburger popup menu sets mode flags on `Utils.getParams()` and jumps
 * to a progress panel, or opens dialogs. All key bindings and button clicks funnel into one
 * `LauncherEventHandler`, which dispatches on the event source.
 */
package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.dialogs.AboutDialog;
import com.zallador.plm.sum.client.launcher.installer.dialogs.CommonDialog;
import com.zallador.plm.sum.client.launcher.installer.dialogs.GatherLogsProgressDialog;
import com.zallador.plm.sum.client.launcher.installer.panels.AwesomeAbstractPanel;
import com.zallador.plm.sum.client.launcher.installer.panels.AwesomeConnectionDetailsPanel;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;
import com.zallador.plm.sum.client.launcher.utils.OSDeterminer;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicSeparatorUI;

/**
 * `mainFrame` and the four wizard buttons are assigned here but not declared in this class, so
 * they come from `DefaultMain` or `Constants`. `refresh` and `showOKDialog` use `mainFrame` from
 * static code, so that field is static.
 */
public class MainImage extends DefaultMain implements Constants {
    private static final String CANCEL = "cancel";
    private static final String TITLE = Utils.getResource("Window.installed.title");
    /**
     * Every icon is loaded once when the class initialises and is shared by all menu items and the
     * hamburger button.
     */
    protected static final Icon revertIcon = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon_revert.png");
    protected static final Icon passEncryptIcon = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon_passencrypt.png");
    protected static final Icon helpIcon = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon_help.png");
    protected static final Icon connectionIcon = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon_connected.png");
    protected static final Icon deleteBackupsIcon = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon_delete_backups.png");
    protected static final Icon hamburgerIconBlack = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon_actions_black.png");
    protected static final Icon hamburgerIconWhite = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon_actions.png");
    protected static final Icon diagnosticIcon = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon_diagnostic.png");
    protected static final Icon logsIcon = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon_logs.png");
    protected static final Icon rightArrowIcon = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/icon_right_arrow.png");
    /**
     * Fixed size in pixels given to each popup and submenu entry, as both minimum and preferred
     * size.
     */
    private static final int MENU_ITEMS_WIDTH = 150;
    private static final int MENU_ITEMS_HEIGHT = 30;

    /**
     * Index into `Utils.getPlatformCodes()` of the code that matches the running OS. It is set in
     * `launch`, and it stays 0 if no code matches.
     */
    private static int platformIndex;
    /**
     * The single window instance created in `main`. Menu actions pass it to the About and
     * log-collection dialogs.
     */
    private static MainImage launcherGUI;
    private Container contentPane;
    private GridBagLayout contentGBL;
    private GridBagConstraints contentGBC;
    private LauncherEventHandler eventHandler;
    private JPanel topPanel;
    private AwesomeAbstractPanel currentPanel;
    private PanelManager panelManager;
    /**
     * Holds the wizard buttons placed in the current footer, in left-to-right order.
     * `addFooterPanel` clears and refills it each time.
     */
    private List<Component> currentButtons = new ArrayList<>();
    /**
     * Listeners notified with "cancel" before the exit prompt and with "cancelAborted" after it.
     * `addCancelListener` keeps them free of duplicates.
     */
    protected List<InstallerExitListener> cancelListeners = new ArrayList<>();
    /**
     * Callbacks run each time the hamburger popup is about to become visible. `addPopupListener`
     * adds them, and `getConnectionListener` reads them.
     */
    private List<Consumer<PopupMenuEvent>> popupListeners = new ArrayList<>();
    /**
     * Tracks whether the hamburger popup is open, so that a click on the button can close the
     * popup instead of reopening it.
     */
    private boolean isVisiblePopup;

    /**
     * Sets up the frame, the wizard buttons, their Enter bindings, the hamburger button and its
     * popup menu. Layout and panel display wait until `launch`, because the content pane and
     * `PanelManager` are created there.
     */
    public MainImage()
    {
        super();
        mainFrame.setSize(660,660);
        mainFrame.setMinimumSize(new Dimension(660,660));
        // `launch` later replaces this 2-pixel border with one in `Utils.getDefaultColor()`.
        mainFrame.getRootPane().setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2,
                DeliteCustomPainter.getDefaultBackgroundColor()));

        eventHandler = new LauncherEventHandler();
        mainFrame.addWindowListener(eventHandler);
        // Closing the window does not dispose it. The close request goes to `windowClosing`, which
        // asks for confirmation through `cancelInstall`.
        mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        cancelButton = new JButton("Cancel");
        cancelButton.setFont(Utils.DEFAULT_DELITE_FONT);
        cancelButton.addActionListener(eventHandler);
        // The button's own input map fires only while the button has focus. Enter then runs an
        // action whose event source is the button, so `eventHandler` can dispatch it like a click.
        cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CANCEL);
        cancelButton.getActionMap().put(CANCEL, new AbstractAction() {
            private static final long serialVersionUID = 196250507061257215L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // The `ActionEvent` built for a key binding carries the focused button as its
                // source, which the `source ==` checks in `actionPerformed` depend on.
                eventHandler.actionPerformed(e);
            }
        });

        nextButton = new JButton("Next");
        nextButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
        nextButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
        nextButton.setFont(Utils.DEFAULT_DELITE_FONT);
        nextButton.addActionListener(eventHandler);
        nextButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
        nextButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "next");
        nextButton.getActionMap().put("next", new AbstractAction() {
            private static final long serialVersionUID = 4204670159520838565L;

            @Override
            public void actionPerformed(ActionEvent e) {
                eventHandler.actionPerformed(e);
            }
        });

        prevButton = new JButton("Back");
        prevButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
        prevButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
        prevButton.setFont(Utils.DEFAULT_DELITE_FONT);
        prevButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
        prevButton.setBackground(new Color(255, 255, 255));
        prevButton.setForeground(ColorConstants.DEFAULT_DELITE_COLOR);
        prevButton.addActionListener(eventHandler);
        prevButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "prev");
        prevButton.getActionMap().put("prev", new AbstractAction() {
            private static final long serialVersionUID = 1482276285864062705L;
            @Override
            public void actionPerformed(ActionEvent e) {
                eventHandler.actionPerformed(e);
            }
        });

        finishButton = new JButton("Finish");
        finishButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
        finishButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
        finishButton.setFont(Utils.DEFAULT_DELITE_FONT);
        finishButton.addActionListener(eventHandler);
        finishButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
        finishButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "finish");
        finishButton.getActionMap().put("finish", new AbstractAction() {
            private static final long serialVersionUID = 4719215291601567364L;
            @Override
            public void actionPerformed(ActionEvent e) {
                eventHandler.actionPerformed(e);
            }
        });

        // The icon switches to the black variant on hover and back to the white one on exit. The
        // 35x35 size matches the placeholder that `createTopPanel` uses when a panel has no
        // hamburger.
        hamburgerButton = new JButton(hamburgerIconWhite);
        hamburgerButton.setMinimumSize(new Dimension(35, 35));
        hamburgerButton.setPreferredSize(new Dimension(35, 35));
        hamburgerButton.setName("hamburgerButton");

        hamburgerButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Restore the popup state from before the press so the action listener can toggle the popup.
                final boolean shown = isVisiblePopup;
                SwingUtilities.invokeLater(() -> isVisiblePopup = shown);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                hamburgerButton.setIcon(hamburgerIconBlack);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hamburgerButton.setIcon(hamburgerIconWhite);
            }
        });

        // Toggles the popup. If `isVisiblePopup` is still true here, the popup is hidden and the
        // flag is cleared. Otherwise the popup is shown below the button, and
        // `popupMenuWillBecomeVisible` sets the flag.
        hamburgerButton.addActionListener(e -> {
            final JButton button = (JButton) e.getSource();
            final Point x = button.getLocation();
            if (isVisiblePopup) {
                popupMenu.setVisible(false);
                isVisiblePopup = false;
            } else {
                // The x offset is the button's x minus the popup's preferred width plus the button
                // height, and the y offset is the button's y plus its height. For example, with
                // the button at (500, 10), height 35 and popup width 160, `show` gets (375, 45).
                popupMenu.show((JComponent) e.getSource(), (x.x - (int) (popupMenu.getPreferredSize().getWidth()) + button.getHeight()), (x.y + button.getHeight()));
            }
        });

        popupMenu = new JPopupMenu();
        popupMenu.setUI(new DelitePopupMenuUI());
        popupMenu.setBorder(new BevelBorder(BevelBorder.RAISED));
        popupMenu.setBorderPainted(true);
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Marks the popup as open before each registered popup callback receives the
                // event.
                isVisiblePopup = true;
                getConnectionListener().forEach(action -> action.accept(e));
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Clearing the flag is deferred with `invokeLater`. The hamburger's `mousePressed`
                // handler therefore still reads true when a press on the button is what closes the
                // popup.
                SwingUtilities.invokeLater(() -> isVisiblePopup = false);
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                //do nothing
            }
        });

        // Builds the menu only after `popupMenu` exists, because `addMenuItemsToPopup` adds its
        // entries to that instance.
        addMenuItemsToPopup(popupMenu);
    }

    /**
     * Adds About, Delete backups, Connectivity, Revert, Encrypt password, and a Troubleshooting
     * submenu holding Collect logs. Three of the items call `resetActions`, set one flag on the
     * shared params and jump to the progress panel.
     */
    private void addMenuItemsToPopup(JPopupMenu popup) {
        JMenuItem about = new JMenuItem(new AbstractAction("About") {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                final AboutDialog aid = new AboutDialog(mainFrame, TITLE);
                aid.init(mainFrame, launcherGUI);
                aid.setVisible(true);
            }
        });
        about.setFont(Utils.DEFAULT_FONT);
        about.setUI(new DeliteMenuItemUI());
        about.setIcon(helpIcon);
        about.setMinimumSize(new Dimension(MENU_ITEMS_WIDTH, MENU_ITEMS_HEIGHT));
        about.setPreferredSize(new Dimension(MENU_ITEMS_WIDTH, MENU_ITEMS_HEIGHT));
        addBorderToMenuItem(about);
        popup.add(about);

        JMenuItem deleteBackups = new JMenuItem(new AbstractAction("Delete backups") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // Clears the other mode flags first, so the progress panel sees only backup
                // cleanup requested.
                resetActions();
                Utils.getParams().setFixBackupCleanup(true);
                showPanel("AwesomeProgressPanel");
            }
        });
        deleteBackups.setFont(Utils.DEFAULT_FONT);
        deleteBackups.setUI(new DeliteMenuItemUI());
        deleteBackups.setIcon(deleteBackupsIcon);
        deleteBackups.setMinimumSize(new Dimension(MENU_ITEMS_WIDTH, MENU_ITEMS_HEIGHT));
        deleteBackups.setPreferredSize(new Dimension(MENU_ITEMS_WIDTH, MENU_ITEMS_HEIGHT));
        addBorderToMenuItem(deleteBackups);
        popup.add(deleteBackups);

        JMenuItem connectivity = new JMenuItem(new AbstractAction("Connectivity") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                showPanel(AwesomeConnectionDetailsPanel.class.getSimpleName());
            }
        });
        connectivity.setFont(Utils.DEFAULT_FONT);
        connectivity.setUI(new DeliteMenuItemUI());
        connectivity.setIcon(connectionIcon);
        connectivity.setMinimumSize(new Dimension(MENU_ITEMS_WIDTH, MENU_ITEMS_HEIGHT));
        connectivity.setPreferredSize(new Dimension(MENU_ITEMS_WIDTH, MENU_ITEMS_HEIGHT));
        addBorderToMenuItem(connectivity);
        popup.add(connectivity);

        JMenuItem revert = new JMenuItem(new AbstractAction("Revert") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // Clears the other mode flags first, so only the revert flag set on the next line
                // stays on among those `resetActions` resets.
                resetActions();
                Utils.getParams().setFixRevert(true);
                showPanel("AwesomeProgressPanel");
            }
        });
        revert.setFont(Utils.DEFAULT_FONT);
        revert.setUI(new DeliteMenuItemUI());
        revert.setIcon(revertIcon);
        revert.setMinimumSize(new Dimension(MENU_ITEMS_WIDTH, MENU_ITEMS_HEIGHT));
        revert.setPreferredSize(new Dimension(MENU_ITEMS_WIDTH, MENU_ITEMS_HEIGHT));
        addBorderToMenuItem(revert);
        popup.add(revert);

        JMenuItem passwordEncrypt = new JMenuItem(new AbstractAction("Encrypt password") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                resetActions();
                Utils.getParams().setPasswordEncrypt(true);
                showPanel("AwesomeProgressPanel");
            }
        });
        passwordEncrypt.setFont(Utils.DEFAULT_FONT);
        passwordEncrypt.setUI(new DeliteMenuItemUI());
        passwordEncrypt.setIcon(passEncryptIcon);
        passwordEncrypt.setMinimumSize(new Dimension(MENU_ITEMS_WIDTH, MENU_ITEMS_HEIGHT));
        passwordEncrypt.setPreferredSize(new Dimension(MENU_ITEMS_WIDTH, MENU_ITEMS_HEIGHT));
        addBorderToMenuItem(passwordEncrypt);
        popup.add(passwordEncrypt);

        // A `JMenu` with an overridden popup origin, so its submenu opens at a fixed offset from
        // this entry.
        JMenu diagnostic = new JMenu("Troubleshooting") {
            @Override
            protected Point getPopupMenuOrigin() {
                // The origin is (0, the submenu's own preferred height), measured from this menu
                // entry. For example, a 32-pixel-high submenu opens at (0, 32), aligned with the
                // entry's left edge.
                return new Point(0,  getPopupMenu().getPreferredSize().height);
            }
        };
        diagnostic.setFont(Utils.DEFAULT_FONT);
        diagnostic.setUI(new DeliteMenuUI());
        diagnostic.setIcon(diagnosticIcon);
        diagnostic.setMinimumSize(new Dimension(MENU_ITEMS_WIDTH, MENU_ITEMS_HEIGHT));
        diagnostic.setPreferredSize(new Dimension(MENU_ITEMS_WIDTH, MENU_ITEMS_HEIGHT));
        JPopupMenu diagnosticPopupMenu = diagnostic.getPopupMenu();
        diagnosticPopupMenu.setBorder(new BevelBorder(BevelBorder.RAISED));
        diagnosticPopupMenu.setBorderPainted(true);

        addBorderToMenuItem(diagnostic);
        popup.add(diagnostic);

        JMenuItem logs = new JMenuItem(new AbstractAction("Collect logs") {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                GatherLogsProgressDialog glpd = new GatherLogsProgressDialog(mainFrame, TITLE);
                glpd.init(mainFrame, launcherGUI);
                glpd.setVisible(true);
            }
        });
        logs.setFont(Utils.DEFAULT_FONT);
        logs.setUI(new DeliteMenuItemUI());
        logs.setIcon(logsIcon);
        logs.setMinimumSize(new Dimension(MENU_ITEMS_WIDTH, MENU_ITEMS_HEIGHT));
        logs.setPreferredSize(new Dimension(MENU_ITEMS_WIDTH, MENU_ITEMS_HEIGHT));
        // The log item sits inside the submenu and gets no hover border from
        // `addBorderToMenuItem`, unlike the top-level entries.
        diagnostic.add(logs);
        diagnostic.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
    }



    /**
     * Turns off each of these radio and mode flags on `Utils.getParams()`, so a menu action can
     * then switch on exactly the one it needs.
     */
    private static void resetActions() {
        Utils.getParams().setFixRevert(false);
        Utils.getParams().setCreateInventoryRadio(false);
        Utils.getParams().setWorkWithFixesRadioSelected(false);
        Utils.getParams().setCreateImageRadioSelected(false);
        Utils.getParams().setViewFixesRadio(false);
        Utils.getParams().setInstallFixesFromEmpowerRadio(false);
        Utils.getParams().setInstallFixesFromImageRadio(false);
        Utils.getParams().setUninstallFixesRadio(false);
        Utils.getParams().setViewFixesOnEmpowerRadio(false);
        Utils.getParams().setViewFixesInstalledRadio(false);
        Utils.getParams().setFixBackupCleanup(false);
    }

    /**
     * Registers a callback that `popupMenuWillBecomeVisible` runs each time the hamburger popup is
     * about to show.
     */
    public void addPopupListener(Consumer<PopupMenuEvent> action) {
        popupListeners.add(action);
    }

    /**
     * Returns a read-only view of the same list, so callbacks added later are visible through it.
     */
    public List<Consumer<PopupMenuEvent>> getConnectionListener() {
        return Collections.unmodifiableList(popupListeners);
    }

    /**
     * Draws a line border in the default colour while the pointer is over the item, and hides it
     * on exit or when the item is pressed.
     */
    private static void addBorderToMenuItem(final JMenuItem item) {
        item.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                item.setBorderPainted(true);
                item.setBorder(new LineBorder(Utils.getDefaultColor()));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                item.setBorderPainted(false);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                item.setBorderPainted(false);
            }
        });
    }

    /**
     * Entry point. It parses the arguments, exits early for help or for a silent action that the
     * GUI does not support, and otherwise builds the window and shows the first panel.
     */
    public static void main(String[] args) {
        init(args);

        if (!launcherArgs.getHelpArgs().isEmpty()) {
            Utils.printHelp("UsageLinesGUI");
            return;
        }

        if (Utils.isInvalidGUISilentAction(launcherArgs.getAllArgs())) {
            System.out.println(Utils.getResource("Launcher.SilentActions.NotSupportedGUI"));
            return;
        }

        // The instance is not stored, so only what its constructor does with `launcherArgs`
        // matters here.
        new StepContext(launcherArgs);
        launcherGUI = new MainImage();

        launcherGUI.launch(args);
    }

    /**
     * Sizes and centres the frame, installs the content layout and the `PanelManager`, and handles
     * the "-toProgress" restart path. It then binds Enter and Escape, finds the platform index,
     * and shows the start panel before making the frame visible.
     */
    private void launch(String[] args) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        GraphicsConfiguration gc = gd.getDefaultConfiguration();
        Rectangle screenSize = gc.getBounds();

        // `windowSize` is read before the possible 720x720 resize, so the centring below uses the
        // earlier size. For example, on a 1920x1080 screen at origin 0 with a 660x660 frame, the
        // position is (630, 210).
        Dimension windowSize = mainFrame.getSize();

        if (screenSize.width > 720 && screenSize.height > 720)
            mainFrame.setSize(720,720);

        int winPosX = screenSize.x + ((screenSize.width - windowSize.width) / 2);
        int winPosY = screenSize.y + ((screenSize.height - windowSize.height) / 2);
        // A screen smaller than the frame would give a negative position, so both coordinates are
        // clamped to 0.
        if (winPosX < 0)
            winPosX = 0;
        if (winPosY < 0)
            winPosY = 0;

        mainFrame.setLocation(winPosX, winPosY);
        mainFrame.setTitle("IBM webMethods Update Manager");

        mainFrame.getRootPane().setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2,
                Utils.getDefaultColor()));
        contentPane = mainFrame.getContentPane();
        contentGBL = new GridBagLayout();
        contentPane.setLayout(contentGBL);
        contentGBC = new GridBagConstraints();
        contentGBC.anchor = GridBagConstraints.NORTHWEST;
        contentGBC.fill = GridBagConstraints.BOTH;
        contentGBC.gridx = 0;
        contentGBC.gridy = 1;
        contentGBC.gridwidth = GridBagConstraints.REMAINDER;
        contentGBC.gridheight = 1;
        contentGBC.weightx = 1;
        contentGBC.weighty = 1;
        contentGBC.insets = new Insets(0, 0, 0, 0);

        // `contentGBL` and `contentGBC` are shared. The same layout instance is later set on the
        // banner, hamburger and footer panels, because `GridBagLayout` stores constraints per
        // component.
        contentGBL.setConstraints(contentPane, contentGBC);

        // Must exist before `readScript`, which calls `panelManager.reinitPanels()`.
        panelManager = new PanelManager(this, contentGBL, contentGBC);

        // With "-toProgress", `args[1]` is the install directory and `args[2]` is a temp directory
        // that is only logged, so this form needs at least three arguments.
        if (args.length > 0 && "-toProgress".equals(args[0])) {
            SUMLogger.logDebug("[MainImage] Update in progress...");
            SUMLogger.logDebug("[MainImage]   --> Install directory: " + args[1]);
            SUMLogger.logDebug("[MainImage]   --> Temp directory: " + args[2]);
            Utils.getParams().setToProgress(true);
            Utils.getParams().setInstallDir(args[1]);
            // Outside Windows, the install directory is marked for deletion when the JVM exits.
            if (!Utils.isWindows()) {
                new File(Utils.getInstallDir()).deleteOnExit();
            }
            readScript();
        } else {
            SUMLogger.logDebug("[MainImage] Update is not started yet");
            Utils.populateConnectionInfoFromFile();
        }

        // Window-wide bindings: Enter clicks Next and Escape clicks Cancel through `doClick`, so
        // both go through the same listeners as a mouse click.
        InputMap inputMap = mainFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "yes");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "no");

        ActionMap actionMap = mainFrame.getRootPane().getActionMap();
        actionMap.put("yes", new AbstractAction() {
            private static final long serialVersionUID = 1726060943901669992L;

            @Override
            public void actionPerformed(ActionEvent e) {
                nextButton.doClick();
            }
        });

        actionMap.put("no", new AbstractAction() {
            private static final long serialVersionUID = 3598740714829149538L;

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelButton.doClick();
            }
        });

        String[] platformCodes = Utils.getPlatformCodes();

        // Compares each platform code with the code of the running OS. A later match overwrites an
        // earlier one, and a failure on one entry is logged without stopping the loop.
        for (int i = 0; i < platformCodes.length; i++) {
            try {
                if (platformCodes[i].equals(new OSDeterminer().pkgString().getCode())) {
                    platformIndex = i;
                }
            } catch (Exception e) {
                SUMLogger.logError("[MainImage] Cannot determine the platform code.", e);
            }
        }

        mainFrame.setIconImage(Utils.loadImage(getClass().getClassLoader(),
                "com/zallador/plm/sum/client/launcher/installer/installer_icon_32.png").getImage());

        // The start panel is the progress panel on the "-toProgress" path, then the
        // connection-details panel when the image comes from the bootstrapper, and otherwise the
        // welcome panel.
        if (Utils.getParams().getToProgress()) {
            showPanel("AwesomeProgressPanel");
        } else if (Utils.getParams().isImageFromBootstrapper()) {
            showPanel(AwesomeConnectionDetailsPanel.class.getSimpleName());
        } else {
            showPanel("AwesomeWelcomePanel");
        }

        mainFrame.setVisible(true);
    }

    /**
     * Loads bin/props.properties under the install directory, if present, into the params' temp
     * properties. It then re-initialises the panels, resizes the window from the file and deletes
     * it. If the file does not exist, nothing changes.
     */
    private void readScript() {
        final String binDir = Utils.getParams().getInstallDir() + File.separator + "bin";
        final File script = new File(binDir, "props.properties");
        if (script.exists()) {
            SUMLogger.logDebug("[MainImage] Script with properties: " + script);
            Properties props = new Properties();
            try (final FileInputStream input = new FileInputStream(script)) {
                props.load(input);
            } catch (IOException e) {
                SUMLogger.logError("[MainImage] Script with properties cannot be loaded.", e);
            }
            // Runs even after a load error, so the params may receive partly filled or empty
            // properties.
            Utils.getParams().setTempProps(props);
            panelManager.reinitPanels();
            Utils.resizeLauncherWindow(script);

            // A failed delete is only logged, with a fresh `Throwable` to record the call stack.
            if (!FileUtilsLauncher.deleteFileRelax(script)) {
                SUMLogger.logError("[MainImage] Script with properties cannot be deleted. " + script, new Throwable());
            }
        }
    }

    /**
     * Builds the banner row: a scaled 440x115 banner image and, at the right, either the hamburger
     * button or a 35x35 canvas in the banner colour. This keeps the row the same size on every
     * panel. `currentPanel` must already be set.
     */
    private void createTopPanel()
    {
        topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        Utils.setConstraints(topPanel, contentGBC, contentGBL,
                GridBagConstraints.EAST, GridBagConstraints.BOTH, 0, 0, 1, 1, 1.0, 1.0, null);

        JPanel bannerPanel = new JPanel();
        bannerPanel.setLayout(contentGBL);
        bannerPanel.setBackground(Utils.getDefaultColor());
        ImageIcon bannerIcon = Utils.getIconImage("com/zallador/plm/sum/client/launcher/installer/Update Manager-on blue.png");
        Image modifiedImage = bannerIcon.getImage().getScaledInstance(440, 115, java.awt.Image.SCALE_SMOOTH);
        bannerIcon = new ImageIcon(modifiedImage);
        JLabel banner = new JLabel(bannerIcon);
        Utils.setConstraints(banner, contentGBC, contentGBL,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 0, 1, 1, 1.0, 1.0, new Insets(16, 24, 16, 0));

        bannerPanel.add(banner);

        JPanel hamburgerPanel = new JPanel();
        hamburgerPanel.setLayout(contentGBL);
        // Whether the menu appears depends on the panel now being shown.
        if (currentPanel.hasHamburgerButton()) {
            Utils.setConstraints(hamburgerButton, contentGBC, contentGBL,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 0, 1,
                    1, 1.0, 1.0, null);
            hamburgerPanel.add(hamburgerButton);
        } else {
            Canvas emptySpace = new Canvas();
            emptySpace.setPreferredSize(new Dimension(35, 35));
            emptySpace.setMinimumSize(new Dimension(35, 35));
            emptySpace.setBackground(Utils.getDefaultColor());
            Utils.setConstraints(emptySpace, contentGBC, contentGBL,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 0, 1,
                    1, 1.0, 1.0, null);
            hamburgerPanel.add(emptySpace);
        }

        Utils.setConstraints(hamburgerPanel, contentGBC, contentGBL,
                GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, 1, 0, 1, 0, 0, 0, null);
        bannerPanel.add(hamburgerPanel);

        topPanel.add(bannerPanel, BorderLayout.NORTH);
    }

    /**
     * Builds the footer row for `currentPanel` from left to right: an optional separator, a
     * stretching spacer, and then the Apply, Back, Next and Finish buttons, each only when the
     * panel calls for it. It records the wizard buttons it adds in `currentButtons`.
     */
    private void addFooterPanel() {
        JPanel footerPanel = new JPanel();
        footerPanel.setLayout(contentGBL);
        Utils.setConstraints(footerPanel, contentGBC, contentGBL,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, 0, -1,
                2, 1, 0, 0, null);

        // The separator is added only when at least one wizard button will follow. Its check
        // mirrors the three button conditions below, apart from Apply.
        if (currentPanel.hasBackButton() || currentPanel.hasNextButton() || "AwesomeFinishPanel".equals(currentPanel.getClass().getSimpleName())) {
            JSeparator sep = new JSeparator();
            sep.setUI(new BasicSeparatorUI());
            Utils.setConstraints(sep, contentGBC, contentGBL,
                    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, -1, -1,
                    1, 0, 1, 0, new Insets(4, 2, 4, 2));
            footerPanel.add(sep);
        }

        currentButtons.clear();

        // The spacer has `weightx` 1 and the buttons have 0, so extra width goes to the spacer and
        // the buttons are pushed to the right.
        addEmptySpace(footerPanel, contentGBL, contentGBC);

        if (currentPanel.hasApplyButton()) {
            addApplyButton(footerPanel, contentGBL, contentGBC);
        }

        if (currentPanel.hasBackButton()) {
            // The shared Back button reads "Cancel" on the connection-details panel. Any other
            // panel restores "Back", because the same button instance is reused across panels.
            if (AwesomeConnectionDetailsPanel.class.getSimpleName().equals(currentPanel.getClass().getSimpleName())) {
                prevButton.setText("Cancel");
            } else {
                if (prevButton.getText().equals("Cancel"))
                    prevButton.setText("Back");
            }
            addPrevButton(footerPanel, contentGBL, contentGBC);
            currentButtons.add(prevButton);
        }

        if (currentPanel.hasNextButton()) {
            addNextButton(footerPanel, contentGBL, contentGBC);
            currentButtons.add(nextButton);
        }

        if ("AwesomeFinishPanel".equals(currentPanel.getClass().getSimpleName())) {
            addFinishButton(footerPanel, contentGBL, contentGBC);
            currentButtons.add(finishButton);
        }

        contentPane.add(footerPanel);
    }

    /**
     * Adds an invisible canvas that grows horizontally to take up spare width in `panel`. It
     * changes the shared `gBC`, so callers must set their own constraints afterwards.
     */
    public static void addEmptySpace(JPanel panel, GridBagLayout gBL,
                                     GridBagConstraints gBC) {
        Utils.defaultConstraints(gBC);
        Canvas emptySpace = new Canvas();
        gBC.anchor = GridBagConstraints.CENTER;
        gBC.weightx = 1;
        gBC.weighty = 1;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.insets = new Insets(6, 6, 6, 0);
        gBL.setConstraints(emptySpace, gBC);
        panel.add(emptySpace);
    }

    /**
     * The five add-button helpers use the same pattern: reset `gBC`, anchor east with no
     * horizontal weight and 2/6/6/6 insets, then add the button with those constraints.
     */
    protected void addCancelButton(JPanel panel, GridBagLayout gBL,
                                   GridBagConstraints gBC) {
        Utils.defaultConstraints(gBC);
        gBC.anchor = GridBagConstraints.EAST;
        gBC.weightx = 0;
        gBC.insets = new Insets(2, 6, 6, 6);
        gBL.setConstraints(cancelButton, gBC);
        panel.add(cancelButton, gBC);
    }

    protected void addNextButton(JPanel panel, GridBagLayout gBL,
                                 GridBagConstraints gBC) {
        Utils.defaultConstraints(gBC);
        gBC.anchor = GridBagConstraints.EAST;
        gBC.weightx = 0;
        gBC.insets = new Insets(2, 6, 6, 6);
        gBL.setConstraints(nextButton, gBC);
        panel.add(nextButton, gBC);
    }

    protected void addApplyButton(JPanel panel, GridBagLayout gBL,
                                  GridBagConstraints gBC) {
        Utils.defaultConstraints(gBC);
        gBC.anchor = GridBagConstraints.EAST;
        gBC.weightx = 0;
        gBC.insets = new Insets(2, 6, 6, 6);
        // The Apply button is owned by the current panel rather than by this class, so it is
        // fetched from `currentPanel` each time.
        gBL.setConstraints(currentPanel.getApplyButton(), gBC);
        panel.add(currentPanel.getApplyButton(), gBC);
    }

    protected void addPrevButton(JPanel panel, GridBagLayout gBL,
                                 GridBagConstraints gBC) {
        Utils.defaultConstraints(gBC);
        gBC.anchor = GridBagConstraints.EAST;
        gBC.weightx = 0;
        gBC.insets = new Insets(2, 6, 6, 6);
        gBL.setConstraints(prevButton, gBC);
        panel.add(prevButton, gBC);
    }

    protected void addFinishButton(JPanel panel, GridBagLayout gBL,
                                   GridBagConstraints gBC) {
        Utils.defaultConstraints(gBC);
        gBC.anchor = GridBagConstraints.EAST;
        gBC.weightx = 0;
        gBC.insets = new Insets(2, 6, 6, 6);
        gBL.setConstraints(finishButton, gBC);
        panel.add(finishButton, gBC);
    }

    /**
     * Switches to `panelName`: it saves the old panel's state, clears the content pane, fetches
     * the new panel, rebuilds the banner and footer around it, and starts its `execute`. If
     * `nextPanel` returns null, the method stops with the content pane already emptied.
     */
    public void showPanel(String panelName) {
        if (currentPanel != null) {
            currentPanel.saveAllStats();
        }
        contentPane.removeAll();
        currentPanel = null;
        currentPanel = (AwesomeAbstractPanel) panelManager.nextPanel(panelName);
        if( currentPanel == null )
            return;
        // Must follow the assignment, because `createTopPanel` asks `currentPanel` whether to show
        // the hamburger button.
        createTopPanel();
        topPanel.add(currentPanel);
        contentPane.add(topPanel);
        // The top panel is validated before the footer is built and added, and the whole frame is
        // revalidated and repainted afterwards.
        contentPane.validate();
        addFooterPanel();
        mainFrame.revalidate();
        mainFrame.repaint();

        // `execute` runs on a new thread each time a panel is shown, not on the thread that called
        // `showPanel`. The lambda reads the `currentPanel` field when the thread runs.
        new Thread(() -> currentPanel.execute()).start();
    }

    /**
     * A single listener for the frame's window events and for every wizard button. Button events
     * are told apart by comparing the source with each button instance.
     */
    protected class LauncherEventHandler extends WindowAdapter implements
            ActionListener {
        @Override
        public void windowClosed(WindowEvent e) {
            SUMLogger.makesAllTempLogsDeletable();
            Cleanup.exit(0);
        }

        @Override
        public void windowClosing(WindowEvent e) {
            // While the Cancel button is disabled, closing the window is ignored entirely.
            if (cancelButton != null && !cancelButton.isEnabled()) {
                return;
            }
            cancelInstall();
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            Object source = evt.getSource();
            if (source == cancelButton) {
                cancelInstall();
            } else if (source == finishButton) {
                finishInstall();
            } else if (source == nextButton) {
                // Next moves on only when the panel accepts its input and names a next panel. An
                // empty `Optional` leaves the current panel in place.
                if (currentPanel.isOkToContinue()) {
                    currentPanel.getNextPanel().ifPresent(p -> showPanel(p));
                }
            } else if (source == prevButton) {
                // On the connection-details panel, Back is labelled "Cancel" and asks first.
                // Choice 2 goes to the welcome panel, and any other choice reshows the
                // connection-details panel.
                if (currentPanel instanceof AwesomeConnectionDetailsPanel) {
                    CommonDialog dialog = new CommonDialog(mainFrame,
                            "IBM webMethods Update Manager", "Are you sure you don't want to connect?", "yes_no");
                    dialog.init(mainFrame);
                    if (dialog.getChoice() == 2) {
                        MainImage.this.showPanel("AwesomeWelcomePanel");
                    } else {
                        MainImage.this.showPanel("AwesomeConnectionDetailsPanel");
                    }
                } else {
                    currentPanel.getPreviousPanel().ifPresent(p -> showPanel(p));
                }
            }
        }

        /**
         * Notifies the exit listeners, then asks for confirmation. On choice 2, it makes temp logs
         * deletable, saves the panel state and launcher properties, cancels the panel and exits
         * with code 1.
         */
        protected void cancelInstall() {
            if (getCancelListeners() != null) {
                for (InstallerExitListener iel : getCancelListeners()) {
                    iel.installerExiting(CANCEL);
                }
            }
            String prompt = "Are you sure you want to exit IBM webMethods Update Manager?";
            String title = "IBM webMethods Update Manager";
            CommonDialog dialog = new CommonDialog(mainFrame, title, prompt, "yes_no");
            dialog.init(mainFrame);
            if (dialog.getChoice() == 2) {
                SUMLogger.makesAllTempLogsDeletable();
                currentPanel.saveAllStats();
                Utils.storeLauncherPropertiesToFile();
                currentPanel.cancel();
                Cleanup.exit(1);
            }
            // A declined prompt reaches this point directly and tells the listeners that the exit
            // was called off.
            if (getCancelListeners() != null) {
                for (InstallerExitListener iel : getCancelListeners()) {
                    iel.installerExiting("cancelAborted");
                }
            }
        }

        /**
         * On the "-toProgress" path, starts the launcher script again in the install directory
         * with "-withoutUI -deleteTempsSeparately true" and then exits with 0. Otherwise it exits
         * with 0 at once.
         */
        protected void finishInstall() {
            if (Utils.getParams().getToProgress()) {
                File installDir = new File(Utils.getInstallDir());
                List<String> command = new ArrayList<>();
                if (new OSDeterminer().isAnyWindows()) {
                    command.add(0, installDir.toString() + "\\bin\\UpdateManagerGUI.bat");
                    command.add(0, "/c");
                    command.add(0, "cmd.exe");
                } else {
                    command.add(0, installDir.toString() + "/bin/UpdateManagerGUI.sh");
                    command.add(0, "/bin/sh");
                }
                // For example, on Windows with install directory C:\U the command is cmd.exe, /c,
                // C:\U\bin\UpdateManagerGUI.bat, -withoutUI, -deleteTempsSeparately, true.
                command.add("-withoutUI");
                command.add("-deleteTempsSeparately");
                command.add("true");
                
                final File tempOutput = new File(installDir, "logs/tempOutput.log");
                // The command is built by inserting at index 0, so it ends up as shell, switch
                // (Windows only), script, then the added flags.
                final ProcessBuilder processBuilder = new ProcessBuilder(command.toArray(new String[0]));
                processBuilder.redirectErrorStream(true);
                // The child's stdout and stderr are merged and appended to logs/tempOutput.log
                // under the install directory. The child is started but not waited for.
                processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(tempOutput));

                SUMLogger.logDebug("[MainImage] The command that will be run: " + command);
                try {
                    processBuilder.start();
                } catch (IOException e) {
                    SUMLogger.logError("[MainImage] Error after start of the new process.", e);
                } finally {
                    // Runs whether or not the process started, so a failed start is logged and the
                    // launcher still exits with 0.
                    SUMLogger.makesAllTempLogsDeletable();
                    Cleanup.exit(0);
                }
            }
            SUMLogger.makesAllTempLogsDeletable();
            Cleanup.exit(0);
        }
    }

    /**
     * Static so that code without a reference to the instance can relayout and repaint the shared
     * frame.
     */
    public static void refresh() {
        mainFrame.revalidate();
        mainFrame.repaint();
    }

    @Override
    public void showOKDialog(String message, String level) {
        showOKDialog(message, level, null);
    }

    /**
     * Builds a message dialog and applies the optional `modify` hook after `init` and before
     * `getChoice`. The choice value is not used.
     */
    private static void showOKDialog(String message, String level, Consumer<CommonDialog> modify) {
        CommonDialog dialog = new CommonDialog(mainFrame, TITLE, message, level);
        dialog.init(mainFrame);
        if (modify != null) {
            modify.accept(dialog);
        }
        dialog.getChoice();
    }

    @Override
    public int showYesNoDialog(String message) {
        // Returns `CommonDialog.getChoice()` unchanged. Elsewhere in this class, 2 is the value
        // taken as confirmation.
        CommonDialog dialog = new CommonDialog(mainFrame, TITLE, message, "yes_no");
        dialog.init(mainFrame);
        return dialog.getChoice();
    }

    /**
     * Uses `contains`, and so `equals`, to skip listeners that are already registered.
     */
    public void addCancelListener(InstallerExitListener iel) {
        if (!cancelListeners.contains(iel)) {
            cancelListeners.add(iel);
        }
    }

    public void removeCancelListener(InstallerExitListener iel) {
        cancelListeners.remove(iel);
    }

    /**
     * Returns the live list, so callers that change it change what `cancelInstall` notifies.
     */
    public List<InstallerExitListener> getCancelListeners() {
        return cancelListeners;
    }

    public static int getPlatformIndex() {
        return platformIndex;
    }

    public String getCurrentPanel() {
        if (currentPanel == null)
            return null;

        // Takes the text from the second character up to the last ']'. For example,
        // "[AwesomeWelcomePanel]" gives "AwesomeWelcomePanel", so the name must contain a ']'
        // after its first character.
        String className = currentPanel.getSimpleClassName();
        return className.substring(1, className.lastIndexOf(']'));
    }
}
