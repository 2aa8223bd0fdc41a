/*
 * Console choice between letters: prints the label, the accepted letters and any default. It
 * accepts an answer equal to either option letter, ignoring case, and also the third letter when
 * built with the three-argument constructor. Any other answer leaves the RENDER_INVALID that
 * processInput passed in, which rejects it.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.renderer;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

public class CheckBoxRender extends AbstractRenderer {

    String label;
    char firstOption = 'Y';
    char secondOption = 'N';
    /**
     * validateInput compares against these strings, while getRenderMessage prints the char fields,
     * so setFirstOption and setSecondOption change only the accepted text, not the prompt.
     */
    String strFirstOption = String.valueOf(firstOption);
    String strSecondOption = String.valueOf(secondOption);
    
    String inventoryOption = "C";
    boolean isImageOption = false;
    
    public CheckBoxRender() {
        super(RenderType.INTERACTIVE);
    }
    
    /**
     * Enables the third option and makes the first letter the default. For example, ('Y','N','C')
     * with label "Go" prints "Go (Y , N or C ): [Y]?".
     */
    public CheckBoxRender(char chFirstOption, char chSecondOption, char thirdOption)
    {
        super(RenderType.INTERACTIVE);
        this.firstOption = chFirstOption;
        this.secondOption = chSecondOption;
        this.inventoryOption = String.valueOf(thirdOption);
        this.strFirstOption = String.valueOf(this.firstOption);
        this.defaultValue = this.strFirstOption;
        strSecondOption = String.valueOf(this.secondOption);
        this.isImageOption = true;
    }
    
    public String getFirstOption() {
        return strFirstOption;
    }

    public void setFirstOption(String strFirstOption) {
        this.strFirstOption = strFirstOption;
    }

    public String getSecondOption() {
        return strSecondOption;
    }

    public void setSecondOption(String strSecondOption) {
        this.strSecondOption = strSecondOption;
    }

    public String getThirdOption()
    {
        return inventoryOption;
    }

    @Override
    public String getRenderMessage() {
        SUMLogger.logDebug("->getRenderMessage");
        StringBuilder buf = new StringBuilder();
        String options;
        if (isImageOption) {
            options = " (" + firstOption + " , " + secondOption + " or " + inventoryOption
                    + " ):";
        } else {
            options = " (" + firstOption + " or " + secondOption + "):";
        }
        buf.append('\n').append(label).append(options);
        // The default is shown only when it is non-blank.
        if (getDefaultValue() != null && !getDefaultValue().trim().equals("")) {
            buf.append(" [");
            buf.append(getDefaultValue());
            buf.append("]?");
        }
        SUMLogger.logDebug("<-getRenderMessage");
        return buf.toString();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public RenderFlowControl validateInput(RenderFlowControl nextFlow) {
        SUMLogger.logDebug("->validateInput");
        String input = getInputValue();
        // The input is never null here because render turns a null line into ""; matching ignores
        // case, so "y" passes for "Y".
        if (input.equalsIgnoreCase(strFirstOption) || input.equalsIgnoreCase(strSecondOption)) {
            nextFlow = RenderFlowControl.RENDER_NEXT;
        }
        if ((isImageOption && (input.equalsIgnoreCase(String.valueOf(inventoryOption))))) {
            nextFlow = RenderFlowControl.RENDER_NEXT;
        }
        SUMLogger.logDebug("<-validateInput");
        return nextFlow;
    }
}
