/*
 * Defines the command-line menu actions, each with a localized display name, an enabled flag, the
 * localized key of the menu group it is listed under, and a last-action flag. Submenu entries use
 * the display name of their parent main action as their group key. So getAllActionByGroup, called
 * with a main action's name, lists that action's children. getActionByName maps a chosen display
 * name back to its constant. Names and group keys are resolved from the message resources once,
 * when the enum is first loaded.
 */
package com.zallador.plm.sum.client.launcher.installer.cli;

import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.cli.resources.CLIMessages;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public enum AppAction {

	/**
	 * Main entries share the main-actions group key, and their display names are reused below as
	 * the group keys of submenu entries.
	 */
	MANAGE_FIXES(CLIMessages.getResource("Action_Name_Manage_Fixes"), true, CLIMessages.getResource("App_Action_Group_Main_Actions"), false), 
	VIEW_FIXES(CLIMessages.getResource("Action_Name_View_Fixes"), true, CLIMessages.getResource("App_Action_Group_Main_Actions"), false), 
	CREATE_IMAGE_MAIN(CLIMessages.getResource("Action_Name_Create_Image_Main"), false,CLIMessages.getResource("App_Action_Group_Main_Actions") , false), 
	CREATE_INVENTORY(CLIMessages.getResource("Action_Name_Create_Inventory"), true, CLIMessages.getResource("App_Action_Group_Main_Actions") , true), 
	
	/**
	 * INSTALL_ONLINE and INSTALL_IMAGE are listed under the manage-fixes submenu, while
	 * INSTALL_SCRIPT is filed under a separate fix-management group key.
	 */
	INSTALL_ONLINE(CLIMessages.getResource("App_Actionname_Install_Empower"), false, CLIMessages.getResource("Action_Name_Manage_Fixes"), true), 
	INSTALL_IMAGE(CLIMessages.getResource("App_Actionname_Install_Image"), false, CLIMessages.getResource("Action_Name_Manage_Fixes"), true), 
	INSTALL_SCRIPT(CLIMessages.getResource("App_Actionname_Install_Script"), false, CLIMessages.getResource("App_Action_Group_FixManagment"), true), 
	
	CREATE_IMAGE(CLIMessages.getResource("App_Actionname_Create_Image"),false, CLIMessages.getResource("Action_Name_Create_Image_Main"), true), 

	VIEW_INSTALLED(CLIMessages.getResource("App_Actionname_Viewfixes"),true, CLIMessages.getResource("Action_Name_View_Fixes"), true), 
	UNINSTALL(CLIMessages.getResource("App_Actionname_Uninstall"),true, CLIMessages.getResource("Action_Name_Manage_Fixes"), true),
	VIEW_AVAILABLE_FIXES(CLIMessages.getResource("App_Actionname_ViewAvailFixes"),false, CLIMessages.getResource("Action_Name_View_Fixes"), true),
	UTILITY_PASSWORD_ENCRYPTION(CLIMessages.getResource("App_Actionname_Utility_For_Password_Encryption"), true, CLIMessages.getResource("App_Action_Group_FixManagment"), true),

	DELETE_BACKUP(CLIMessages.getResource("App_Actionname_Delete_Backup"), true, CLIMessages.getResource("App_Action_Group_Advanced_Options"), true), 
	REVERT(CLIMessages.getResource("App_Actionname_TimeMachine"), true, CLIMessages.getResource("App_Action_Group_Advanced_Options"), true), 
	;

	String actionName;
	boolean enabled;
	String group;
	
	private boolean isLastAction;

	public boolean isLastAction() {
		return isLastAction;
	}
	AppAction(String actionName, boolean enabled, String group, boolean lastAction)
	{
		this.actionName= actionName;
		this.enabled= enabled;
		this.group= group;
		this.isLastAction = lastAction;
	}
	
	public String getActionName() {
		return actionName;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	public String getGroup() {
		return group;
	}
	
	/**
	 * Collects the display name of every constant whose group key equals the argument, in
	 * declaration order because EnumSet iterates by ordinal. The connection state is read once and
	 * passed to checkIfActionIsEnabled for each match. For example, offline with the main-actions
	 * key, the Create Image main entry comes back with " (Only in online mode)" appended.
	 */
	public static List<String> getAllActionByGroup(String group){
		
		boolean isOnline = Utils.getParams().hasSuccessfulConnection();
		EnumSet<AppAction> set = EnumSet.allOf(AppAction.class);
		List<String> actionNames = new ArrayList<String>();
		for (AppAction objAppAction : set) {
			
			// A null argument matches nothing here, because String.equals returns false for null.
			if(objAppAction.group.equals(group)) {
				actionNames.add(checkIfActionIsEnabled(objAppAction, isOnline));
			}
			
		}
		return actionNames;
	}

	/**
	 * This labels entries by the enabled flag, not by connection state. Every constant built with
	 * enabled false gets the online-mode suffix whether or not a connection exists.
	 */
	public static List<String> getAllEnabledActionNames(){
		
		EnumSet<AppAction> set = EnumSet.allOf(AppAction.class);
		List<String> actionNames = new ArrayList<String>();
		for (AppAction objAppAction : set) {
			
			if(objAppAction.isEnabled()) {
				actionNames.add(objAppAction.getActionName());
			}
			else{
				actionNames.add(objAppAction.getActionName()+" (Only in online mode)");
			}
		}
		return actionNames;
	}

	/**
	 * Linear search on the exact display name. A label that still carries the online-mode suffix
	 * matches no constant, and the method returns null.
	 */
	public static AppAction getActionByName(String name){
		
		EnumSet<AppAction> set = EnumSet.allOf(AppAction.class);
		for (AppAction objAppAction : set) {
			if(objAppAction.actionName.equals(name)) {
				return objAppAction;
			}
		}
		return null;
	}
	
	/**
	 * Only these four constants depend on the connection. Every other name is returned unchanged,
	 * including INSTALL_IMAGE and INSTALL_SCRIPT, which were built with enabled false.
	 */
	private static String checkIfActionIsEnabled(AppAction objAppAction,boolean isOnline) {
		if(INSTALL_ONLINE.equals(objAppAction) || VIEW_AVAILABLE_FIXES.equals(objAppAction) || CREATE_IMAGE.equals(objAppAction) || CREATE_IMAGE_MAIN.equals(objAppAction)) {
			return isOnline?objAppAction.getActionName():objAppAction.getActionName()+" (Only in online mode)";
		}
		else return objAppAction.getActionName();
	}
}
