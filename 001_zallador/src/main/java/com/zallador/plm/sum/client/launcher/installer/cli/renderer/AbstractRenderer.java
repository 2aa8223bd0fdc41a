/*
 * Base for console renderers. It holds the state every widget shares: previous and next links, the
 * owning page, default and entered values, the invalid flag and reason, the skip and hide flags,
 * and the bound user input. render prints the subclass's getRenderMessage text. For INTERACTIVE
 * renderers it then reads one line, either from System.in or, when the page is silent, from a
 * scripted value. That line passes to processInput, which runs the renderer's validateInput first
 * and then the page's validateRendererInput; the returned RenderFlowControl tells the caller where
 * to go next.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.renderer;

import com.zallador.plm.sum.client.launcher.installer.cli.IUserInput;
import com.zallador.plm.sum.client.launcher.installer.cli.pages.IFixPage;
import com.zallador.plm.sum.client.launcher.installer.cli.resources.CLIMessages;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.InputStreamReader;

public abstract class AbstractRenderer implements IRenderer {

	protected String name = null;

	protected RenderType type = null;

	protected IRenderer nextRenderer;

	protected IRenderer previousRenderer;

	protected boolean invalidInput;

	protected String invalidReason;

	protected String inputValue;

	protected String defaultValue;

	protected IFixPage page;

	protected boolean hideInput;

	protected boolean skip = false;

	protected IUserInput input = null;

	/**
	 * The type decides whether render reads input; STATIC renderers print their message and return
	 * RENDER_NEXT.
	 */
	public AbstractRenderer(RenderType type) {
		this.type = type;
	}

	public RenderFlowControl render() {
		SUMLogger.logDebug("->render");

		// A skipped renderer prints nothing, reads nothing and lets the flow move on.
		if (skip) {
			return RenderFlowControl.RENDER_NEXT;
		}
		// After a failed attempt, the reason (or the generic message) is shown and the user must
		// press Enter before the prompt is drawn again; the flag is not cleared here.
		if (invalidInput) {
			if (invalidReason != null) {
				System.out.print(invalidReason);
			}else{
                System.out.print(CLIMessages.getResource("CmdLine_Invalid_Input_Msg"));
            }
            System.out.println();
            System.out.println(CLIMessages.getResource("CmdLine_Invalid_Input_Prompt"));
            // When the reason equals the localized Use_SUMLauncher text, the flow ends with EXIT
            // instead of waiting for Enter.
            if(invalidReason !=null && invalidReason.equals(CLIMessages.getResource("Use_SUMLauncher"))){
                return RenderFlowControl.EXIT;
            }
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
				reader.readLine();
			} catch (Exception ex) {
				SUMLogger.error(this.getClass(), ex.getMessage(), ex);
			}

		}
		String renderMsg = getRenderMessage();
		// With hideInput set, the message is not printed here; ConsoleEraser draws it while the
		// line is read.
		if (!hideInput) {
			System.out.print(renderMsg);
		}
		RenderFlowControl nextFlow;
		if (type == RenderType.INTERACTIVE) {
			String response = null;
			try {
				BufferedReader reader = null;
				// Silent pages take their answer from getScriptingReader, so no console typing is
				// needed.
				if (this.getPage().isSilent()) {
					reader = new BufferedReader(this.getScriptingReader());
				} else {
					reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
				}
				ConsoleEraser eraser = null;
				// While readLine blocks, ConsoleEraser keeps rewriting the prompt over the current
				// line, covering what is typed; halt ends its loop once the line has been read.
				if (hideInput) {
					eraser = new ConsoleEraser(renderMsg);
					eraser.start();
				}
				response = reader.readLine();
				if (hideInput) {
					eraser.halt();
				}

			} catch (Exception ex) {
				SUMLogger.error(this.getClass(), ex.getMessage(), ex);
			}
			// A null line, from end of stream or a caught read error, becomes empty. An empty
			// trimmed answer falls back to the trimmed default, e.g. "" with default "Y" gives
			// "Y".
			if (response == null) {
				response = "";
			}
			response = response.trim();
			if (response.equals("") && defaultValue != null) {
				response = defaultValue.trim();
			}
			// The bound input receives the response before validation, so it holds the value even
			// when validation rejects it.
			if (this.input != null) {
				this.input.setValue(response);
			}
			nextFlow = processInput(response);
			// In a silent application a rejected answer is logged as an error naming the input.
			// For password inputs, the input's own error message is logged instead when it is set.
			if (nextFlow == RenderFlowControl.RENDER_INVALID && this.invalidInput && this.getPage().getApplication().isSilent()) {
				StringBuilder errorMsgToLog = new StringBuilder(this.invalidReason != null ? this.invalidReason : CLIMessages.getResource("CmdLine_Invalid_Input_Msg"));
				if (this.input != null) {
					errorMsgToLog.append(CLIMessages.getResource("AbstractRenderer_FOR_THE_INPUT")).append(input.getName());
				}
                SUMLogger.console("");
				if (this.input != null && this.input.isPassword()) {
					String strErrorMessage = this.input.getErrorMessage();
					if (strErrorMessage != null) {
						SUMLogger.error(this.getClass(), strErrorMessage);
					} else {
						SUMLogger.error(this.getClass(), errorMsgToLog.toString());
					}
				} else {
					SUMLogger.error(this.getClass(), errorMsgToLog.toString());
				}
			}

		} else {
			nextFlow = RenderFlowControl.RENDER_NEXT;
		}
		SUMLogger.logDebug("<-render");
		return nextFlow;
	}

	public IRenderer getNextRenderer() {
		return nextRenderer;
	}

	public void setNextRenderer(IRenderer nextRenderer) {
		this.nextRenderer = nextRenderer;
	}

	public IRenderer getPreviousRenderer() {
		return previousRenderer;
	}

	public void setPreviousRenderer(IRenderer previousRenderer) {
		this.previousRenderer = previousRenderer;
	}

	public boolean isInvalidInput() {
		return invalidInput;
	}

	public void setInvalidInput(boolean invalidInput, String reason) {
		this.invalidInput = invalidInput;
		this.invalidReason = reason;
	}

	public String getInvalidInputReason() {
		return invalidReason;
	}

	public abstract String getRenderMessage();

	/**
	 * Starts from RENDER_INVALID. The page is consulted only when validateInput returns something
	 * other than RENDER_INVALID, PAGE_INVALID or EXIT; otherwise that result is returned as is.
	 */
	public RenderFlowControl processInput(String input) {
		SUMLogger.logDebug("->processInput");
		inputValue = input;
		RenderFlowControl renderFlow = RenderFlowControl.RENDER_INVALID;
		renderFlow = validateInput(renderFlow);

		if (renderFlow != RenderFlowControl.RENDER_INVALID && renderFlow != RenderFlowControl.PAGE_INVALID && renderFlow != RenderFlowControl.EXIT) {
			renderFlow = page.validateRendererInput(this, renderFlow);
			SUMLogger.logDebug("<-processInput");

		} else {
			SUMLogger.logDebug("<-processInput");
			return renderFlow;
		}

		return renderFlow;
	}

	public String getInputValue() {
		return inputValue;
	}

	public void setPage(IFixPage page) {
		this.page = page;
	}

	public IFixPage getPage() {
		return page;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The base accepts any input. Overrides reject by returning the passed-in RENDER_INVALID
	 * unchanged.
	 */
	public RenderFlowControl validateInput(RenderFlowControl nextFlow) {
		return RenderFlowControl.RENDER_NEXT;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	/**
	 * Helper thread that repaints the prompt about every millisecond until halt sets stop.
	 */
	static class ConsoleEraser extends Thread {

		boolean stop = false;

		private String msg = null;

		public ConsoleEraser(String msg) {
			this.msg = msg;
		}

		@Override
		public void run() {
			while (!stop) {
				System.out.print("\r" + msg + "              \r" + msg);
				try {
					Thread.sleep(1L);
				} catch (Exception ex) {
					System.out.println(ex.getMessage());
				}
			}
		}

		public void halt() {
			this.stop = true;
		}
	}

	public boolean isHideInput() {
		return hideInput;
	}

	public void setHideInput(boolean hideInput) {
		this.hideInput = hideInput;
	}

	public IUserInput getInput() {
		return input;
	}

	public void setInput(IUserInput input) {
		this.input = input;
	}

	/**
	 * Scripted answer: the bound input's value when set. Otherwise a NavBarRender answers "N" for
	 * bidirection and forward and "X" for exit. Anything else gets a single space, which render
	 * trims to empty, so the default value applies.
	 */
	protected CharArrayReader getScriptingReader() {
		if (this.input != null && this.input.getValue() != null) {
			return new CharArrayReader(this.input.getValue().toCharArray());
		}
		if (this instanceof NavBarRender) {
			NavBarRender navBar = (NavBarRender) this;
			if (navBar.getNavigationType().equals("bidirection")) {
				return new CharArrayReader("N".toCharArray());
			} else if (navBar.getNavigationType().equals("forward")) {
				return new CharArrayReader("N".toCharArray());
			} else if (navBar.getNavigationType().equals("exit")) {
				return new CharArrayReader("X".toCharArray());
			}
		}
		char[] cArray = new char[1];
		cArray[0] = ' ';
		return new CharArrayReader(cArray);
	}
	

}
