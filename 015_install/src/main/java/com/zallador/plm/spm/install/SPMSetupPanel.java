/*
 * Wizard panel shown after product selection that collects the SPM setup choices during install.
 * beginPanel builds nothing on uninstall or when SPM is already installed locally; otherwise it
 * moves the default ports to free ones and adds the check boxes and port fields. actionPerformed
 * enables or disables the service and port controls as the SPMUsingCC choice changes. endPanel
 * copies the choices into global variables that SPMInstallPanel reads later, and persists the
 * ports.
 */
package com.zallador.plm.spm.install;

import com.zallador.distman.utils.InstallerUtils;
import com.zallador.distman.utils.SimplifiedActionListener;
import com.zallador.distman.utils.SimplifiedInstallerWizardPanel;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.InstallerPersistException;
import com.wm.distman.install.props.CustomPanel;
import com.wm.distman.install.props.PanelTypes;
import com.wm.distman.install.props.Stages;

/**
 * Wizard panel in the post-product-selection stage, sharing the install panel's message bundle.
 */
@CustomPanel(
        name = "SPMSetupPanel",
        type = PanelTypes.WIZARD_PANEL,
        stage = Stages.POSTPRODSELECT_STAGE,
        rankBias = "20",
        resourceBundle = "com.zallador.plm.spm.install.SPMInstallMessages"
)
public class SPMSetupPanel extends SimplifiedInstallerWizardPanel implements ISPMDefaults, SimplifiedActionListener {

    /**
     * Index 0 of SPMAppOrService is what endPanel reads as "install as service", so by default
     * service mode is selected.
     */
    private int defaultSPMState = 0;

    /**
     * These start values are replaced in beginPanel by the first free port getUnusedPort finds.
     * The JMX port has no field and is only persisted.
     */
    private String defaultHTTPPort = "8092";
    private String defaultHTTPSPort = "8093";
    private String defaultJMXPort = "8094";

    public boolean beginPanel(boolean install) {
        // Returns false on uninstall without building any components.
        if ( !install ) {
            return false;
        }
        // With install true, this passes false and true as the last two arguments.
        String[] products = InstallerUtils.findLocalProducts(installerAccess, "SPM", !install, install);
        boolean isInstalled = products != null && products.length > 0;
        if ( isInstalled ) {
            return false;
        }

        // check the ports
        int port = Integer.parseInt(defaultHTTPPort);
        // Each default port is moved in steps of 110 until it is free. For example, if 8092 is in
        // use and 8202 is free, the HTTP default becomes 8202.
        int new_port = getUnusedPort(port);
        defaultHTTPPort = String.valueOf(new_port);
        port = Integer.parseInt(defaultHTTPSPort);
        new_port = getUnusedPort(port);
        defaultHTTPSPort = String.valueOf(new_port);
        port = Integer.parseInt(defaultJMXPort);
        new_port = getUnusedPort(port);
        defaultJMXPort = String.valueOf(new_port);

        // Whether a remote CCE product exists decides the initial state of SPMUsingCC. When none
        // is found, its index is set to 0, the state in which actionPerformed enables the service
        // and port controls.
        String[] CCEProducts = InstallerUtils.findRemoteProducts(installerAccess, "CCE", true, false);
        boolean isCheckedCCE = CCEProducts != null && CCEProducts.length > 0;

        addTextBlock("SPMTitleTextBlock", false, "SPM.SetupPanel.Head.label", new String[] { msg("SPM.displayName")});
        setDisplayProp("SPMTitleTextBlock", "bold", "true");
        setDisplayProp("SPMTitleTextBlock", "insetTop", "4");
        setDisplayProp("SPMTitleTextBlock", "insetBottom", "3");

        addTextBlock("SPMGeneralDescriptionTextBlock", false, "SPM.SetupPanel.GeneralDescription.label", new String[] { msg("SPM.displayName")});
        setDisplayProp("SPMGeneralDescriptionTextBlock", "insetTop", "0");

        addTextBlock("SPMAdditionalInfoDescriptionTextBlock", false, "SPM.SetupPanel.AdditionalInfoDescription.label", null);
        setDisplayProp("SPMAdditionalInfoDescriptionTextBlock", "insetTop", "8");
        setDisplayProp("SPMAdditionalInfoDescriptionTextBlock", "insetBottom", "10");

        if (isCheckedCCE)
            addCheckBox("SPMUsingCC", false, false, null, null);
        else
            addCheckBox("SPMUsingCC", false, true, null, null);
        setDisplayProp("SPMUsingCC", "notLast", "true");
        addSeparator();
        addIndex("SPMUsingCC", "SPM.SetupPanel.PlanUsingCC.label", null);
        if (!isCheckedCCE)
            setIndex("SPMUsingCC", 0);
        // Registers this panel so that actionPerformed is called when SPMUsingCC changes.
        addSimplifiedActionListener("SPMUsingCC", this);

        addCheckBox("SPMAppOrService", false, null, null);
        addIndex("SPMAppOrService", "SPM.SetupPanel.AsService.label", new String[] { msg("SPM.displayName") });
        setIndex("SPMAppOrService", defaultSPMState);
        setDisplayProp("SPMAppOrService", "insetLeft", "22");
        setDisplayProp("SPMAppOrService", "insetTop", "6");

        addPanel();

        // The field is prefilled with the free port found above. Its display properties ask the
        // framework to check the range 1 to 65534, sharing, and whether the port is in use.
        addTextField("SPMHttpPort", "SPM.SetupPanel.HttpPort.label", new String[] { msg("SPM.displayName")}, null, new String[] { defaultHTTPPort });
        setDisplayProp("SPMHttpPort", "insetLeft", "27");
        setDisplayProp("SPMHttpPort", "insetTop", "8,8");
        setDisplayProp("SPMHttpPort", "numberType", "port");                // input of numerical field must be validated
        setDisplayProp("SPMHttpPort", "portRangeCheck", "1,65534");         // port numer should be within this range
        setDisplayProp("SPMHttpPort", "portSharedCheck", "true");
        setDisplayProp("SPMHttpPort", "portInUseCheck", "okErrorFail");

        addTextField("SPMHttpsPort", "SPM.SetupPanel.HttpsPort.label", new String[] { msg("SPM.displayName")}, null, new String[] { defaultHTTPSPort });
        setDisplayProp("SPMHttpsPort", "insetLeft", "27");
        setDisplayProp("SPMHttpsPort", "numberType", "port");                // input of numerical field must be validated
        setDisplayProp("SPMHttpsPort", "portRangeCheck", "1,65534");         // port numer should be within this range
        setDisplayProp("SPMHttpsPort", "portSharedCheck", "true");
        setDisplayProp("SPMHttpsPort", "portInUseCheck", "okErrorFail");

        addTextBlock("SPMConfigPanelPortsNotification", "SPM.SetupPanel.PortNotification.label", new String[] { msg("SPM.displayName") });
        setDisplayProp("SPMConfigPanelPortsNotification", "insetLeft", "26");

        return true;
    }

