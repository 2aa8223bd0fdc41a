/*
 * Static renderer with an empty message: render prints nothing, reads nothing and returns
 * RENDER_NEXT.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.renderer;

public class EmptyRender extends AbstractRenderer {

    public EmptyRender() {
        super(RenderType.STATIC);
    }

    @Override
    public String getRenderMessage() {
        return "";
    }

}
