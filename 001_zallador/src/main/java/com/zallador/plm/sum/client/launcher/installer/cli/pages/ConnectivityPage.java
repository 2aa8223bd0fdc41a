/*
 * Runs the command-line connectivity page, where the user picks a connection mode, a credential
 * prompt, no proxy, or an HTTP or SOCKS proxy from a numbered menu, then fills in the prompts that
 * choice leaves unskipped. buildPage registers the prompts in a fixed order, and the first entry
 * is later fetched by index as the menu. The menu's ConnectionListBox.validateInput calls
 * configureRenderers to decide which prompts are skipped. validateRendererInput then routes each
 * answer by renderer name to saving the protocol, proxy validation, applying the connection
 * settings, or the license prompt. Entered values live in the application's user inputs until
 * mapUserInputsWithParameters copies them into the shared parameter object that
 * applyEmpConnectivity uses.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.pages;

import com.zallador.plm.sum.client.launcher.installer.LicenseAgreementException;
import com.zallador.plm.sum.client.launcher.installer.LicenseAgreementService;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.cli.Constants;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.CheckBoxRender;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.IRenderer;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.ListBoxRender;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.NavBarRender;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.RenderFlowControl;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.TextBoxRender;
import com.zallador.plm.sum.client.launcher.installer.cli.resources.CLIMessages;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.utils.CoreUtil;

import java.util.function.Supplier;

/**
 * Handle Empower proxy page in cmd line
 *
 */
public class ConnectivityPage extends AbstractFixPage {
    private static final String LICENSE_AGREEMENT_ACCEPT = "Do you accept the IBM license agreement";
    private static final String EMPTY_STR = "";
    /**
     * Regex alternation that strips both tags from status messages before console output, e.g.
     * "<html>Failed</html>" becomes "Failed".
     */
    private static final String HTML_REGEX_TO_STR = "<html>|</html>";

    /**
     * Renderer names are the keys passed to addRenderer and getRenderer, and validateRendererInput
     * compares them against renderer.getName() to route input.
     */
    private static final String RENDER_LISTBOX_PROXYPROTOCOL = "RENDER_LISTBOX_PROXYPROTOCOL";
    private static final String RENDER_LICENSE_AGREEMENT = "RENDER_LICENSE_AGREEMENT";
    private static final String RENDER_TEXTBOX_PROXYHOST = "RENDER_TEXTBOX_PROXYHOST";
    private static final String RENDER_TEXTBOX_NONPROXYHOST = "RENDER_TEXTBOX_NONPROXYHOST";
    private static final String RENDER_TEXTBOX_PROXYPORT = "RENDER_TEXTBOX_PROXYPORT";
    private static final String RENDER_TEXTBOX_PROXYUSER = "RENDER_TEXTBOX_PROXYUSER";
    private static final String RENDER_TEXTBOX_PROXYPWD = "RENDER_TEXTBOX_PROXYPWD";
    
    /**
     * These three keys are reused both as renderer names and, after the same renderer
     * registration, in the skip and next-renderer wiring.
     */
    private static final String RENDER_TEXTBOX_USERID = "userid_textbox";
    private static final String RENDER_TEXTBOX_PASSWORD = "password_textbox";
    private static final String RENDER_CHECKBOX_SAVE_CRED = "save_credentials";
    
    public static final String RENDER_NAVBAR_BIDIRECTION = "bidir_navbar";
    public static final String RENDER_ERROR_MESSAGE = "error_implementation";
    public static final String RENDER_EXIT = "exit_render";
    
    /**
     * Shared license service instance, used both to fetch the agreement text and to record
     * acceptance.
     */
    private LicenseAgreementService licenseAgreementService = LicenseAgreementService.getInstance();
    private String licenseAgreementText;
    /**
     * Set only by setOnDemandActivated and never cleared. When set, choosing "No proxy" runs
     * validateProxy instead of moving straight to the next page.
     */
    boolean onDemandActivated = false;
    