    /**
     * execute this panel
     *
     * @param install
     *            is installation or uninstallation
     */
    public void executePanel(boolean install) {
        DebugLog.debug("SPM_SetupPanel.executePanel()-BEGIN");
        DebugLog.debug("SPM_SetupPanel.executePanel()-END");
    }

    /**
     * end this panel
     *
     * @param install
     *            is install or uninstall
     * @param nextPressed
     *            whether the panel is left by pressing next
     * @return whether to succeed ending this panel
     */
    public boolean endPanel(boolean install, boolean nextPressed) {
        DebugLog.debug(15, "SPM_SetupPanel.endPanel()");
        // Leaving any other way than Next keeps nothing from the panel.
        if(!nextPressed) {
            return true;
        }

        String httpPortNumber = getText("SPMHttpPort");
        DebugLog.debug("SPM HttpPortNum is " + httpPortNumber);
        // A blank or null value leaves the global variable unset, while the persist calls below
        // store the raw value anyway.
        if (httpPortNumber != null && !httpPortNumber.trim().isEmpty()) setGlobalVar("SPM.HTTP_PORT", httpPortNumber);

        String httpsPortNumber = getText("SPMHttpsPort");
        DebugLog.debug("SPM HttpsPortNum is " + httpsPortNumber);
        if (httpsPortNumber != null && !httpsPortNumber.trim().isEmpty()) setGlobalVar("SPM.HTTPS_PORT", httpsPortNumber);

        // Index 0 means service mode; it is stored as the text "true" or "false" for
        // Boolean.parseBoolean in the install panel.
        boolean installAsNTService = getIndex("SPMAppOrService") == 0;
        DebugLog.debug("SPM installAsService is " + installAsNTService);
        setGlobalVar("SPM.INSTALL_AS_SERVICE", Boolean.toString(installAsNTService));

        // A persistence failure is only logged, and the panel still ends successfully.
        try {
            installerAccess.getInstallerPersist().setPersist(1L, "SPM.httpPort", httpPortNumber);
            installerAccess.getInstallerPersist().setPersist(1L, "SPM.httpsPort", httpsPortNumber);
            installerAccess.getInstallerPersist().setPersist(1L, "SPM.jmxPort", defaultJMXPort);
        } catch (InstallerPersistException e) {
            DebugLog.printStackTrace(e);
        }

        return true;
    }

    /**
     * This method is called via the SimplifiedActionLister when there is an
     * action at the component with id <b>id</b>.
     *
     * @param id
     *            The unique id of the component which initiated the action
     * @param event
     *            the event object that initiated the action
     * @param install
     *            install or uninstall
     * @param done
     *            boolean indicating if panels have been created or not.
     * @return boolean indicating if the action was successfully processed
     */
    public boolean actionPerformed(String id, Object event, boolean install, boolean done) {

        /*
         * Enable or disable the service and port settings depending on the selection
         */
        if("SPMUsingCC".equals(id) && !done) {
            // Index 0 enables the service choice and port fields and resets the service choice to
            // index 0. Any other index disables them and also sets the choice to index 0. Events
            // with done set are ignored.
            if( getIndex("SPMUsingCC") == 0){
                setEnabled("SPMAppOrService", true);
                setIndex("SPMAppOrService", 0, true);
                setEnabled("SPMHttpPort", true);
                setEnabled("SPMHttpsPort", true);
                setEnabled("SPMConfigPanelPortsNotification", true);
            }
            else {
                setEnabled("SPMAppOrService", false);
                setIndex("SPMAppOrService", 0, false);
                setEnabled("SPMHttpPort", false);
                setEnabled("SPMHttpsPort", false);
                setEnabled("SPMConfigPanelPortsNotification", false);
            }
        }

        return true;
    }

    /**
     * A positive validatePort result makes it try again 110 higher, and a result of 0 returns that
     * port. A negative result, logged as out of range, returns the original port. For example, if
     * 8092 is used and 8202 is free, it returns 8202.
     */
    private int getUnusedPort(int port) {
        int result = 0;
        int new_port = port;
        while ( (result=InstallerUtils.validatePort(new_port) ) > 0 ) {
            new_port += 110;
            DebugLog.debug("Port [" + (new_port - 110) + "] is used. Trying with port " + new_port);
        }

        // if the port is out of range - return now
        if (result != 0) {
            DebugLog.debug("Port " + new_port + "is out of range. Using initial value for this port");
            return port;
        }
        return new_port;
    }

}
