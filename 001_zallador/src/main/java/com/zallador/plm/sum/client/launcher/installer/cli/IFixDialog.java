/*
 * Describes a dialog with plain and HTML message text and a button layout given by Type. For
 * silent runs, it states whether the dialog is hidden and which Response stands in for the user's
 * answer.
 */
package com.zallador.plm.sum.client.launcher.installer.cli;

public interface IFixDialog {

	public static enum Type {
		OK, OK_CANCEL, YES_NO, YES_NO_CANCEL, CUSTOM
	}

	public static enum Response {
		OK, CANCEL, YES, NO, CUSTOM
	}
	
	public String getMessage();
	
	public String getHtmlMessage();
	
	public Type getType();
	
	public boolean isHideInSilentMode();
	
	public Response getSilentModeResponse();
	
}
