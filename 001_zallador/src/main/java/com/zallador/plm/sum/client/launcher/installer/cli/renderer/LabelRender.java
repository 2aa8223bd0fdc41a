/*
 * Static text block: render prints the label between two newlines and moves on without reading
 * input.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.renderer;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

public class LabelRender extends AbstractRenderer {

    String labelValue;

    public LabelRender() {
        super(RenderType.STATIC);
    }

    @Override
    public String getRenderMessage() {
        SUMLogger.logDebug("->getRenderMessage");
        StringBuilder buf = new StringBuilder();
        buf.append('\n').append(labelValue).append('\n');
        SUMLogger.logDebug("<-getRenderMessage");
        return buf.toString();
    }

    /**
     * If the label is never set, StringBuilder prints "null" as the text.
     */
    public void setLabelValue(String labelValue) {
        this.labelValue = labelValue;
    }

}
