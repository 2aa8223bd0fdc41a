/*
 * Holds the installer's shared values as interface constants: classpath locations of images and
 * the look-and-feel file, layout values that match the same-named java.awt.GridBagConstraints
 * fields, numeric result and button codes, panel names paired with their fully qualified class
 * names, UI label text and per-platform pixel sizes. Its one method, loadCustomFonts, walks
 * externalFonts and registers each bundled TrueType file with the local graphics environment.
 * DefaultMain.init calls it at start-up unless the Asian-locale flag is set. Several groups reuse
 * the same integers, so a value is only meaningful inside its own group.
 */
package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Fields declared in an interface are implicitly public, static and final, so the explicit
 * modifiers change nothing, and a class implementing it can use every name unqualified.
 */
public interface Constants {
    /**
     * Appended directly to a font file name in loadCustomFonts, so it needs the trailing slash.
     * Because Constants.class resolves the relative name, "fonts/Roboto-Regular.ttf" is looked up
     * as com/zallador/plm/sum/client/launcher/installer/fonts/Roboto-Regular.ttf on the classpath.
     */
    public static final String        LAF_FONTS_DIR                      = "fonts/";
    /**
     * Relative resource name that DefaultMain.init reads through DefaultMain.class, which is in
     * this same package, so the file must sit beside these classes; init uses lafSansSerif.xml
     * instead when the Asian-locale flag is set.
     */
    public static final String LAF_XML = "laf.xml";
    /**
     * TrueType file names under LAF_FONTS_DIR that loadCustomFonts registers, in whatever order
     * the HashSet yields. Final fixes only the reference: the set itself can still be changed, and
     * any name in it when loadCustomFonts runs is attempted.
     */
    public static final Set<String>   externalFonts                      = new HashSet<String>(Arrays.asList("Roboto-Regular.ttf"));
    /**
     * These fifteen values equal the same-named GridBagConstraints constants, so they can go into
     * its fill, anchor, gridwidth or gridheight fields. NONE and REMAINDER are both 0; which
     * meaning applies depends on the field that receives the value.
     */
    public static final int            BOTH                               = 1;
    public static final int            CENTER                             = 10;
    public static final int            EAST                               = 13;
    public static final int            HORIZONTAL                         = 2;
    public static final int            VERTICAL                           = 3;
    public static final int            NONE                               = 0;
    public static final int            NORTH                              = 11;
    public static final int            NORTHEAST                          = 12;
    public static final int            NORTHWEST                          = 18;
    public static final int            RELATIVE                           = -1;
    public static final int            REMAINDER                          = 0;
    public static final int            SOUTH                              = 15;
    public static final int            SOUTHEAST                          = 14;
    public static final int            SOUTHWEST                          = 16;
    public static final int            WEST                               = 17;
    /**
     * Classpath paths written from the package root with no leading slash; each must match a
     * bundled file exactly, including the spaces and case, as in SUM_BANNER_TRANSPARENT.
     */
    public static final String         BANNER                             = "com/zallador/plm/sum/client/launcher/installer/banner-delite.png";
    public static final String         ICON16                             = "com/zallador/plm/sum/client/launcher/installer/icon-16.png";
    public static final String         INSTALLER_ICON32                   = "com/zallador/plm/sum/client/launcher/installer/installer_icon_32.png";
    public static final String         SUM_BANNER_TRANSPARENT             = "com/zallador/plm/sum/client/launcher/installer/Update Manager-on blue.png";
    public static final String         WARNING_ICON                       = "com/zallador/plm/sum/client/launcher/installer/icon-warning-16.png";
    public static final String         ERROR_ICON                         = "com/zallador/plm/sum/client/launcher/installer/icon-error-16.png";
    public static final String         SUCCESS_ICON                       = "com/zallador/plm/sum/client/launcher/installer/icon-success-16.png";
    public static final String         INFO_ICON                          = "com/zallador/plm/sum/client/launcher/installer/icon-info-16.png";
    public static final String         HAMBURGER_ICON                     = "com/zallador/plm/sum/client/launcher/installer/icon_actions.png";
    public static final String         DIAGNOSTIC_ICON                    = "com/zallador/plm/sum/client/launcher/installer/icon_diagnostic.png";
    public static final String         LOGS_ICON                          = "com/zallador/plm/sum/client/launcher/installer/icon_logs.png";
    public static final String         RIGHT_ARROW_ICON                   = "com/zallador/plm/sum/client/launcher/installer/icon_right_arrow.png";
    public static final String         HAMBURGER_ICON_BLACK               = "com/zallador/plm/sum/client/launcher/installer/icon_actions_black.png";
    public static final String         DELETE_BACKUPS_ICON                = "com/zallador/plm/sum/client/launcher/installer/icon_delete_backups.png";
    public static final String         HELP_ICON                          = "com/zallador/plm/sum/client/launcher/installer/icon_help.png";
    public static final String         HELP_ICON_BLACK                    = "com/zallador/plm/sum/client/launcher/installer/icon_home_black.png";
    public static final String         REVERT_ICON                        = "com/zallador/plm/sum/client/launcher/installer/icon_revert.png";
    public static final String         PASSENCRYPT_ICON                   = "com/zallador/plm/sum/client/launcher/installer/icon_passencrypt.png";
    public static final String         CONNECTION_ICON                    = "com/zallador/plm/sum/client/launcher/installer/icon_connected.png";
    /**
     * Unlike its neighbours, this path points into an images subfolder.
     */
    public static final String         RIGHT_ICON                         = "com/zallador/plm/sum/client/launcher/installer/images/icon-right.png";
    public static final String         LOADING_GIF                        = "com/zallador/plm/sum/client/launcher/installer/loading.gif";
    public static final String         HOME_ICON                          = "com/zallador/plm/sum/client/launcher/installer/icon_home.png";
    public static final String         OK                                 = "OK";
    public static final String         ERROR_WORD                         = "error";
    /**
     * Result codes in success/failure pairs for the credential, proxy, write and log-gathering
     * checks. Each pair steps by ten, 10/20 up to 70/80, so these eight never collide with each
     * other, though 10 also equals CENTER.
     */
    public static final int            OK_EMPOWER_CREDENTIALS             = 10;
    public static final int            NOT_OK_EMPOWER_CREDENTIALS         = 20;
    public static final int            OK_PROXY                           = 30;
    public static final int            NOT_OK_PROXY                       = 40;
    public static final int            OK_WRITE                           = 50;
    public static final int            NOT_OK_WRITE                       = 60;
    public static final int            OK_GATHER_LOGS                     = 70;
    public static final int            NOT_OK_GATHER_LOGS                 = 80;
    /**
     * Proxy detection uses 0 for found and 1 for not found; 1 is also OK_BUTTON and BOTH.
     */
    public static final int            FOUND_SYSTEM_PROXY                 = 0;
    public static final int            NOT_FOUND_SYSTEM_PROXY             = 1;
    /**
     * Button codes 1 to 3 are distinct from one another but not from other groups here; for
     * example, OK_BUTTON equals BOTH.
     */
    public static final int            OK_BUTTON                          = 1;
    public static final int            YES_BUTTON                         = 2;
    public static final int            NO_BUTTON                          = 3;
    public static final String         PROD_REPO                          = "prodRepo_WM";
    /**
     * Each *_FULL_NAME below is the package com.zallador.plm.sum.client.launcher.installer.panels
     * plus the matching short name. Nothing here derives one string from the other, so renaming or
     * moving a panel class means changing both.
     */
    public static final String         LAUNCHER_WELCOME_PANEL             = "AwesomeWelcomePanel";
    public static final String         LAUNCHER_CONNECTION_DETAILS_PANEL  = "AwesomeConnectionDetailsPanel";
    public static final String         LAUNCHER_CREATE_IMAGE_PANEL        = "AwesomeCreateImagePathPanel";
    public static final String         LAUNCHER_INSTALL_UNINSTALL_FIXES_PANEL = "AwesomeInstallUninstallFixesPanel";
    public static final String         LAUNCHER_PROGRESS_PANEL            = "AwesomeProgressPanel";
    public static final String         LAUNCHER_READ_IMAGE_PANEL          = "AwesomeReadImagePathPanel";
    public static final String         LAUNCHER_VIEW_FIXES_PANEL          = "AwesomeViewFixesPanel";
    public static final String         LAUNCHER_FINISH_PANEL              = "AwesomeFinishPanel";
    public static final String         LAUNCHER_WELCOME_PANEL_FULL_NAME   = "com.zallador.plm.sum.client.launcher.installer.panels.AwesomeWelcomePanel";
    public static final String         LAUNCHER_CONNECTION_DETAILS_PANEL_FULL_NAME = "com.zallador.plm.sum.client.launcher.installer.panels.AwesomeConnectionDetailsPanel";
    public static final String         LAUNCHER_CREATE_IMAGE_PANEL_FULL_NAME = "com.zallador.plm.sum.client.launcher.installer.panels.AwesomeCreateImagePathPanel";
    public static final String         LAUNCHER_INSTALL_UNINSTALL_FIXES_PANEL_FULL_NAME = "com.zallador.plm.sum.client.launcher.installer.panels.AwesomeInstallUninstallFixesPanel";
    /**
     * Despite the doubled LAUNCHER in its name, this is the partner of LAUNCHER_PROGRESS_PANEL.
     */
    public static final String         LAUNCHER_LAUNCHER_PROGRESS_PANEL_FULL_NAME = "com.zallador.plm.sum.client.launcher.installer.panels.AwesomeProgressPanel";
    public static final String         LAUNCHER_READ_IMAGE_PANEL_FULL_NAME = "com.zallador.plm.sum.client.launcher.installer.panels.AwesomeReadImagePathPanel";
    public static final String         LAUNCHER_VIEW_FIXES_PANEL_FULL_NAME = "com.zallador.plm.sum.client.launcher.installer.panels.AwesomeViewFixesPanel";
    public static final String         LAUNCHER_FINISH_PANEL_FULL_NAME    = "com.zallador.plm.sum.client.launcher.installer.panels.AwesomeFinishPanel";
    /**
     * Bootstrapper panels follow the same short-name and full-name pairing, but their short names
     * have no Awesome prefix.
     */
    public static final String         BOOTSTRAPPER_WELCOME_PANEL         = "WelcomePanel";
    public static final String         BOOTSTRAPPER_PROXY_PANEL           = "ProxyPanel";
    public static final String         BOOTSTRAPPER_PROXY_DEFAULT_PANEL   = "ProxyDefaultPanel";
    public static final String         BOOTSTRAPPER_PROGRESS_PANEL        = "ProgressPanel";
    public static final String         BOOTSTRAPPER_INSTALLDIR_PANEL      = "InstallDirPanel";
    public static final String         BOOTSTRAPPER_FINISH_PANEL          = "FinishPanel";
    public static final String         BOOTSTRAPPER_WELCOME_PANEL_FULL_NAME = "com.zallador.plm.sum.client.launcher.installer.panels.WelcomePanel";
    public static final String         BOOTSTRAPPER_PROXY_PANEL_FULL_NAME = "com.zallador.plm.sum.client.launcher.installer.panels.ProxyPanel";
    public static final String         BOOTSTRAPPER_PROXY_DEFAULT_PANEL_FULL_NAME = "com.zallador.plm.sum.client.launcher.installer.panels.ProxyDefaultPanel";
    public static final String         BOOTSTRAPPER_PROGRESS_PANEL_FULL_NAME = "com.zallador.plm.sum.client.launcher.installer.panels.ProgressPanel";
    public static final String         BOOTSTRAPPER_INSTALLDIR_PANEL_FULL_NAME = "com.zallador.plm.sum.client.launcher.installer.panels.InstallDirPanel";
    public static final String         BOOTSTRAPPER_FINISH_PANEL_FULL_NAME = "com.zallador.plm.sum.client.launcher.installer.panels.FinishPanel";
    public static final String         NEXT                               = "next";
    public static final String         ONLINE_STATUS                      = "Online";
    public static final String         OFFLINE_STATUS                     = "Offline";
    public static final String         CONNECTING_STATUS                  = "connecting...";
    /**
     * Color(int) reads the low 24 bits as 0xRRGGBB and sets alpha to 255, so both are opaque
     * colours written as decimal RGB values.
     */
    public static final Color          DARK_GREEN                         = new Color(8558343);
    public static final Color          DARK_RED                           = new Color(12386316);
    /**
     * Text users see on menu entries and pages; any code that matches on this text has to change
     * along with it.
     */
    public static final String         HOME = "Home";
    public static final String         MANAGE_FIXES = "Install and Uninstall Fixes";
    public static final String         VIEW_FIXES = "View fixes";
    public static final String         CREATE_IMAGE = "Create image";
    public static final String         CREATE_INVENTORY = "Create inventory";
    public static final String         INSTALL_FIXES_FROM_EMPOWER = "Install fixes from PAO";
    public static final String         INSTALL_FIXES_FROM_IMAGE = "Install fixes from image";
    public static final String         UNINSTALL_FIXES = "Uninstall Fixes";
    public static final String         VIEW_FIXES_ON_EMPOWER = "View fixes on Passport Advantage Online (PAO)";
    public static final String         VIEW_INSTALLED_FIXES = "View installed fixes";
    public static final String         DELETE_BACKUPS = "Delete backups";
    public static final String         CONNECTIVITY = "Connectivity";
    public static final String         REVERT = "Revert";
    public static final String         PASSWORD_ENCRYPT = "Encrypt password";
    public static final String         TROUBLESHOOTING = "Troubleshooting";
    public static final String         COLLECT_LOGS = "Collect logs";
    /**
     * Title and prompts for the connection dialogs; each prompt is phrased as a yes/no question.
     */
    public static final String         CONNECTIVITY_TITLE = "Connection Details";
    public static final String         CONNECTIVITY_DIALOG_TITLE = "IBM webMethods Update Manager";
    public static final String         CONNECTIVITY_DIALOG_ONLINE_PROMPT = "Are you sure you want to go in online mode?";
    public static final String         CONNECTIVITY_DIALOG_OFFLINE_PROMPT = "Are you sure you want to go in offline mode?";
    public static final String         CONNECTIVITY_DIALOG_WARNING = "Are you sure you don't want to connect?";
    /**
     * Pixel sizes per platform: labels are 23 by 110 on Unix and 24 by 95 on Windows, and the
     * developer dialog is 440 against 340. The autodetect-proxy dialog is 440 on both, while its
     * button is 210 against 183. Nothing here picks the set by OS.
     */
    public static final int            LABEL_HEIGHT_UNIX = 23;
    public static final int            LABEL_LENGTH_UNIX = 110;
    public static final int            DEVELOPER_DIALOG_LENGTH_UNIX = 440;
    public static final int            AUTODETECT_PROXY_DIALOG_LENGTH_UNIX = 440;
    public static final int            AUTODETECT_PROXY_BUTTON_LENGTH_UNIX = 210;
    public static final int            LABEL_HEIGHT_WINDOWS = 24;
    public static final int            LABEL_LENGTH_WINDOWS = 95;
    public static final int            DEVELOPER_DIALOG_LENGTH_WINDOWS = 340;
    public static final int            AUTODETECT_PROXY_DIALOG_LENGTH_WINDOWS = 440;
    public static final int            AUTODETECT_PROXY_BUTTON_LENGTH_WINDOWS = 183;

    /**
     * Each file is handled on its own. An IOException or FontFormatException is logged and the
     * loop moves on, so one bad file does not stop the rest, but other exceptions are not caught
     * and leave the method.
     */
    static void loadCustomFonts() {
        SUMLogger.logDebug("[Constants] loadCustomFonts().");

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

        for (String font : externalFonts) {
            SUMLogger.logDebug("[Constants] loadCustomFonts(). Try to load font: " + font);

            // createFont reads the stream without closing it, so try-with-resources closes it
            // after each font. registerFont adds nothing and returns false when a font of that
            // name is already present, and that result is not checked.
            try (InputStream is = Constants.class.getResourceAsStream(LAF_FONTS_DIR + font)) {
                ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, is));
            } catch (IOException | FontFormatException e) {
                SUMLogger.logError("[Constants] Cannot load font: " + font, e);
            }
        }
    }
}
