/*
 * Renders a numbered menu of option names with fixed A, B and C choices and an exit prompt, then
 * turns the typed answer into a RenderFlowControl outcome. setOptions must be called before
 * getRenderMessage, validateInput, getOptionNameById or getIndexByName, since all of them read
 * optionsName. The menu numbers shown to the user are 1-based; getOptionNameById and
 * getIndexByName convert between those numbers and array positions.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.renderer;

import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.cli.resources.CLIMessages;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.CoreUtil;

/**
 * CLI menu type server rendering.
 */
public class ListBoxRender extends AbstractRenderer
{

    /**
     * Menu entries in display order; entry i is shown as number i + 1, so with three entries the
     * user sees 1 to 3.
     */
    protected String     optionsName[] = null;
    protected String     label         = null;


    /**
     * Constructor.
     */
    public ListBoxRender()
    {
        super(RenderType.INTERACTIVE);
    }


    /**
     * Returns the render message.
     * @return render message
     */
    public String getRenderMessage()
    {
        SUMLogger.logDebug("->getRenderMessage");
        StringBuilder buf = new StringBuilder(32);

        buf.append("\n\n").append(label).append("\n\n");
        // Reads the connection flag each time the message is built, so the status line reflects
        // the state at the moment of rendering.
        buf.append("Connectivity status - ").append(Utils.getParams().hasSuccessfulConnection() ? "Online" : "Offline").append("\n\n");
        buf.append(CLIMessages.getResource("App_Menu_Fixes")).append('\n');
        // sets all the option names.
        for (int i = 0; i < optionsName.length; i++)
        {
            // Adds 1 to the index so the first entry prints as "1) name" rather than "0) name".
            buf.append(i + 1).append(") ").append(optionsName[i]).append('\n');

        }
        buf.append('\n').append("A) ").append(CLIMessages.getResource("CmdLine_Navigation_Advanced_Options")).append("\n\n");
        buf.append("B) ").append(CLIMessages.getResource("CmdLine_Navigation_Back")).append("\n\n");
        buf.append("C) ").append(CLIMessages.getResource("CmdLine_Navigation_Connectivity_Options")).append("\n\n");
        buf.append(CLIMessages.getResource("CmdLine_Navigation_Just_Exit_Prompt")).append("\n\n").append(CLIMessages.getResource("CmdLine_ListBox_Prompt"));
        // A default is shown as "[value]?" after the prompt only when it is non-null and not all
        // whitespace.
        if (getDefaultValue() != null && !getDefaultValue().trim().equals(""))
        {
            buf.append('[');
            buf.append(this.getDefaultValue());
            buf.append("]?");
        }
        SUMLogger.logDebug("<-getRenderMessage");
        return buf.toString();
    }


    /**
     * @param optionsName
     *            the options to set
     */
    public void setOptions(String optionsName[])
    {
        // Keeps a copy of the array, so later changes to the caller's array do not change the
        // menu; a null argument throws NullPointerException here.
        this.optionsName = optionsName.clone();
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
     * Expects a decimal menu number; "2" returns optionsName[1]. Non-numeric text throws
     * NumberFormatException, and 0 or a number above the option count throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getOptionNameById(String id)
    {
        // because the list starts with 1 we have to subtract
        return this.optionsName[Integer.valueOf(id) - 1];
    }


    /**
     * Returns the 1-based menu number of the first entry equal to name, matched case-sensitively,
     * or -1 when name is null or not found.
     */
    public int getIndexByName(String name)
    {
        if (name == null)
        {
            return -1;
        }
        int retval = -1;

        for (int i = 0; i < this.optionsName.length; i++)
        {
            if (name.equals(this.optionsName[i]))
            {
                retval = i + 1;
                break;
            }
        }
        return retval;
    }


    /**
     * Letters X, B, A and C are matched ignoring case, while option names are matched exactly. A
     * valid number or name yields RENDER_NEXT; any other input flags the field as invalid and
     * returns the incoming renderFlow unchanged.
     */
    public RenderFlowControl validateInput(RenderFlowControl renderFlow)
    {
        SUMLogger.logDebug("->validateInput");
        String value = this.getInputValue();

        if (!CoreUtil.isNumeric(value))
        { // not a number
            if ("X".equalsIgnoreCase(value))
            {
                return RenderFlowControl.EXIT;
            }
            else if ("B".equalsIgnoreCase(value))
            {
                return RenderFlowControl.PAGE_PREVIOUS;
            }
            else if ("A".equalsIgnoreCase(value))
            {
                // A and C both report RENDER_VALID, so the caller must read the input value itself
                // to tell the two apart.
                return RenderFlowControl.RENDER_VALID;
            }
            else if ("C".equalsIgnoreCase(value))
            {
                return RenderFlowControl.RENDER_VALID;
            }
            // check whether the input is one of the option names
            boolean invalid = true;

            // Lets the user type an option's full name instead of its number, e.g. "Printer" when
            // that is one of the entries.
            for (int i = 0; i < optionsName.length; i++)
            {
                if (value.equals(optionsName[i]))
                {
                    invalid = false;
                    break;
                }
            }
            if (!invalid)
            {
                SUMLogger.logDebug("<-validateInput");
                return RenderFlowControl.RENDER_NEXT;
            }
            this.setInvalidInput(true, null);
        }
        else
        {
            int selectedIndex = Integer.parseInt(value);

            // With three options only 1, 2 and 3 pass; 0 or 4 falls through to the invalid branch.
            if (selectedIndex > 0 && selectedIndex <= optionsName.length)
            {
                SUMLogger.logDebug("<-validateInput");
                return RenderFlowControl.RENDER_NEXT;
            }
            this.setInvalidInput(true, null);

        }
        SUMLogger.logDebug("<-validateInput");
        return renderFlow;
    }
}