    public ConnectivityPage(boolean silent) {
    	super(silent);
    
    }

    @Override
    public void buildPage() {
    	SUMLogger.logDebug("->buildPage");
        addRenderer(buildConnectivityOptionsRenderer(), RENDER_LISTBOX_PROXYPROTOCOL);
        addRenderer(buildUserIdRenderer(), RENDER_TEXTBOX_USERID);
        addRenderer(buildPasswordRenderer(), RENDER_TEXTBOX_PASSWORD);
        addRenderer(buildSaveCredsCheckboxRender(), RENDER_CHECKBOX_SAVE_CRED);
        addRenderer(buildProxyHostRenderer(), RENDER_TEXTBOX_PROXYHOST);
        addRenderer(buildNonProxyHostsRenderer(), RENDER_TEXTBOX_NONPROXYHOST);
        addRenderer(buildProxyPortRenderer(), RENDER_TEXTBOX_PROXYPORT);
        addRenderer(buildProxyUsernameRenderer(), RENDER_TEXTBOX_PROXYUSER);
        addRenderer(buildProxyPwdRenderer(), RENDER_TEXTBOX_PROXYPWD);
        addRenderer(buildLicenseAgreementRenderer(), RENDER_LICENSE_AGREEMENT);
        addRenderer(new NavBarRender("backward"), RENDER_EXIT);
        SUMLogger.logDebug("<-buildPage");
    }

