/*
 * Builds the first command-line installer page and turns its answers into settings held in
 * Utils.getParams() and the StepContext. The page registers an action list, an image-file box, a
 * platform list, a script checkbox and a navigation bar. The chosen action decides what happens
 * next: A or C inserts an options page after this one, B goes home, X exits, and password
 * encryption inserts a PasswordEncryptPage. Any other valid action is stored. If that action
 * isLastAction, configureRenderers skips the renderers it does not need and rendering goes on,
 * otherwise the flow returns home. Image path and platform answers are checked before they are
 * stored, and an "N" on the navigation bar hands control to InvokeUpdateManager.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.pages;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.FileNameChecker;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.cli.AppAction;
import com.zallador.plm.sum.client.launcher.installer.cli.InvokeUpdateManager;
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
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.CoreUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class InputPage extends AbstractFixPage {

    /**
     * Error texts returned by validateImagePath; %s is replaced by the path the user typed.
     */
    private static final String IMAGE_FILE_S_DOES_NOT_EXIST = "Image file %s does not exist.";

    /**
     * The token FileNameChecker.check returns for an acceptable name; any other string it returns
     * is shown to the user as the error.
     */
    private static final String OK = "OK";

    private static final String YOU_MUST_PROVIDE_THE_IMAGE_FILE_NAME = "You must provide the image file name.";

    /**
     * validateRendererInput compares renderer.getName() with these same constants to decide which
     * check to run.
     */
    public static final String RENDER_LISTBOX_ACTION = "action_listbox";

    public static final String RENDER_LISTBOX_PLATFORMS = "action_platform";

    public static final String RENDER_TEXTBOX_IMAGEFILE = "imagefile_textbox";

    public static final String RENDER_CHECKBOX_SCRIPT = "script_checkbox";

    public static final String RENDER_NAVBAR_BIDIRECTION = "bidir_navbar";

    public static final String RENDER_EXIT = "exit_render";

    /**
     * isSilent() is handed on to every page this page inserts.
     */
    public InputPage(boolean iSilent) {
        super(iSilent);
    }

    @Override
    protected void buildPage() {
        SUMLogger.logDebug("->buildPage");

        // Building the action list first matters: getActionOptions may call newSession, which
        // resets the user inputs that the image-file and checkbox builders read afterwards for
        // their defaults.
        addRenderer(buildActionOptionsRenderer(), RENDER_LISTBOX_ACTION);
        addRenderer(buildImageFileRenderer(), RENDER_TEXTBOX_IMAGEFILE);
        addRenderer(buildImageOptionsRenderer(),
                RENDER_LISTBOX_PLATFORMS);
        addRenderer(buildScriptCheckBoxRenderer(),
                RENDER_CHECKBOX_SCRIPT);
        addRenderer(new NavBarRender("bidirection"),
                RENDER_NAVBAR_BIDIRECTION);
        SUMLogger.logDebug("<-buildPage");
    }

    private IRenderer buildActionOptionsRenderer() {
        SUMLogger.logDebug("->buildActionOptionsRenderer");
        ListBoxRender renderer = new ListBoxRender();
        renderer.setLabel(getActionLabel());
        renderer.setOptions(getActionOptions());

        // The current action name is looked up in the option list; getIndexByName gives -1 when
        // the name is not listed, so the default becomes index 1, stored as the string "1".
        String defaultValue = Utils.getParams().getAction().getActionName();
        int defaultIndex = renderer.getIndexByName(defaultValue);
        if (defaultIndex == -1) {
            defaultIndex = 1; // The first item should be the default.
        }
        renderer.setDefaultValue(String.valueOf(defaultIndex));

        // Answers land in the StepContext entry "action", which getActionOptions reads the next
        // time the page is built.
        renderer.setInput(getApplication().getUserInput("action"));
        SUMLogger.logDebug("<-buildActionOptionsRenderer");
        return renderer;
    }

    private IRenderer buildImageOptionsRenderer() {
        SUMLogger.logDebug("->buildImageOptionsRenderer");
        // The platform list uses the inner ImageListBoxRenderer for its own prompt and input check
        // instead of the plain ListBoxRender behaviour.
        ImageListBoxRenderer renderer = new ImageListBoxRenderer();
        renderer.setLabel("Select image platform.");
    	renderer.setOptions(getImagePlatformOptions());
        renderer.setDefaultValue(String.valueOf(Utils
                .getDefaultImagePlatform()));
        renderer.setInput(getApplication().getUserInput("imagePlatform"));
        SUMLogger.logDebug("<-buildImageOptionsRenderer");
        return renderer;
    }

    private String getActionLabel() {
        SUMLogger.logDebug("->getActionLabel");
        StringBuilder buffer = new StringBuilder();
        buffer.append(CLIMessages.getResource("Cmdline_Action_label"));
        SUMLogger.logDebug("<-getActionLabel");
        return buffer.toString();
    }

    private String[] getActionOptions() {
        SUMLogger.logDebug("->getActionOptions");
        // The stored value is an action name; if it is missing, unknown, or an action that
        // isLastAction, the session is reset and the MANAGE_FIXES group is listed instead.
        // Otherwise the stored value itself is passed to getAllActionByGroup as the group key.
        String actionGroup = application.getUserInput("action").getValue();
        AppAction action = AppAction.getActionByName(actionGroup);

        // If last action is null or last action is already executed
        if (actionGroup == null || action == null || action.isLastAction()) {
            newSession();
            actionGroup = AppAction.MANAGE_FIXES.getGroup();
        }

        List<String> optionsName = AppAction.getAllActionByGroup(actionGroup);
        SUMLogger.logDebug("<-getActionOptions");
        return optionsName.toArray(new String[optionsName.size()]);
    }

    private String[] getImagePlatformOptions() {
        SUMLogger.logDebug("->getImagePlatformOptions");
        // EnumSet iterates in declaration order, so option n on screen is the nth PlatformCodeEnum
        // constant, shown through its toString.
        EnumSet<Constants.PlatformCodeEnum> set = EnumSet
                .allOf(Constants.PlatformCodeEnum.class);
        List<String> optionsName = new ArrayList<String>();
        for (Constants.PlatformCodeEnum platform : set) {
            optionsName.add(platform.toString());
        }
        SUMLogger.logDebug("<-getImagePlatformOptions");
        return optionsName.toArray(new String[optionsName.size()]);
    }

    private IRenderer buildImageFileRenderer() {
        SUMLogger.logDebug("->buildImageFileRenderer");
        TextBoxRender renderer = new TextBoxRender(); // to display text on screen

        renderer.setLabel(CLIMessages.getResource("Cmdline_Imagefile_Label"));
        // After newSession this value is the last install-from-image path, so the box comes up
        // pre-filled with it.
        String defaultValue = application.getUserInput("imageFile")
                .getValue();
        renderer.setDefaultValue(defaultValue);
        renderer.setInput(getApplication().getUserInput("imageFile"));
        SUMLogger.logDebug("<-buildImageFileRenderer");
        return renderer;
    }

    private IRenderer buildScriptCheckBoxRenderer() {
        SUMLogger.logDebug("->buildScriptCheckBoxRenderer");
        CheckBoxRender renderer = new CheckBoxRender();
        renderer.setLabel(CLIMessages.getResource("Cmdline_Scriptconfirm_Label"));
        String defaultValue = application.getUserInput("scriptConfirm")
                .getValue();
        // A missing or empty stored confirmation is shown as "N", so the box appears unchecked.
        if (defaultValue == null || defaultValue.equals("")) {
            defaultValue = "N"; // Unselected
        }
        renderer.setDefaultValue(defaultValue);

        renderer.setInput(getApplication().getUserInput("scriptConfirm"));
        SUMLogger.logDebug("<-buildScriptCheckBoxRenderer");
        return renderer;
    }

    @Override
    public RenderFlowControl validateRendererInput(IRenderer renderer,
            RenderFlowControl nextFlow) {
        SUMLogger.logDebug("->validateRendererInput");
        // Dispatches on the renderer name; the script checkbox and any unmatched renderer fall
        // through and return nextFlow unchanged.
        if (renderer.getName().equals(RENDER_LISTBOX_ACTION)) {
            nextFlow = validateAction(renderer, nextFlow);
        } 
        else if (renderer.getName().equals(RENDER_NAVBAR_BIDIRECTION)) {
            String value = renderer.getInputValue();
            // Only "N", in either case, leaves this page for the update manager and returns
            // whatever flow that produces; any other answer, including null, goes back home.
            if (value != null && value.equalsIgnoreCase("N")) {
            	return InvokeUpdateManager.invokeUpdateManager(application);
            } else {
            	return RenderFlowControl.PAGE_HOME;
            }
        }

        else if (renderer.getName().equals(RENDER_TEXTBOX_IMAGEFILE)) {
            String value = renderer.getInputValue();
            // The action was stored by validateAction when the action list was answered, which
            // happens before this box.
            AppAction action = Utils.getParams().getAction();
            // A path for creating an image is stored without checks; a path to install from must
            // pass validateImagePath first.
            if (action == AppAction.CREATE_IMAGE) {
                Utils.getParams().setCreateImagePath(value);
            } else {
                IStatus res = validateImagePath(value);
                if (!res.isOK()) {
                    renderer.setInvalidInput(true, res.getMessage());
                    return RenderFlowControl.RENDER_INVALID;
                }
                Utils.getParams().setInstallFromImagePath(value);
            }
        }
        else if (renderer.getName().equals(RENDER_LISTBOX_PLATFORMS)) {
            String value = renderer.getInputValue();
            ListBoxRender listbox = (ListBoxRender) renderer;
            // A numeric answer is converted to the option name, so "2" becomes the second platform
            // name; a typed name is kept as it is. The name is then mapped to a platform code, and
            // an unmapped name makes the input invalid.
            if (CoreUtil.isNumeric(renderer.getInputValue())) {
                value = listbox.getOptionNameById(renderer.getInputValue());
            }
            renderer.getInput().setValue(value);
            String platformCode = Constants.PlatformCodeEnum.getPlatformCode(value);
            if (platformCode == null) {
                renderer.setInvalidInput(true, "Invalid platform type.");
                return RenderFlowControl.RENDER_INVALID;
            }
            // The code, not the display name, is what gets saved in both the context and the
            // params.
            application.getUserInput("imagePlatform").setValue(platformCode);
            Utils.getParams().setImagePlatform(platformCode);
            return RenderFlowControl.RENDER_NEXT;
        }
        SUMLogger.logDebug("<-validateRendererInput nextFlow = "+nextFlow.name());
        return nextFlow;
    }

    /**
     * Letters are tested before the number conversion, so A, C, B and X are never looked up as
     * actions. Inserted pages are marked on-demand and reached through PAGE_NEXT.
     */
    public RenderFlowControl validateAction(IRenderer renderer,
            RenderFlowControl nextFlow) {
        SUMLogger.logDebug("->validateAction");
        if (renderer.getName().equals(RENDER_LISTBOX_ACTION)) {
            String value = renderer.getInputValue();
    		if ("A".equalsIgnoreCase(value)){
    			AdvancedOptionsPage pageToInsert=new AdvancedOptionsPage(isSilent());
    			pageToInsert.setOnDemandActivated(); //Mark as on demand execution
    			insertPage(pageToInsert);
                return RenderFlowControl.PAGE_NEXT;
            } else if ("C".equalsIgnoreCase(value)){
                ConnectivityPage pageToInsert=new ConnectivityPage(isSilent());
                pageToInsert.setOnDemandActivated(); //Mark as on demand execution
                insertPage(pageToInsert);
                return RenderFlowControl.PAGE_NEXT;
            } else if ("B".equalsIgnoreCase(value)){ 
    			//This is first page. So don't allow users go go back
            	return RenderFlowControl.PAGE_HOME;
            } else if (!renderer.getInputValue().equalsIgnoreCase("X")) {
                ListBoxRender listbox = (ListBoxRender) renderer;
                if (CoreUtil.isNumeric(renderer.getInputValue())) {
                    value = listbox.getOptionNameById(renderer.getInputValue());
                }
                renderer.getInput().setValue(value);
                AppAction action = AppAction.getActionByName(value);
                // Only available on online install mode
                if (action != AppAction.INSTALL_IMAGE &&
                	(action == null
                    || !action.isEnabled() && !Utils.getParams()
                        .hasSuccessfulConnection())) {
                    renderer.setInvalidInput(true, "This action is available only in online mode...");
                    return RenderFlowControl.RENDER_INVALID;
                }
                //If the action if 'Password Encryption' then call a sub-page.
                //Insert a new page
                if(action==AppAction.UTILITY_PASSWORD_ENCRYPTION){
                	// The encryption utility is not stored as the session action; only the
                	// sub-page is inserted.
                	insertPage(new PasswordEncryptPage(isSilent()));
                	nextFlow =  RenderFlowControl.PAGE_NEXT;
                	return nextFlow;
                }
                Utils.getParams().setAction(AppAction.getActionByName(value));
                application.getUserInput("action").setValue(value);

                // An action that isLastAction keeps this page going so that the remaining,
                // unskipped renderers collect their inputs; other actions send the flow home.
                if (action.isLastAction()) {
                    configureRenderers(action);
                    return RenderFlowControl.RENDER_NEXT;
                }
                return RenderFlowControl.PAGE_HOME;
            }
            //Quit now
            nextFlow = RenderFlowControl.EXIT;
        }
        else if (renderer.getName().equals(RENDER_LISTBOX_PLATFORMS)) {
            String value = renderer.getInputValue();
            ListBoxRender listbox = (ListBoxRender) renderer;
            if (CoreUtil.isNumeric(renderer.getInputValue())) {
                value = listbox.getOptionNameById(renderer.getInputValue());
            }
            renderer.getInput().setValue(value);

            if(value==null){	//TODO : null check is not sufficient.
                renderer.setInvalidInput(true, "Invalid platform type.");
                return RenderFlowControl.RENDER_INVALID;
            }
            Utils.getParams().setImagePlatform(value);
            return RenderFlowControl.RENDER_NEXT;
        }
        SUMLogger.logDebug("<-validateAction");
        return nextFlow;
    }

    @Override
    public RenderFlowControl validate(RenderFlowControl nextFlow) {
        SUMLogger.logDebug("->validate nextFlow = "+nextFlow.name());
        String value = getRenderer(RENDER_LISTBOX_ACTION).getInputValue();
        //If Advance options is selected the flow is kept as it is
        if("A".equalsIgnoreCase(value) || "C".equalsIgnoreCase(value)){
        	return nextFlow;
        }
        SUMLogger.logDebug("<-validate finally nextFlow= "+nextFlow.getClass().getName());
        return nextFlow;
    }

    /**
     * Marks as skipped the renderers an action does not use. For example, INSTALL_IMAGE skips only
     * the platform list, so the image path and script checkbox are still asked, while CREATE_IMAGE
     * skips only the script checkbox. An action not listed here prints the invalid-action message
     * and skips nothing.
     */
    private void configureRenderers(AppAction action) {
        switch (action) {
        case INSTALL_ONLINE:
            getRenderer(RENDER_TEXTBOX_IMAGEFILE).setSkip(true);
            getRenderer(RENDER_LISTBOX_PLATFORMS).setSkip(true);
            break;
        case INSTALL_IMAGE:
            getRenderer(RENDER_LISTBOX_PLATFORMS).setSkip(true);
            break;
        case INSTALL_SCRIPT:
            getRenderer(RENDER_TEXTBOX_IMAGEFILE).setSkip(true);
            getRenderer(RENDER_CHECKBOX_SCRIPT).setSkip(true);
            getRenderer(RENDER_LISTBOX_PLATFORMS).setSkip(true);
            break;
        case CREATE_IMAGE:
            getRenderer(RENDER_CHECKBOX_SCRIPT).setSkip(true);
            break;
        case CREATE_INVENTORY:
            getRenderer(RENDER_TEXTBOX_IMAGEFILE).setSkip(true);
            getRenderer(RENDER_LISTBOX_PLATFORMS).setSkip(true);
            getRenderer(RENDER_CHECKBOX_SCRIPT).setSkip(true);
            break;
        case UNINSTALL:
            getRenderer(RENDER_TEXTBOX_IMAGEFILE).setSkip(true);
            getRenderer(RENDER_LISTBOX_PLATFORMS).setSkip(true);
            break;
        case VIEW_INSTALLED:
        case VIEW_AVAILABLE_FIXES:
            getRenderer(RENDER_TEXTBOX_IMAGEFILE).setSkip(true);
            getRenderer(RENDER_LISTBOX_PLATFORMS).setSkip(true);
            getRenderer(RENDER_CHECKBOX_SCRIPT).setSkip(true);
            break;
        default:
            System.out.println(CLIMessages
                    .getResource("InputPage_INVALID_ACTION"));
        }
    }

    /**
     * Inner, non-static class so that validateInput can reach InputPage.this when the user goes
     * back.
     */
    class ImageListBoxRenderer extends ListBoxRender {
        @Override
        public String getRenderMessage() {
            // 18 is only the starting capacity; the builder grows as the options are appended.
            StringBuilder buf = new StringBuilder(18);
            buf.append("\n\n")
                    .append(label).append('\n')
                    .append('\n');
            // Options are numbered from 1, matching the 1-based range accepted in validateInput;
            // two options show as "1) first" and "2) second".
            for (int i = 0; i < optionsName.length; i++) {
                buf.append(i + 1).append(") ")
                        .append(optionsName[i]).append('\n');
            }
            buf.append("\n\n")
                    .append(CLIMessages.getResource("CmdLine_Navigation_Exit_Prompt"))
                    .append("\n\n")
                    .append(CLIMessages.getResource("CmdLine_ListBox_Prompt"));
            // The default is shown in brackets only when it is not blank.
            if (getDefaultValue() != null
                    && !getDefaultValue().trim().equals("")) {
                buf.append('[').append(getDefaultValue()).append("]?");
            }
            return buf.toString();
        }

        @Override
        public RenderFlowControl validateInput(RenderFlowControl renderFlow) {
            SUMLogger.logDebug("->validateInput");
            String value = getInputValue();
            // A non-numeric answer is tested as X, then B, then as an exact, case-sensitive option
            // name, so "x" exits but a platform name in the wrong case is rejected.
            if (!CoreUtil.isNumeric(value)) {
            	if ("X".equalsIgnoreCase(value)) {
                    return RenderFlowControl.EXIT;
                } else if ("B".equalsIgnoreCase(value)) {
                	InputPage.this.getPreviousPage().removePage(page);
                    return RenderFlowControl.RENDER_BACK;
                } else {
                	boolean invalid = true;
	                // check whether the input value is one of the options
	                for (int i = 0; i < optionsName.length; i++) {
	                    if (value.equals(optionsName[i])) {
	                        invalid = false;
	                        break;
	                    }
	                }
	                if (!invalid) {
	                    SUMLogger.logDebug("<-validateInput");
	                    return RenderFlowControl.RENDER_NEXT;
	                }
                    // The invalid flag is set with no reason text, and the flow passed in is
                    // returned unchanged.
                    setInvalidInput(true, null);
                }
            } else {
                int selectedIndex = Integer.valueOf(value).intValue();
                // With three options, "1" to "3" pass, while "0" or "4" mark the input invalid.
                if (selectedIndex > 0 && selectedIndex <= optionsName.length) {
                    SUMLogger.logDebug("<-validateInput");
                    return RenderFlowControl.RENDER_NEXT;
                }
                setInvalidInput(true, null);
            }
            SUMLogger.logDebug("<-validateInput");
            return renderFlow;
        }
    }

    private void newSession() {
        // The user inputs are reset first, because setting imageFile before the reset would lose
        // the value. The last install-from-image path is then put back into imageFile, and the
        // create-image path and platform are cleared.
        StepContext.initializeUserInputs();
        Utils.getParams().setCreateImagePath("");
        application.getUserInput("imageFile").setValue(
                Utils.getParams().getInstallFromImagePath());
        Utils.getParams().setImagePlatform("");
    }

    /**
     * The checks run in order: an empty path, the file-name checker's verdict, and then whether
     * the file exists. Each failure uses Code.ERROR_LOADING_ZIP_FILE with its own message, for
     * example "Image file fixes.zip does not exist." when the name passes but no file is found.
     * FileNameChecker runs even for an empty path, but the empty-path message takes precedence.
     */
    public IStatus validateImagePath(String imagePath) {
        String resultFromFileNameChecker = FileNameChecker.check(imagePath);

        if ("".equals(imagePath)) {
            return new Status(getClass().getSimpleName(),
                    Code.ERROR_LOADING_ZIP_FILE,
                    YOU_MUST_PROVIDE_THE_IMAGE_FILE_NAME, null);
        } else if (!OK.equals(resultFromFileNameChecker)) {
            return new Status(getClass().getSimpleName(),
                    Code.ERROR_LOADING_ZIP_FILE, resultFromFileNameChecker,
                    null);
        } else if (!new File(imagePath).exists()) {
            return new Status(getClass().getSimpleName(),
                    Code.ERROR_LOADING_ZIP_FILE,
                    String.format(IMAGE_FILE_S_DOES_NOT_EXIST, imagePath), null);
        }

        return new Status(getClass().getSimpleName(), Code.OK, null, null);
    }// end method

    @Override
    public RenderFlowControl render() {
        return super.render();
    }// end method

}
