/*
 * Outcomes that validateInput methods return to steer rendering and page navigation.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.renderer;

public enum RenderFlowControl
{
    RENDER_VALID,
    RENDER_INVALID,
    RENDER_NEXT,
    RENDER_NAME, 
    RENDER_BACK, 
    PAGE_NEXT,
    PAGE_PREVIOUS,
    PAGE_INVALID,
    EXIT,
    PAGE_HOME;
}