    /**
     * Builds the yes/no save-credentials checkbox. Its default is the stored user input, or the
     * parameter object's saved setting when that input is null or empty.
     */
    private IRenderer buildSaveCredsCheckboxRender(){
    	SUMLogger.logDebug("->buildSaveCredsCheckboxRender");
    	CheckBoxRender renderer=new CheckBoxRender();
    	renderer.setLabel(CLIMessages.getResource("Cmdline_Save_Credentials_Label"));
    	String defaultValue = application.getUserInput("saveCredentials").getValue();
		if(defaultValue==null || defaultValue.equals("")){ 
			defaultValue = Utils.getParams().getSaveCredentials();			
		}
		renderer.setDefaultValue(defaultValue);	
		renderer.setInput(getApplication().getUserInput("saveCredentials"));
		SUMLogger.logDebug("<-buildSaveCredsCheckboxRender");
    	return renderer;
    }
    
    
    @Override
    public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow) {
    	
        if (renderer.getName().equals(RENDER_LISTBOX_PROXYPROTOCOL)) {
        	renderer.setInvalidInput( false, null );
        	
        	
    		// Clears any earlier error and points the save-credentials checkbox at the proxy host
    		// prompt. When the checkbox itself validates, that link is replaced with the menu.
    		getRenderer(RENDER_CHECKBOX_SAVE_CRED).setNextRenderer(getRenderer(RENDER_TEXTBOX_PROXYHOST));
			ListBoxRender listbox = (ListBoxRender) renderer;
			
			String value = null;
			// Input may be a menu number or an option name. For example, "4" resolves to "HTTP"
			// through the list box, while "HTTP" typed directly is used as is.
			if (CoreUtil.isNumeric(renderer.getInputValue())){
				value = listbox.getOptionNameById(renderer.getInputValue());
			}else{
				value = renderer.getInputValue();
			}
			
            // "No proxy" is stored as the protocol first, so that validateProxy sees it and clears
            // every proxy field.
            if (value.equals("No proxy")) {
                Utils.getParams().setProxyProtocol(value);
                //Proxy none was selected. Validate the proxy fields
                if(isOnDemandActivated()){
                	return validateProxy( renderer, nextFlow );
                }else{
                	return RenderFlowControl.PAGE_NEXT;
                }
                
            } else if (value.equals("HTTP") || value.equals("SOCKS")) {
                Utils.getParams().setProxyProtocol(value);
            } else if (value.equals("Online mode")) {
                // The first option reads "Online mode" only when no successful connection is
                // recorded. Choosing it copies the entered values into the parameters and applies
                // them at once.
                mapUserInputsWithParameters();
                return applyEmpConnectivity();
            } else if (value.equals("Offline mode")) {
                Utils.goToConnMode_Offline();
                return RenderFlowControl.PAGE_HOME;
            }
        } else if(renderer.getName().equals(RENDER_TEXTBOX_PASSWORD) || renderer.getName().equals(RENDER_CHECKBOX_SAVE_CRED)){
        	// An invalid password or checkbox answer sends the user to the home page rather than
        	// re-prompting.
        	if(renderer.isInvalidInput()){
        		return RenderFlowControl.PAGE_HOME;
        	}
        	
        	if(renderer.getName().equals(RENDER_CHECKBOX_SAVE_CRED)){
        		// After the credentials are collected, control loops back to the menu, which is
        		// entry 0, so the user can apply or pick another option.
        		renderer.setNextRenderer(renderers.get(0));
        		return RenderFlowControl.RENDER_NEXT;
        	}
       } else if( renderer.getName().equals(RENDER_TEXTBOX_PROXYPWD) ) {
    	   // An invalid proxy password returns home without running the proxy checks.
    	   if( renderer.isInvalidInput() ) {
    		   // Not validate password for proxy
    		   return RenderFlowControl.PAGE_HOME;
    	   }
    	   return validateProxy(renderer, nextFlow);
       } else if (renderer.getName().equals(RENDER_LICENSE_AGREEMENT)) {
    	    // Only Y or N, in either case, are accepted. "Y" records acceptance for the stored
    	    // user name and, on success, re-applies the connection settings. Both answers end on
    	    // the home page, even when acceptance throws.
    	    String userInput = renderer.getInputValue();
    	    //Accept
            if (userInput.equalsIgnoreCase("Y")) {
                String empUserName = new String(Utils.getParams().getEmpowerUser());
                try {
                    if (licenseAgreementService.acceptLicenseAgreement(empUserName)) {
                        applyEmpConnectivity();
                    }
                } catch (LicenseAgreementException e) {
                    System.out.println(Constants.NEW_LINE + Utils.getResource("AwesomeConnectionDetailsPanel.unableToAcceptLicense")); //$NON-NLS-1$
                    SUMLogger.logDebug(e.getLocalizedMessage());
                    SUMLogger.logError(e.getLocalizedMessage(), e);
                }
                nextFlow = RenderFlowControl.PAGE_HOME;
            } else if (userInput.equalsIgnoreCase("N")) {
            	nextFlow = RenderFlowControl.PAGE_HOME;
            } else {
            	nextFlow = RenderFlowControl.PAGE_INVALID;
            	 //Invalid input, re-render current screen
            }        		
       	}
			
        return nextFlow;
    }    

    //applies the connectivity settings and reports the resulting mode
    private RenderFlowControl applyEmpConnectivity() {
        IStatus empStatus = Utils.applyConnectivitySettings(null);

        if (!empStatus.isOK()) {
            if (empStatus.getCode() == Code.ERROR_LICENSE_NOT_ACCEPTED) {
            	getRenderer(RENDER_LICENSE_AGREEMENT).setSkip(false);
            	setNextRenderName(RENDER_LICENSE_AGREEMENT);
                return RenderFlowControl.RENDER_NAME;
            } else {
                System.out.println(empStatus.getMessage().replaceAll(HTML_REGEX_TO_STR, EMPTY_STR));
                System.out.println("Offline mode");
                setInvalidInput(true, empStatus.getMessage().replaceAll(HTML_REGEX_TO_STR, EMPTY_STR));
                return RenderFlowControl.RENDER_INVALID;
            }
        }

        System.out.println("Online mode");
        
        return RenderFlowControl.PAGE_HOME;
    }


    /**
     * Plain text prompt for the user id, prefilled from and bound to the stored user-id input.
     */
    private IRenderer buildUserIdRenderer() {
    	SUMLogger.logDebug("->buildUserIdRenderer");
        TextBoxRender renderer = new TextBoxRender();
        renderer.setLabel(CLIMessages.getResource("Cmdline_Empoweruser_Label"));
        String defaultValue = application.getUserInput("empowerUser").getValue();
    	renderer.setDefaultValue(defaultValue);
    	renderer.setInput(getApplication().getUserInput("empowerUser"));
    	SUMLogger.logDebug("<-buildUserIdRenderer");
        return renderer;
    }

    /**
     * Masked prompt for the password. The later setDefaultValue call, which reads the stored
     * password input, is the one that takes effect. Its previous renderer is the menu, so stepping
     * back from the password returns there.
     */
    private IRenderer buildPasswordRenderer() {
    	SUMLogger.logDebug("->buildPasswordRenderer");
        TextBoxRender renderer = new TextBoxRender(true);
        renderer.setLabel(CLIMessages.getResource("Cmdline_Empowerpwd_Label"));
        renderer.setDefaultValue(renderer.getInputValue());
        
        String defaultValue = application.getUserInput("empowerPwd").getValue();
        
        
		renderer.setDefaultValue(defaultValue);
		renderer.setInput(getApplication().getUserInput("empowerPwd"));
		SUMLogger.logDebug("<-buildPasswordRenderer");

        renderer.setPreviousRenderer(rendererByName.get(RENDER_LISTBOX_PROXYPROTOCOL));
        return renderer;
    }

    /**
     * The menu offers five options numbered from 1: the connection mode, credentials, "No proxy",
     * "HTTP" and "SOCKS". If no option is found by the name "1", the default falls back to index
     * 1, so pressing Enter selects the first option.
     */
    private IRenderer buildConnectivityOptionsRenderer() {
    	SUMLogger.logDebug("->buildConnectivityOptionsRenderer");
        ConnectionListBox renderer = new ConnectionListBox();
        renderer.setLabel(CLIMessages.getResource("CmdLine_Connectivity_Option_Label"));
        String connectionMode = Utils.getParams().hasSuccessfulConnection() ? "Offline mode"
                : "Online mode";
        renderer.setOptions(new String[] { connectionMode,
                "Passport Advantage Online (PAO) credentials", "No proxy", "HTTP",
                "SOCKS" });

        String defaultValue = "1";
    	int defaultIndex = renderer.getIndexByName(defaultValue);	

		if(defaultIndex==-1){
			defaultIndex = 1;
		}
					
		renderer.setDefaultValue(String.valueOf(defaultIndex));	
		SUMLogger.logDebug("<-buildConnectivityOptionsRenderer");
        return renderer;
    }

    /**
     * The license prompt uses the supplier constructor, so ConnectionListBox renders the agreement
     * text instead of the menu. The default answer is "N", so pressing Enter declines.
     */
    private IRenderer buildLicenseAgreementRenderer() {
    	
        ConnectionListBox renderer = new ConnectionListBox(this::getEmpowerLicenseAgreementText);
        renderer.setLabel(Utils.getResource("EmpowerLicenseAgreementWizardPanel.notAcceptedLicenseAgreement")); //$NON-NLS-1$
        renderer.setDefaultValue("N");
        return renderer;
    }

    /**
     * Proxy host and port reject empty input. The non-proxy host list accepts it.
     */
    private IRenderer buildProxyHostRenderer() {
    	return generateRenderer(CLIMessages.getResource("CmdLine_Proxy_Host_Label"), 
    			"proxyHost",
                false /*hide input*/,
                false /*allow null*/);
    }

    private IRenderer buildNonProxyHostsRenderer() {
    	return generateRenderer(CLIMessages.getResource("CmdLine_Non_Proxy_Host_Label"), 
    			"nonProxyHost",
                false /*hide input*/,
                true /*allow null*/);

    }

    private IRenderer buildProxyPortRenderer() {
    	return generateRenderer(CLIMessages.getResource("CmdLine_Proxy_Port_Label"), 
    			"proxyPort",
                false /*hide input*/,
                false /*allow null*/);
    }

    /**
     * Both proxy credential prompts are first built with allowNull false, then switched to accept
     * empty input, so the proxy login is optional. The password prompt is masked.
     */
    private IRenderer buildProxyUsernameRenderer() {
        TextBoxRender renderer = generateRenderer(CLIMessages.getResource("CmdLine_Proxy_User_Label"), "proxyUsername", false, false);
        renderer.setAllowNull(true);
        return renderer;
    }

    private IRenderer buildProxyPwdRenderer() {
        TextBoxRender renderer = generateRenderer(CLIMessages.getResource("CmdLine_Proxy_Pwd_Label"), "proxyPassword", true, false);
        renderer.setAllowNull(true);
        return renderer;
    }
    
    
    /**
     * Shared factory for the proxy prompts. It prefills the prompt from the stored user input
     * under the given key and binds that same input, so edits are written back to it.
     */
    private TextBoxRender generateRenderer(String label, String userInput, boolean hideInput, boolean allowNull){    	SUMLogger.logDebug(String.format("Generating renderer with label %s and user input %s.", label, userInput));
    	TextBoxRender renderer = new TextBoxRender(hideInput);
		renderer.setAllowNull(allowNull);
		renderer.setLabel(label);
		renderer.setDefaultValue(application.getUserInput(userInput).getValue());
		renderer.setInput(getApplication().getUserInput(userInput));
		SUMLogger.logDebug(String.format("Generated renderer with label %s and user input %s.", label, userInput));
		return renderer;
    }

    public void setOnDemandActivated(){
    	onDemandActivated = true;    	
    }
    
    
    private boolean isOnDemandActivated(){
    	return onDemandActivated;
    	
    }
    
    /**
     * Two outcomes for a stored protocol of "No proxy": the five proxy inputs are blanked and the
     * flow returns to the previous page. Otherwise, checks run in order (protocol, host, port,
     * port format, protocol name), and the first failure sets its message on the renderer and
     * re-renders it. Only a complete, valid proxy setting yields RENDER_NEXT.
     */
    public RenderFlowControl validateProxy(IRenderer renderer, RenderFlowControl nextFlow){
    	
    	try{
			
			String protocol = Utils.getParams().getproxyProtocol();
			if(protocol!=null && protocol.equals("No proxy")){
				application.getUserInput("proxyHost").setValue("");
				application.getUserInput("proxyPort").setValue("");
				application.getUserInput("proxyUsername").setValue("");
				application.getUserInput("proxyPassword").setValue("");
				application.getUserInput("nonProxyHost").setValue("");
				return RenderFlowControl.PAGE_PREVIOUS;	
			}else{
	
				String host = application.getUserInput("proxyHost").getValue();
				String port = application.getUserInput("proxyPort").getValue();
				
				
				if(protocol==null || protocol.equals("")){
					renderer.setInvalidInput( true, "Protocol is empty" );
					return RenderFlowControl.RENDER_INVALID;
				}
				if(host==null || host.equals("")){
					renderer.setInvalidInput( true, "Host is empty" );
					return RenderFlowControl.RENDER_INVALID;
				}
				if(port==null || port.equals("")){
					renderer.setInvalidInput( true, "Port is empty" );
					return RenderFlowControl.RENDER_INVALID;
				}
				
				
				// Only the integer parse is checked here. "8080" passes, while "80a" throws and is
				// reported as an invalid port.
				try{
					Integer.valueOf(port);        				
				}catch(Exception ex){        					
					renderer.setInvalidInput( true, "Invalid port" );
					return RenderFlowControl.RENDER_INVALID;
				}
				
				// A non-empty protocol that is neither "HTTP" nor "SOCKS" is rejected only after
				// host and port pass.
				if(!protocol.equals("HTTP") && !protocol.equals("SOCKS")){
					renderer.setInvalidInput( true, "Invalid protocol" );
					return RenderFlowControl.RENDER_INVALID;
				}
			}
		}catch(Exception ex){
			// Any unexpected exception during the checks, such as one from the parameter or input
			// lookups, becomes a generic message instead of propagating.
			renderer.setInvalidInput( true, "Error in validateProxy" );
			return RenderFlowControl.RENDER_INVALID;
		}
		return RenderFlowControl.RENDER_NEXT;
    	
    }
    
    /**
     * When the service fails, the exception's message stands in for the agreement text. The list
     * box treats it as a load failure only if it equals the "Cannot read license file!" constant.
     */
    private String getEmpowerLicenseAgreementText() {
        try {
            return licenseAgreementService.getEmpowerLicenseAgreementText();
        } catch (LicenseAgreementException e) {
            return e.getLocalizedMessage();
        }
    }
    
    /**
     * One list box class serves two roles. Given a license-text supplier, it renders and validates
     * the license prompt. Without one, it renders the numbered option menu.
     */
    class ConnectionListBox extends ListBoxRender {
        private static final String PRESS_ENTER_TO_CONTINUE = "Press Enter to continue";
        private static final String CANNOT_LOAD_THE_LICENSE = "Cannot read license file!";
        Supplier<String> licenseText;
        /**
         * Set to false only while rendering, when the supplied text equals the load-failure
         * constant. validateInput therefore sees the failure only after the prompt has been
         * rendered.
         */
        boolean isLicenseLoaded = true;

        ConnectionListBox(Supplier<String> licenseText) {
            this.licenseText = licenseText;
        }

        ConnectionListBox() {

        }

        @Override
        public String getRenderMessage() {
            StringBuilder buf = new StringBuilder();

            // In license mode the supplier is called once for the comparison and again to print,
            // so the text is fetched twice per render.
            if (licenseText != null) {
                if (CANNOT_LOAD_THE_LICENSE.equals(licenseText.get())) {
                    buf.append(Constants.NEW_LINE);
                    buf.append(Utils.getResource("AwesomeConnectionDetailsPanel.cannotLoadLicense")) //$NON-NLS-1$
                            .append(Constants.NEW_LINE);
                    buf.append(PRESS_ENTER_TO_CONTINUE).append(Constants.NEW_LINE);
                    isLicenseLoaded = false;
                } else {
                    buf.append(Constants.NEW_LINE).append(label).append(Constants.NEW_LINE)
                            .append(Constants.NEW_LINE);

                    buf.append(licenseText.get()).append(Constants.NEW_LINE);
                    buf.append(Constants.NEW_LINE);
                    buf.append(LICENSE_AGREEMENT_ACCEPT);
                    buf.append("(Y or N) [");
                    // The default answer is shown in brackets, or replaced by asterisks when input
                    // is hidden.
                    if(!hideInput){
                        buf.append(getDefaultValue());
                    }else{
                        buf.append("******");
                    }
                    buf.append("] ?");
                }
            } else {
            // Prints each option as "n) name", numbered from 1 to match the numeric input that
            // validateInput accepts.
            for (int i = 0; i < optionsName.length; i++) {
                buf.append(i + 1).append(") ").append(optionsName[i]).append(Constants.NEW_LINE);
            }

            buf.append(Constants.TWO_NEW_LINES)
                    .append(CLIMessages.getResource("CmdLine_Navigation_Apply_Back_Exit_Prompt"))
                    .append(Constants.TWO_NEW_LINES).append(CLIMessages.getResource("CmdLine_ListBox_Prompt"));
            // The default is appended as "[1]?" only when it is non-blank.
            if(getDefaultValue()!=null && !getDefaultValue().trim().equals("")){
				buf.append('[').append(getDefaultValue()).append("]?");				
			}
            }
            return buf.toString();
        }        

        @Override
        public RenderFlowControl validateInput(RenderFlowControl renderFlow) {
        	SUMLogger.logDebug("->validateInput");
            String value = getInputValue();
			if (!CoreUtil.isNumeric(value)) {
                //Handle input changes (Apply, Back or Exit)
                if ("X".equalsIgnoreCase(value)) {
                	return RenderFlowControl.EXIT;						
                } else if ("B".equalsIgnoreCase(value)) {
	                //remove this page
	                ConnectivityPage.this.getPreviousPage().removePage(page);
	                return RenderFlowControl.PAGE_PREVIOUS;
	            } else if ("A".equalsIgnoreCase(value)) {
	                //Apply connectivity data
	                //Apply Empower credentials
	                ConnectivityPage.this.mapUserInputsWithParameters();
	                // "A" copies inputs into the parameters and applies them. The page is removed
	                // from the previous page only when applying reaches the home page.
	                RenderFlowControl empRenderFlowControl = applyEmpConnectivity();
	                
	                if(RenderFlowControl.PAGE_HOME == empRenderFlowControl) {
	                    ConnectivityPage.this.getPreviousPage().removePage(page);
	                }	
	                return empRenderFlowControl;
	            } else if (licenseText != null && ("N".equalsIgnoreCase(value) || value.trim().isEmpty() || "Y".equalsIgnoreCase(value))) {
	            	if(!isLicenseLoaded){
	            		ConnectivityPage.this.getPreviousPage().removePage(page);
	            		setInvalidInput( true, licenseText.get() );
	            		return RenderFlowControl.PAGE_INVALID;
	            	}
	                return RenderFlowControl.RENDER_NEXT;
	            }

	            boolean invalid = true;
	            // A typed option name must match exactly, including case, to be accepted.
	            for (int i = 0; i < optionsName.length; i++) {
	                if (value.equals(optionsName[i])) {
	                    invalid = false;
	                    break;
	                }
	            }
	            if (!invalid) {
	            	SUMLogger.logDebug("<-validateInput");
	                return RenderFlowControl.RENDER_NEXT;
	            } else {
	                setInvalidInput( true, null );
	            }
            } else {
                //User input is a numeric index.
                int selectedIndex = Integer.valueOf(value);
                if (selectedIndex > 0 && selectedIndex <= optionsName.length) {
                    configureRenderers(selectedIndex);
                    SUMLogger.logDebug("<-validateInput");
                    return RenderFlowControl.RENDER_NEXT;
                } else {
                	setInvalidInput( true, null );
                }
            }

            SUMLogger.logDebug("<-validateInput");
            
            return renderFlow;
        }
    }
    
    /**
     * Unskips every prompt first, so each menu choice starts from the same state, then skips by
     * 1-based option. Option 1 only prints a notice. Option 2 keeps the credential prompts. Option
     * 3 skips every prompt. Options 4 and 5 keep the proxy prompts but skip the credentials and
     * license.
     */
    private void configureRenderers(int action) {
		getRenderer(RENDER_TEXTBOX_USERID).setSkip(false);
		getRenderer(RENDER_TEXTBOX_PASSWORD).setSkip(false);
		getRenderer(RENDER_CHECKBOX_SAVE_CRED).setSkip(false);
		
        getRenderer(RENDER_TEXTBOX_PROXYHOST).setSkip(false);
        getRenderer(RENDER_TEXTBOX_NONPROXYHOST).setSkip(false);
        getRenderer(RENDER_TEXTBOX_PROXYPORT).setSkip(false);
        getRenderer(RENDER_TEXTBOX_PROXYUSER).setSkip(false);
        getRenderer(RENDER_TEXTBOX_PROXYPWD).setSkip(false);
        
        getRenderer(RENDER_LICENSE_AGREEMENT).setSkip(false);
        
        switch(action){
			case 1:
				System.out.println(CLIMessages.getResource("Cmdline_ApplyingConnSettings_label"));
				break;
			case 2:
				//PAO credentials: skip the proxy settings
				getRenderer(RENDER_TEXTBOX_PROXYHOST).setSkip(true);
		        getRenderer(RENDER_TEXTBOX_NONPROXYHOST).setSkip(true);
		        getRenderer(RENDER_TEXTBOX_PROXYPORT).setSkip(true);
		        getRenderer(RENDER_TEXTBOX_PROXYUSER).setSkip(true);
		        getRenderer(RENDER_TEXTBOX_PROXYPWD).setSkip(true);
		        getRenderer(RENDER_LICENSE_AGREEMENT).setSkip(true);
				break;
			case 3:
				//no proxy: skip credentials and proxy settings
				getRenderer(RENDER_TEXTBOX_USERID).setSkip(true);
				getRenderer(RENDER_TEXTBOX_PASSWORD).setSkip(true);
				getRenderer(RENDER_CHECKBOX_SAVE_CRED).setSkip(true);
				getRenderer(RENDER_TEXTBOX_PROXYHOST).setSkip(true);
				getRenderer(RENDER_TEXTBOX_NONPROXYHOST).setSkip(true);
		        getRenderer(RENDER_TEXTBOX_PROXYPORT).setSkip(true);
		        getRenderer(RENDER_TEXTBOX_PROXYUSER).setSkip(true);
		        getRenderer(RENDER_TEXTBOX_PROXYPWD).setSkip(true);
		        getRenderer(RENDER_LICENSE_AGREEMENT).setSkip(true);
				break;
			case 4:
				//HTTP proxy: skip the credentials
				getRenderer(RENDER_TEXTBOX_USERID).setSkip(true);
				getRenderer(RENDER_TEXTBOX_PASSWORD).setSkip(true);
				getRenderer(RENDER_CHECKBOX_SAVE_CRED).setSkip(true);
                getRenderer(RENDER_LICENSE_AGREEMENT).setSkip(true);
				break;
			case 5:
				//SOCKS proxy: skip the credentials
				getRenderer(RENDER_TEXTBOX_USERID).setSkip(true);
				getRenderer(RENDER_TEXTBOX_PASSWORD).setSkip(true);
				getRenderer(RENDER_CHECKBOX_SAVE_CRED).setSkip(true);
				getRenderer(RENDER_LICENSE_AGREEMENT).setSkip(true);
				break;
			// Numbers outside 1 to 5 only print a notice and leave every prompt unskipped.
			default:
				System.out.println(CLIMessages.getResource("InputPage_INVALID_ACTION"));        							
				break;
        }
	}

	/**
	 * Copies each stored input into the shared parameters. Inputs that are null leave the earlier
	 * parameter value in place. The user name and both passwords are passed as char arrays, and
	 * the save-credentials flag is upper-cased, e.g. "y" becomes "Y".
	 */
	private void mapUserInputsWithParameters() {
		if(application.getUserInput("empowerUser").getValue()!=null) {
            Utils.getParams().setEmpowerUser(application.getUserInput("empowerUser").getValue().toCharArray() );
        }
        if(application.getUserInput("empowerPwd").getValue()!=null) {
            Utils.getParams().setEmpowerPass(application.getUserInput("empowerPwd").getValue().toCharArray() );
        }
        if(application.getUserInput("saveCredentials").getValue()!=null) {
            Utils.getParams().setSaveCredentials(application.getUserInput("saveCredentials").getValue().toUpperCase());
        }

        if(application.getUserInput("proxyHost").getValue()!=null) {
            Utils.getParams().setProxyHost(application.getUserInput("proxyHost").getValue());
        }
        if(application.getUserInput("proxyPort").getValue()!=null){
            Utils.getParams().setProxyPort(application.getUserInput("proxyPort").getValue());
        }
        if(application.getUserInput("nonProxyHost").getValue()!=null){
            Utils.getParams().setNonProxyHosts(application.getUserInput("nonProxyHost").getValue());
        }
        if(application.getUserInput("proxyUsername").getValue()!=null){
            Utils.getParams().setProxyUser(application.getUserInput("proxyUsername").getValue());
        }
        if(application.getUserInput("proxyPassword").getValue()!=null){
            Utils.getParams().setProxyPass(application.getUserInput("proxyPassword").getValue().toCharArray());
        }
    }
}
