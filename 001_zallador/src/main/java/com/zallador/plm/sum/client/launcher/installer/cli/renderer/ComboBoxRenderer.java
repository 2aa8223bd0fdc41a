/*
 * Numbered list choice: prints the label and the options as 1-based entries, then a prompt with
 * any default. An answer may be an option number, an option's exact text or, when editable, any
 * text. render and processInput are overridden so an in-range number is turned into the option's
 * text, both for the bound input and for inputValue, which getInputValue then returns.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.renderer;

import com.zallador.plm.sum.client.launcher.installer.cli.resources.CLIMessages;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.CoreUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public class ComboBoxRenderer extends AbstractRenderer {

    List<String> optionsName = null;

    String label = null;

    /**
     * When true, validateInput accepts any non-numeric text, not only option names.
     */
    Boolean editable = false;

    public ComboBoxRenderer() {
        super(RenderType.INTERACTIVE);
    }
    
    public ComboBoxRenderer(Boolean editable){
      super(RenderType.INTERACTIVE);
      this.editable = editable;
    }

    @Override
    public String getRenderMessage() {
        SUMLogger.logDebug("->getRenderMessage");
        StringBuilder buf = new StringBuilder();
        // setOptions must be called before rendering, because this loop reads the list directly.
        buf.append("\n\n").append(label).append("\n\n");
        int i = 0;
        for (String option : optionsName) {
            i++;
            buf.append(i).append(") ").append(option).append('\n');
        }
        buf.append('\n').append(CLIMessages.getResource("CmdLine_ListBox_Prompt"));
        if (getDefaultValue() != null && !getDefaultValue().trim().equals("")) {
            buf.append('[').append(getDefaultValue()).append("]?");
        }
        SUMLogger.logDebug("<-getRenderMessage");
        return buf.toString();
    }

    public void setOptions(List<String> list) {
        optionsName = list;
    }


    public List<String> getOptions() {
        return optionsName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Boolean isEditable() {
        return editable;
    }

    /**
     * Returns the 1-based position of the first exact, case-sensitive match, or -1 for null or no
     * match; for ["a","b"] and "b" it returns 2.
     */
    public int getIndexByName(String name) {
        if (name == null)
            return -1;
        int i = 0;
        for (String option : optionsName) {
            if (option.equals(name)) {
                return i + 1;
            } else
                i++;
        }
        return -1;
    }

    @Override
    public RenderFlowControl validateInput(RenderFlowControl renderFlow) {
        SUMLogger.logDebug("->validateInput");

        String value = getInputValue();

        // Runs after processInput has swapped an in-range number for option text, so a value still
        // numeric here is range-checked again, and numbers outside 1..size are marked invalid with
        // no reason.
        if (CoreUtil.isNumeric(value)) {
            int selectedIndex = Integer.parseInt(value);
            if (selectedIndex > 0 && selectedIndex <= optionsName.size()) {
                SUMLogger.logDebug("<-validateInput");
                return RenderFlowControl.RENDER_NEXT;
            } else {
                setInvalidInput(true, null);
            }
        } else {
            // Text in Editable ComboBox should always be considered as a valid
            // input.
            if (isEditable() || getIndexByName(value) > 0) {
                return RenderFlowControl.RENDER_NEXT;
            } else
                setInvalidInput(true, null);
        }
        SUMLogger.logDebug("<-validateInput");
        return renderFlow;
    }

    @Override
    public RenderFlowControl processInput(String input) {
        SUMLogger.logDebug("->processInput");
        // Example with options ["Alpha","Beta"]: "2" becomes "Beta"; "3" is kept as "3" and later
        // rejected; "Gamma" is kept and accepted only when editable.
        if(CoreUtil.isNumeric(input) && isValueInRange(input)){
        List<String> options = getOptions();
        if ((Integer.parseInt(input) > 0) && (Integer.parseInt(input) <= options.size()))
            inputValue = options.get(Integer.parseInt(input) - 1);
        }else
        //Any new value would be added as customized value
        inputValue = input;

        // From here the same validation chain as the base runs, now on the translated value.
        RenderFlowControl renderFlow = RenderFlowControl.RENDER_INVALID;
        renderFlow = validateInput(renderFlow);

        if (renderFlow != RenderFlowControl.RENDER_INVALID && renderFlow != RenderFlowControl.PAGE_INVALID && renderFlow != RenderFlowControl.EXIT) {
            renderFlow = page.validateRendererInput(this, renderFlow);
            SUMLogger.logDebug("<-processInput");

        } else {
            SUMLogger.logDebug("<-processInput");
            return renderFlow;
        }

        return renderFlow;
    }

    @Override
    public String getInputValue() {
        return inputValue;
    }

    @Override
    public RenderFlowControl render() {
        SUMLogger.logDebug("->render");

        if (skip) {
            return RenderFlowControl.RENDER_NEXT;
        }
        // Unlike the base, this prefixes the generic message to any reason and always waits for
        // Enter, with no EXIT case.
        if (invalidInput) {
            if (invalidReason != null) {
                System.out.print(CLIMessages.getResource("CmdLine_Invalid_Input_Msg")
                        + invalidReason);
            } else
                System.out.print(CLIMessages.getResource("CmdLine_Invalid_Input_Msg"));
            System.out.println(CLIMessages.getResource("CmdLine_Invalid_Input_Prompt"));
            System.out.println();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                reader.readLine();
            } catch (Exception e) {
                SUMLogger.error(this.getClass(), e.getMessage(), e);
            }
        }
        String renderMsg = getRenderMessage();
        if (!hideInput) {
            System.out.print(renderMsg);
        }
        RenderFlowControl nextFlow;
        if (type == RenderType.INTERACTIVE) {
            String response = null;
            try {
                BufferedReader reader = null;
                if (!this.getPage().isSilent()) {
                    reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                } else {
                    reader = new BufferedReader(this.getScriptingReader());
                }
                ConsoleEraser eraser = null;
                if (hideInput) {
                    eraser = new ConsoleEraser(renderMsg);
                    eraser.start();
                }
                response = reader.readLine();
                if (hideInput) {
                    eraser.halt();
                }

            } catch (Exception e) {
                SUMLogger.error(this.getClass(), e.getMessage(), e);
            }
            if (response == null) {
                response = "";
            }
            response = response.trim();
            if (response.equals("") && defaultValue != null) {
                response = defaultValue.trim();
            }
            // The bound input gets the option text for an in-range number, and the raw answer
            // otherwise.
            if (this.input != null) {
              if(CoreUtil.isNumeric(response) && isValueInRange(response)){
                List<String> options = getOptions();
                this.input.setValue(options.get(Integer.parseInt(response) - 1));
              }else{
                //Value is entered by the user.
                this.input.setValue(response);
              }
            	
            }
            nextFlow = processInput(response);
        } else {
            nextFlow = RenderFlowControl.RENDER_NEXT;
        }
        SUMLogger.logDebug("<-render");
        return nextFlow;
    }
    
  /**
   * Callers check isNumeric first because parseInt runs unguarded. The valid range is 1..size:
   * with three options, "3" is true and "0" is false.
   */
  public Boolean isValueInRange(String value){
    int val = Integer.parseInt(value);
    return val > 0 && val <= getOptions().size();
  }

}
