/*
 * Contract for one page of the command-line installer: a page links to a previous and next page,
 * holds named renderers, checks each renderer's input and then the whole page, keeps an
 * invalid-input flag with its reason, and shares a StepContext. Each render and validation call
 * answers with a RenderFlowControl that says where the flow goes next.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.pages;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.IRenderer;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.RenderFlowControl;

public interface IFixPage {
    public boolean isSilent();

    public RenderFlowControl render();

    public IFixPage getPreviousPage();

    public void setPreviousPage(IFixPage page);

    public IFixPage getNextPage();

    public void setNextPage(IFixPage page);

    /**
     * The flow passed in is the one proposed so far; implementations return it unchanged or return
     * a replacement such as RENDER_INVALID or PAGE_NEXT.
     */
    public RenderFlowControl validateRendererInput(IRenderer render,
            RenderFlowControl renderFlow);

    public RenderFlowControl postPageRendering(RenderFlowControl renderFlow);

    public IRenderer getRenderer(final String renderName);

    // Invalid input
    public boolean isInvalidInput();

    public void setInvalidInput(boolean validity, String message);

    public String getInvalidInputReason();

    public void setApplication(StepContext application);

    public StepContext getApplication();

    public void setNextRenderName(String nextRenderName);

    public String getNextRenderName();

    public RenderFlowControl validate(RenderFlowControl renderFlow);

    public void insertPage(IFixPage page);

    public void removePage(IFixPage page);
}
