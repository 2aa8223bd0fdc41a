/*
 * Renders a label followed by a numbered option list and an exit-or-back prompt, reusing the
 * option storage and input validation of ListBoxRender. The loop lists every entry except the last
 * one, and rendering also turns input hiding off.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.renderer;

import com.zallador.plm.sum.client.launcher.installer.cli.resources.CLIMessages;

/**
 * CLI menu type server rendering.
 */
public class ListPrintersRender extends ListBoxRender
{

    /**
     * Returns the render message.
     * @return render message
     */
    public String getRenderMessage()
    {

        StringBuilder buf = new StringBuilder();
        buf.append("\n\n").append(label);
        // sets all the option names.
        for (int i = 0; i < optionsName.length - 1; i++)
        {
            buf.append(i + 1).append(") ").append(optionsName[i]).append('\n');
        }

        buf.append(CLIMessages.getResource("CmdLine_Navigation_Just_Exit_Prompt")).append("\n\n").append(
                CLIMessages.getResource("CmdLine_Navigation_Backward_Prompt"));
        if (getDefaultValue() != null && !getDefaultValue().trim().equals(""))
        {
            buf.append('[').append(this.getDefaultValue()).append("]?");
        }
        // Clearing hideInput here makes the user's answer visible whenever this menu is rendered.
        this.setHideInput(false);
        return buf.toString();
    }


}
