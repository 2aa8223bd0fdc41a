package com.zallador.plm.sum.client.launcher.installer.cli.renderer;

/**
 * Kind of screen rendering.
 */
public enum RenderType
{
    /**
     * STATIC screens only display text; INTERACTIVE ones read and validate input.
     */
    STATIC,
    INTERACTIVE;
}
