/*
 * Contract for one console prompt on a page. Renderers are chained through next and previous
 * links, carry validation state and a default, and can be skipped, hidden or bound to a user
 * input.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.renderer;

import com.zallador.plm.sum.client.launcher.installer.cli.IUserInput;
import com.zallador.plm.sum.client.launcher.installer.cli.pages.IFixPage;

public interface IRenderer {

	/**
	 * The same letter CheckBoxRender uses as its default third option.
	 */
	public static final String INVENTORY_OPTION = "C";

	public String getName();

	public void setName(String name);

	/**
	 * The returned RenderFlowControl tells the caller whether to advance, redisplay or exit.
	 */
	public RenderFlowControl render();

	public IRenderer getNextRenderer();

	public IRenderer getPreviousRenderer();

	public void setNextRenderer(IRenderer nextRenderer);

	public void setPreviousRenderer(IRenderer previousRenderer);

	public boolean isInvalidInput();

	public void setInvalidInput(boolean invalidInput, String reason);

	public String getInvalidInputReason();

	public String getInputValue();

	public String getDefaultValue();

	public void setDefaultValue(String defaultValue);

	public void setPage(IFixPage page);

	public IFixPage getPage();

	public RenderFlowControl validateInput(RenderFlowControl nextFlow);
	
	public boolean isSkip();
	
	public void setSkip(boolean skip);

	public boolean isHideInput();

	public void setHideInput(boolean hideInput);
	
	public IUserInput getInput();
	
	public void setInput(IUserInput input);
}
