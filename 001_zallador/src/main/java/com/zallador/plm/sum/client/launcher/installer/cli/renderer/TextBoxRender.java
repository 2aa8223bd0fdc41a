/*
 * Renders a labelled single-value prompt, optionally masking the default, and accepts the typed
 * value unless it is empty and empty values are disallowed. setLabel should be called before
 * rendering, and setAllowNull before validation, since both methods read those fields.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.renderer;

import com.zallador.plm.sum.client.launcher.installer.cli.resources.CLIMessages;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

/**
 * CLI text box type rendering.
 */
public class TextBoxRender extends AbstractRenderer
{

    String  label;
    /**
     * False unless setAllowNull(true) is called, so empty input is rejected by default.
     */
    boolean allowNull;


    /**
     * Constructor.
     */
    public TextBoxRender()
    {
        super(RenderType.INTERACTIVE);
    }


    /**
     * Passing true masks the default value in the prompt and skips the leading blank line.
     */
    public TextBoxRender(boolean hideInput)
    {
        super(RenderType.INTERACTIVE);
        this.setHideInput(hideInput);
    }


    /**
     * Returns the render message.
     * @return render message
     */
    public String getRenderMessage()
    {
        SUMLogger.logDebug("->getRenderMessage");
        StringBuilder buf = new StringBuilder();
        // Visible prompts start on a new line; hidden ones continue on the current line.
        if (!hideInput)
        {
            buf.append('\n');
        }
        buf.append(label).append(':');
        if (this.getDefaultValue() != null && !this.getDefaultValue().trim().equals(""))
        {
            buf.append(" [");
            if (!hideInput)
            {
                buf.append(this.getDefaultValue());
            }
            else
            {
                // The mask is always six asterisks, whatever the default's length, so the prompt
                // does not reveal its size.
                buf.append("******");
            }
            buf.append("] ?");
        }
        SUMLogger.logDebug("<-getRenderMessage");
        return buf.toString();
    }


    public RenderFlowControl validateInput(RenderFlowControl renderFlow)
    {
        SUMLogger.logDebug("->validateInput");
        String value = this.getInputValue();

        // Whitespace such as " " is not empty here and is accepted as a value.
        if (value == null || value.isEmpty())
        {
            if (!this.allowNull)
            {
                // Marks the input invalid with the empty-value message and returns the incoming
                // renderFlow, so the caller can prompt again.
                this.setInvalidInput(true, CLIMessages.getResource("TextBoxRender_EMPTY_VALUE"));
            }
            else
            {
                renderFlow = RenderFlowControl.RENDER_NEXT;
            }
        }
        else
        {
            renderFlow = RenderFlowControl.RENDER_NEXT;
        }
        SUMLogger.logDebug("<-validateInput");
        return renderFlow;

    }


    /**
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }


    /**
     * @param label
     *            the label to set
     */
    public void setLabel(String label)
    {
        this.label = label;
    }


    /**
     * @return the allowNull
     */
    public boolean isAllowNull()
    {
        return allowNull;
    }


    /**
     * @param allowNull
     *            the allowNull to set
     */
    public void setAllowNull(boolean allowNull)
    {
        this.allowNull = allowNull;
    }
}
