package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.dialogs.AboutDialog;
import com.zallador.plm.sum.client.launcher.installer.dialogs.CommonDialog;
import com.zallador.plm.sum.client.launcher.installer.panels.AbstractPanel;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;
import com.zallador.plm.sum.client.launcher.utils.OSDeterminer;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public class Main extends DefaultMain implements Constants {
    private static final String TITLE = "IBM webMethods Update Manager Installer";

    private String scriptFilename;
    private static String[] arguments;

    private LauncherEventHandler eventHandler; // listens for button and window events

    private Container contentPane; // the JFrame object's content pane

    private JPanel topPanel; // contains the banner panel and the current panel

    private GridBagLayout contentGBL;
    private GridBagConstraints contentGBC;

    private AbstractPanel currentPanel; // currently displayed panel

    private PanelManager panelManager; // gives the next panel to be displayed
    
    private int platformIndex;

    private List<Component> currentButtons = new ArrayList<Component>();

    protected List<InstallerExitListener> cancelListeners = null;

    public Main() {
        String envArgsStr = System.getenv("ZFUSION_SUMINSTALL_ARGS");
        List<String> envargs = EnvarArgsUtils.extractEnvVariables(envArgsStr);
        // When "-readScript" is found, the next argument is used as the script filename. If it is
        // the last argument, get(i+1) throws IndexOutOfBoundsException.
        for(int i = 0; i < envargs.size(); i++) {
            if(envargs.get(i).equals("-readScript")) {
                this.scriptFilename = envargs.get(i+1);
                Utils.readScript(scriptFilename);
            }
        }
        
        // Create main GUI object with parent title of "IBM webMethods Update Manager Installer"
        mainFrame.setTitle(TITLE);
        mainFrame.setSize(660, 660); // default size

        // Event Handling for installation GUI
        eventHandler = new LauncherEventHandler();

        // Swing must not dispose the frame by itself. The event handler decides through
        // cancelInstall.
        mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        mainFrame.addWindowListener(eventHandler);
        mainFrame.getRootPane().setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 2));

        cancelListeners = new ArrayList<InstallerExitListener>();

        // The cancel button will be displayed at the bottom of the installer,
        // for installer panels that require a cancel button
        cancelButton = new JButton("Cancel");
        cancelButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
        cancelButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
        cancelButton.setFont(Utils.DEFAULT_DELITE_FONT);
        cancelButton.addActionListener(eventHandler);
        cancelButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));

        // Each navigation button maps Enter to its own click, so a focused Back or Cancel acts on
        // itself rather than on the window-wide "yes" binding.
        cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "cancel");
        cancelButton.getActionMap().put("cancel", new AbstractAction() {
            private static final long serialVersionUID = 5004132064438302794L;

            @Override
            public void actionPerformed(ActionEvent e) {
                eventHandler.actionPerformed(e);
            }
        });

        // The prev button will be displayed at the bottom of the installer,
        // for installer panels that require a prev button
        prevButton = new JButton("Back");
        prevButton.setMinimumSize(DeliteCustomPainter.getButtonPreferredSize());
        prevButton.setPreferredSize(DeliteCustomPainter.getButtonPreferredSize());
        prevButton.setFont(Utils.DEFAULT_DELITE_FONT);
        prevButton.addActionListener(eventHandler);
        prevButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));

        prevButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "prev");
        prevButton.getActionMap().put("prev", new AbstractAction() {
            private static final long serialVersionUID = 1877323713928812696L;

            @Override
            public void actionPerformed(ActionEvent e) {
                eventHandler.actionPerformed(e);
            }
        });

        // The next button will be displayed at the bottom of the installer,
        // for installer panels that require a next button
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

        // The finish button will be displayed at the bottom of the installer,
        // only when panelManager gives us FinishPanel as the next panel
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
    }

    public static void main(String[] args) {

        DefaultMain.init(args);
        Main.arguments = args;
        new StepContext(launcherArgs);
        Main launcherGUI = new Main();
        launcherGUI.launch();
    }

    private void launch() {

        // The following code centers the main JFrame on the screen
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        GraphicsConfiguration gc = gd.getDefaultConfiguration();

        // get actual extent of screen (not just if we tried to include possible
        // task bars and such)
        Rectangle screenSize = gc.getBounds();
        Dimension windowSize = mainFrame.getSize();

        // override default window size where we have the room
        if(screenSize.width > 720 && screenSize.height > 720) {
            mainFrame.setSize(720, 720);
        } // else use static default size coded in constructor

        // Centering uses windowSize, which was read before the resize. On a 1920x1080 screen that
        // gives x = (1920-660)/2 = 630, so a 720-wide frame ends up 30 px right of center.
        int winPosX = screenSize.x + (screenSize.width - windowSize.width) / 2;
        int winPosY = screenSize.y + (screenSize.height - windowSize.height) / 2;

        // Clamping to 0 keeps the frame's top-left corner on screen when the screen is smaller
        // than the window.
        if(winPosX < 0)
            winPosX = 0;
        if(winPosY < 0)
            winPosY = 0;

        mainFrame.setLocation(winPosX, winPosY); // main window centered on screen

        // Set up objects to contain the panels that get switched in & out
        mainFrame.setTitle(Utils.getResource("Window.title"));

        contentPane = mainFrame.getContentPane();

        contentGBL = new GridBagLayout();
        contentGBC = new GridBagConstraints();
        contentPane.setLayout(contentGBL);
        contentGBL.setConstraints(contentPane, contentGBC);
        Utils.setConstraints(contentPane, contentGBC, contentGBL, GridBagConstraints.NORTHWEST,
                             GridBagConstraints.BOTH, 0, 1, 1, 0, 1.0, 1.0, new Insets(0, 0, 0, 0));

        // PanelManager gives us the next panel and is aware of the current panel
        panelManager = new PanelManager(this, contentGBL, contentGBC);

        Utils.getParams().setIsLauncher(false);

        // Set up key bindings such that ESC is logically equivalent to clicking the cancel button and
        // Return is bound to whatever button may exist with text of "Next" or "Finish"
        InputMap inputMap = mainFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "yes");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "no");

        ActionMap actionMap = mainFrame.getRootPane().getActionMap();
        actionMap.put("yes", new AbstractAction() {
            private static final long serialVersionUID = 8212323299944574666L;

            @Override
            public void actionPerformed(ActionEvent e) {
               
                    // Enter anywhere in the window clicks Finish on the finish page and Next
                    // everywhere else. doClick on a disabled button does nothing.
                    if("FinishPanel".equals(getCurrentPanel())) {
                        finishButton.doClick();
                    } else {
                        nextButton.doClick();
                    }
            }
        });
        actionMap.put("no", new AbstractAction() {
            private static final long serialVersionUID = -615783723562320000L;

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelButton.doClick();
            }
        });

        // The first panel is shown before the platform is detected, so the welcome panel's
        // execute() runs while platformIndex is still 0.
        showPanel("WelcomePanel");

        String[] platformCodes = Utils.getPlatformCodes();
        for(int i = 0; i < platformCodes.length; i++) {
            try {
                // If no platform code matches, platformIndex stays 0. If several match, the last
                // one wins. OSDeterminer is created again on every pass.
                if(platformCodes[i].equals(new OSDeterminer().pkgString().getCode())) {
                    platformIndex = i;
                }
            } catch(Exception e) {
                SUMLogger.logError("Cannot determine current platform.", e);
            }
        }
        mainFrame.setIconImage(Utils.loadImage(
                this.getClass().getClassLoader(),
                "com/zallador/plm/sum/client/launcher/installer/icon-16.png").getImage());
        mainFrame.setVisible(true);

        // In script mode, the panels are reinitialised with the read-script flag set, then Next is
        // clicked, which goes into runScript from the welcome page.
        if(scriptFilename != null) {
            Utils.getParams().setIsReadScript(true);
            panelManager.reinitPanels();
            nextButton.doClick();
        }
    }

    /**
     * Creates the top panel containing the banner panel with the "About" link.
     */
    private void createTopPanel() {

        topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());

        topPanel.setBackground(ColorConstants.DELITE_GREY40_COLOR);

        Utils.setConstraints(topPanel, contentGBC, contentGBL, GridBagConstraints.EAST,
                             GridBagConstraints.BOTH, 0, 0, 1, 1, 1.0, 1.0, null);

        ImageIcon image = Utils.getIconImage("com/zallador/plm/sum/client/launcher/"
                                             + "installer/banner-delite.png");

        JLabel banner = new JLabel(image);

        banner.setForeground(ColorConstants.ALMOST_BLACK_COLOR);
        banner.setBackground(ColorConstants.DELITE_GREY40_COLOR);

        Utils.setConstraints(banner, contentGBC, contentGBL, GridBagConstraints.NORTHWEST,
                             GridBagConstraints.NONE, 0, 0, 1, 1, 1.0, 1.0, new Insets(0, 0, 34, 0));

        JPanel bannerPanel = new JPanel();
        // bannerPanel uses the same GridBagLayout and constraints object as the content pane. Each
        // setConstraints call changes the shared contentGBC.
        bannerPanel.setLayout(contentGBL);

        bannerPanel.add(banner, contentGBC);

        bannerPanel.setBackground(ColorConstants.DEFAULT_DELITE_COLOR);

        // To the right side of the banner panel, we want to have an "About" link.... So first
        // we determine underlined font, for display as hyperlink
        JLabel aboutLink = new JLabel("About");
        // Deriving the font with UNDERLINE_ON makes the label look like a hyperlink. Its listener
        // adds the hand cursor and keyboard activation.
        HashMap<TextAttribute, Integer> fAttrib = new HashMap<TextAttribute, Integer>();
        fAttrib.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

        Font aFont = Utils.DEFAULT_BOLD_FONT;

        aFont = aFont.deriveFont(fAttrib);
        aboutLink.setFont(aFont);
        aboutLink.setForeground(Color.WHITE);

        AboutLinkListener listener = new AboutLinkListener(mainFrame, this);

        aboutLink.addKeyListener(listener);
        aboutLink.addMouseListener(listener);

        Utils.setConstraints(aboutLink, contentGBC, contentGBL, GridBagConstraints.EAST,
                             GridBagConstraints.NONE, 1, 0, 1, 0, 0.0, 0.0, new Insets(0, 0, 0, 7));

        bannerPanel.add(aboutLink);

        topPanel.add(bannerPanel, BorderLayout.NORTH);

    }

    /**
     * Creates the bottom panel with the navigation buttons.
     */
    private void addFooterPanel() {

        JPanel footerPanel = new JPanel();
        footerPanel.setLayout(contentGBL);
        // The gridy of -1 and the gridwidth of 2 are passed through Utils.setConstraints. Here
        // these constraints place the footer below the top panel in the shared content grid.
        Utils.setConstraints(footerPanel, contentGBC, contentGBL, GridBagConstraints.WEST,
                             GridBagConstraints.BOTH, 0, -1, 2, 1, 0.0, 0.0, null);

        // Add seperator bar
        JSeparator sep = new JSeparator();
        Utils.setConstraints(sep, contentGBC, contentGBL, GridBagConstraints.NORTH,
                             GridBagConstraints.HORIZONTAL, -1, -1, 1, 0, 1.0, 0.0, new Insets(4, 2,
                                                                                              4, 2));
        footerPanel.add(sep);

        // Add all appropriate buttons for this panel.
        currentButtons.clear();
        // The stretching spacer has weightx 1.0, which pushes the fixed-width buttons after it to
        // the right edge of the footer.
        addEmptySpace(footerPanel, contentGBL, contentGBC);
        if(currentPanel.hasBackButton()) {
            addPrevButton(footerPanel, contentGBL, contentGBC);
            currentButtons.add(prevButton);
        }
        if(currentPanel.hasNextButton()) {
            addNextButton(footerPanel, contentGBL, contentGBC);
            currentButtons.add(nextButton);
        }
        // The finish page adds the Finish button to the footer, but records cancelButton in
        // currentButtons.
        if("FinishPanel".equals(getCurrentPanel())) {
            addFinishButton(footerPanel, contentGBL, contentGBC);
            currentButtons.add(cancelButton);
        }
        if("ProgressPanel".equals(getCurrentPanel())) {
            addCancelButton(footerPanel, contentGBL, contentGBC);
            currentButtons.add(cancelButton);
            
        }
        contentPane.add(footerPanel);
    }

    /**
     * Adds an empty title for adjusting space size.
     * 
     * @param panel the footer panel
     * @param gBL the GridBagLay out object
     * @param gBC the GridBagConstrain object
     */
    public static void addEmptySpace(JPanel panel, GridBagLayout gBL, GridBagConstraints gBC) {
        Utils.defaultConstraints(gBC);
        Canvas emptySpace = new Canvas();
        gBC.anchor = GridBagConstraints.CENTER;
        gBC.weightx = 1.0;
        gBC.weighty = 1.0;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.insets = new Insets(6, 6, 6, 6);
        gBL.setConstraints(emptySpace, gBC);
        panel.add(emptySpace);
    }

    /**
     * Adds the prevButton.
     * 
     * @param panel the footer panel
     * @param gBL the GridBagLay out object
     * @param gBC the GridBagConstrain object
     */
    protected void addPrevButton(JPanel panel, GridBagLayout gBL, GridBagConstraints gBC) {
        Utils.defaultConstraints(gBC);
        gBC.anchor = GridBagConstraints.EAST;
        gBC.weightx = 0.0;
        gBC.insets = new Insets(2, 6, 6, 6);
        gBL.setConstraints(prevButton, gBC);
        panel.add(prevButton, gBC);
    }

    /**
     * Adds the nextButton.
     * 
     * @param panel the footer panel
     * @param gBL the GridBagLay out object
     * @param gBC the GridBagConstrain object
     */
    protected void addNextButton(JPanel panel, GridBagLayout gBL, GridBagConstraints gBC) {
        Utils.defaultConstraints(gBC);
        gBC.anchor = GridBagConstraints.EAST;
        gBC.weightx = 0.0;
        gBC.insets = new Insets(2, 6, 6, 6);
        gBL.setConstraints(nextButton, gBC);
        panel.add(nextButton, gBC);
    }
    
    
    protected void addCancelButton(JPanel panel, GridBagLayout gBL, GridBagConstraints gBC) {
        Utils.defaultConstraints(gBC);
        gBC.anchor = GridBagConstraints.EAST;
        gBC.weightx = 0.0;
        gBC.insets = new Insets(2, 6, 6, 6);
        gBL.setConstraints(cancelButton, gBC);
        panel.add(cancelButton, gBC);
    }
    
    /**
     * Add a finish button to this panel.
     * 
     * @param panel the footer panel
     * @param gBL the GridBagLay out object
     * @param gBC the GridBagConstrain object
     */
    protected void addFinishButton(JPanel panel, GridBagLayout gBL, GridBagConstraints gBC) {
        Utils.defaultConstraints(gBC);
        gBC.anchor = GridBagConstraints.EAST;
        gBC.weightx = 0.0;
        gBC.insets = new Insets(2, 6, 6, 6);
        gBL.setConstraints(finishButton, gBC);
        panel.add(finishButton, gBC);
    }

    /**
     * A single listener for all events (when one of the installer's buttons is pressed or when a
     * window event occurs).
     */
    protected class LauncherEventHandler extends WindowAdapter implements ActionListener,
            WindowListener {

        /**
         * Handles the windowClosed event.
         * 
         * @param e the WindowEvent
         */
        @Override
        public void windowClosed(WindowEvent e) {
            // if cancel button has been disabled then don't honor any 'click close' requests
            if(cancelButton != null && !cancelButton.isEnabled()) {
                return;
            }
            cancelInstall();
        }

        @Override
        public void windowClosing(WindowEvent e) {
            windowClosed(e);
        }

        /**
         * The responsibility of this method is to call an appropriate method depending on which
         * button the user pressed.
         */
        @Override
        public void actionPerformed(ActionEvent evt) {
            Object source = evt.getSource();
            if(source == cancelButton) {
                cancelInstall();
            } else if(source == finishButton) {
                finishInstall();
            } else if(source == nextButton) {
                // isOkToContinue lets the current panel veto the move, for example on invalid
                // input. Nothing happens if it returns false.
                if(currentPanel.isOkToContinue()) {
                    synchronized(panelManager) {
                        // With a script loaded, Next on the welcome page hands control to
                        // runScript instead of moving one page. The synchronized block shares
                        // panelManager's monitor with the script thread.
                        if(Utils.getParams().isReadScript() && "WelcomePanel".equals(getCurrentPanel())) {
                            runScript();
                        } else {
                            // The cast and get() assume getNextPanel() is present on any panel
                            // that shows Next. An empty Optional throws here.
                            showPanel(currentPanel.getNextPanel().get());
                        }
                    }
                }
            } else if(source == prevButton) {
                showPanel(currentPanel.getPreviousPanel().get());
            }

        }

        /**
         * The responsibility of this method is to gracefully terminate the installer. Before
         * terminating the installer, a dialog asks for confirmation.
         */
        protected void cancelInstall() {
            // Listeners hear "cancel" before the confirmation dialog, and "cancelAborted" after it
            // if the user declines. So every "cancel" that doesn't end in exit is followed by
            // "cancelAborted".
            if(getCancelListeners() != null) {
                for(InstallerExitListener iel: getCancelListeners()) {
                    iel.installerExiting("cancel");
                }
            }
            String prompt = "Are you sure you want to cancel the installer?";
            // a choice of 2 confirms the cancellation
            if(showYesNoDialog(prompt) == 2) {
                
                SUMLogger.makesAllTempLogsDeletable();
                // Logs are marked deletable and the panel is cancelled before exit, because
                // Cleanup.exit(1) presumably ends the process and nothing after it in this branch
                // would run.
                currentPanel.cancel(); // clean up whatever may be going on in the current panel
                Cleanup.exit(1);
            }
            if(getCancelListeners() != null) {
                for(InstallerExitListener iel: getCancelListeners()) {
                    iel.installerExiting("cancelAborted");
                }
            }
        }

        /**
         * The responsibility of this method is to terminate the installer after a successful
         * installation.
         */
        protected void finishInstall() {
           
            SUMLogger.makesAllTempLogsDeletable();
            Cleanup.exit(0);
        }

    } // end of LauncherEventHandler class

    // ********************** end of event handling methods ***************************

    /**
     * The responsibility of this method is to show a panel given its name.
     * 
     * @param panelName the name of the panel
     */

    public void showPanel(final String panelName) {
        // Remove all components from the content pane
        contentPane.removeAll();

        // Top message panel is populated at the beginning since it is going to
        // exist
        // throughout the installation.
        createTopPanel();

        // Get the appropriate panel depending on the panel name.
        currentPanel = null;
        // Setting currentPanel to null first makes getCurrentPanel() return null if nextPanel
        // throws.
        currentPanel = panelManager.nextPanel(panelName);

        topPanel.add(currentPanel);
        contentPane.add(topPanel);

        // The content pane is validated before the footer is added. The footer depends on
        // currentPanel, which is only known after nextPanel returns.
        contentPane.validate();
        // Must run after currentPanel is assigned, because addFooterPanel asks the new panel which
        // buttons it wants.
        addFooterPanel();
        mainFrame.revalidate();
        mainFrame.repaint();

        // Perform the action of the panel in another thread
        new Thread(() -> currentPanel.execute()).start();

    }

    /**
     * The responsibility of this method is to visually refresh this panel.
     */
    public void refresh() {
        mainFrame.revalidate();
        mainFrame.repaint();
    }

    /**
     * The responsibility of this method is to display a message to the user.
     * 
     * @param message the message to be displayed
     * @param level the severity of the message
     */
    @Override
    public void showOKDialog(String message, String level) {
        CommonDialog dialog = new CommonDialog(mainFrame, TITLE, message, level);
        dialog.init(mainFrame);
        dialog.getChoice();
    }

    /**
     * Pops up a dialog asking a question to which the user selects 'yes' or 'no'.
     * 
     * @return the integer value representing the user's response
     */
    @Override
    public int showYesNoDialog(String message) {
        CommonDialog dialog = new CommonDialog(mainFrame, TITLE, message, "yes_no");
        dialog.init(mainFrame);
        return dialog.getChoice();
    }

    /**
     * Gets the current buttons which are active and visible.
     * 
     * @return the list of buttons
     */
    public List<Component> getCurrentButtons() {
        // Callers get a read-only view. It reflects the buttons chosen by the most recent footer
        // rebuild.
        return Collections.unmodifiableList(currentButtons);
    }
    
    /**
     * Drives a scripted run on a background thread. It polls once a second and advances while Next
     * is enabled, and stops when ProgressPanel appears. If Next is ever disabled it exits with
     * status 1, reporting the license as not accepted. It holds the panelManager monitor and
     * releases it only inside wait(), so the Next handler's synchronized block can still get in.
     */
    public void runScript() {
        
        Runnable r = () -> {
            synchronized(panelManager) {
                // The loop ends only on FinishPanel or ProgressPanel, or when the process exits.
                // Each pass sleeps up to 1000 ms first, so each scripted page stays visible for
                // about a second.
                while(!"FinishPanel".equals(getCurrentPanel())) {
                    try {
                        panelManager.wait(1000);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                    if("ProgressPanel".equals(getCurrentPanel())) {
                        return;
                    }
                    if(nextButton.isEnabled()) {
                        if(currentPanel.getNextPanel().isPresent()) {
                            // Panel switching changes Swing components, so it goes onto the event
                            // dispatch thread. getNextPanel() is called again when the task runs
                            // and reads currentPanel at that point.
                            EventQueue.invokeLater(() -> {
                                showPanel(currentPanel.getNextPanel().get());
                            });
                        }
                    } else {
                        SUMLogger.makesAllTempLogsDeletable();
                        showOKDialog("License agreement is not accepted.", "error");
                        Cleanup.exit(1);
                    }

                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }
    /**
     * The AboutLinkListener class implements a KeyListener and MouseListener that acts upon the
     * "About" hyper-link when triggered.
     */
    private static class AboutLinkListener extends LabelURLListener {

        private Main gui;

        /** Creates a new instance of <code>AboutLinkListener</code>. */
        public AboutLinkListener(Component parent, Main gui) {
            super(parent, null);
            this.gui = gui;
        }

        /**
         * Handles the MouseClicked event.
         * 
         * @param mEvent the triggering event
         */
        @Override
        public void mouseClicked(MouseEvent mEvent) {
            mEvent.consume();
            launchAboutDialog();
        }

        /**
         * Handles the MouseEntered event.
         * 
         * @param mEvent the triggering event
         */
        @Override
        public void mouseEntered(MouseEvent mEvent) {
            mEvent.consume();
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        /**
         * Handles the MouseExited event.
         * 
         * @param mEvent the triggering event
         */
        @Override
        public void mouseExited(MouseEvent mEvent) {
            mEvent.consume();
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        /**
         * Handles the KeyPressed event.
         * 
         * @param kEvent the triggering event
         */
        @Override
        public void keyPressed(KeyEvent kEvent) {
            if(kEvent.getKeyCode() == KeyEvent.VK_ENTER || kEvent.getKeyChar() == '\n'
               || kEvent.getKeyCode() == KeyEvent.VK_SPACE || kEvent.getKeyChar() == ' ') {
                kEvent.consume();
                launchAboutDialog();
            }
        }

        /**
         * Launches the about dialog.
         */
        private void launchAboutDialog() {
            AboutDialog aid = new AboutDialog(mainFrame, TITLE);
            aid.init(parent, gui);
            aid.setVisible(true);
        }

    }

    public int getPlatformIndex()
    {
        return platformIndex;
    }
    

    public void addCancelListener(InstallerExitListener iel) {
        // A listener that is already registered is not added twice, so it is notified only once
        // per event.
        if(!cancelListeners.contains(iel)) {
            cancelListeners.add(iel);
        }
    }

    public void removeCancelListener(InstallerExitListener iel) {
        cancelListeners.remove(iel);
    }

    public List<InstallerExitListener> getCancelListeners() {
        return cancelListeners;
    }
  
    public static String[] getArgs() {
        return arguments;
    }
    
    /**
     * Returns the current panel's name as the text between the first character and the last ']' of
     * getSimpleClassName(), or null before any panel is shown. The footer, the Enter binding and
     * the script runner all compare this to literal names like "FinishPanel", so that text has to
     * keep matching the panel names. If there is no ']', lastIndexOf gives -1 and substring
     * throws.
     */
    public String getCurrentPanel() {
        if(currentPanel == null) {
            return null;
        }
        String className = currentPanel.getSimpleClassName();
        return className.substring(1, className.lastIndexOf(']'));
    }

}
