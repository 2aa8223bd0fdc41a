/*
 * Interactive message box: prints the message followed by a localized hint chosen by its Type,
 * then reads an answer through the base render. validateInput is not overridden, so any answer is
 * accepted.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.renderer;

import com.zallador.plm.sum.client.launcher.installer.cli.resources.CLIMessages;

public class DialogRenderer extends AbstractRenderer {
	
	public enum Type {
		OK, OK_CANCEL, YES_NO, YES_NO_CANCEL;
	}
	
	public enum Response {
		OK, CANCEL, YES, NO
	}
	
	Type renderType;
	
	String message;

	public DialogRenderer(String message,Type type) {
		super(RenderType.INTERACTIVE);
		this.message = message;
		this.renderType = type;
		
	}

	@Override
	public String getRenderMessage() {
		StringBuilder buffer = new StringBuilder(42);
		buffer.append(this.message).append('\n');
		if (this.renderType == Type.OK) {
			buffer.append(CLIMessages.getResource("DialogRenderer_PRESS_ANY_KEY_TO_CONTINUE"));
		}else if(this.renderType == Type.OK_CANCEL) {
			buffer.append(CLIMessages.getResource("DialogRenderer_C_FOR_CANCEL"));
		}else if(this.renderType == Type.YES_NO){
			buffer.append(CLIMessages.getResource("DialogRenderer_Y_OR_N_AS_RESPONSE"));
		}else {
			// YES_NO_CANCEL reaches this branch, so building the message for that type throws a
			// RuntimeException.
			throw new RuntimeException(CLIMessages.getResource("DialogRenderer_NOT_IMEPLEMENTED_YES"));
		}
		return buffer.toString();
	}

}
