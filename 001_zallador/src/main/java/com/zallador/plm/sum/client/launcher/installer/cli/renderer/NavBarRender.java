/*
 * Shows a navigation prompt chosen by a type string and maps single-letter answers (N, B, X, H, M)
 * to flow outcomes for that type. The type given to the constructor selects both the default
 * answer and, through getRenderMessage and validateInput, the prompt text and the allowed letters,
 * so the three must stay in step. Any answer the type does not accept leaves the caller's flow
 * value unchanged.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.renderer;

import com.zallador.plm.sum.client.launcher.installer.cli.resources.CLIMessages;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

/**
 * CLI menu type server rendering.
 */
public class NavBarRender extends AbstractRenderer
{

    /**
     * Each constant is compared with equals against navigationType; a type string matching none of
     * them renders an empty prompt and accepts no letters.
     */
    public static final String     TYPE_BIDIRECTIONAL    = "bidirection";
    public static final String     TYPE_FORWARD          = "forward";
    public static final String     TYPE_BACKWARD         = "backward";
    public static final String     TYPE_ERROR            = "error";
    public static final String     TYPE_EXIT             = "exit";
    public static final String     TYPE_BIDIR_SAME_PAGE  = "samepage";
    public static final String     TYPE_BACKSAMEPAGE_FORWARDNEXTPAGE = "backsamepageforwardnextpage";
    public static final String     TYPE_EXIT_OR_HOME = "exitHome";
    public static final String     TYPE_MORE_BACK = "more_back_exit";
    
  
    String navigationType;
    
    
    /**
     * Constructor.
     */
    public NavBarRender(String navigationType)
    {
        // Compares the type with equals on the argument, so a null type throws
        // NullPointerException.
        super(RenderType.INTERACTIVE);
        this.navigationType = navigationType;
        
        // Picks the key pressed when the user just hits enter, e.g. N for forward types, B for
        // backward, M for more-back and X for exit types; an unknown type leaves the default
        // unset.
        if(navigationType.equals(TYPE_BIDIRECTIONAL)){
            this.setDefaultValue("N");
        }
        else if(navigationType.equals(TYPE_FORWARD)){
            this.setDefaultValue("N");
        }
        else if(navigationType.equals(TYPE_BACKWARD)){
            this.setDefaultValue("B");
        } else if(navigationType.equals(TYPE_MORE_BACK)){
            this.setDefaultValue("M");
        }
        else if(navigationType.equals(TYPE_EXIT)){
            this.setDefaultValue("X");
        }
        else if(navigationType.equals(TYPE_BIDIR_SAME_PAGE)){
            this.setDefaultValue("N");
        }
        else if(navigationType.equals(TYPE_BACKSAMEPAGE_FORWARDNEXTPAGE)){
            this.setDefaultValue("N");
        }
        else if(navigationType.equals(TYPE_EXIT_OR_HOME)){
            this.setDefaultValue("X");
        }
    }
    
    /**
     * Sets the type only and assigns no default answer, unlike the single-argument constructor.
     */
    public NavBarRender(String navigationType, boolean attached)
    {
        super(RenderType.INTERACTIVE);
        this.navigationType = navigationType;
    }

    /**
     * Returns the render message.
     * @return render message
     */
    public String getRenderMessage()
    {
        if(this.navigationType.equals(TYPE_BIDIRECTIONAL)){
            return getBidirectionalMessage();
        }
        else if(this.navigationType.equals(TYPE_FORWARD)){
            return getForwardMessage();
        }
        else  if(this.navigationType.equals(TYPE_BACKWARD)){
            return getBackwardMessage();
        }
        else  if(this.navigationType.equals(TYPE_EXIT)){
            return getExitMessage();
        }
        else if(this.navigationType.equals(TYPE_BIDIR_SAME_PAGE)){
            return getSamePageRenderMessage();
        }
        else if(this.navigationType.equals(TYPE_BACKSAMEPAGE_FORWARDNEXTPAGE)){
            return getSamePageBackNextPageForward();
        }
        else if(this.navigationType.equals(TYPE_EXIT_OR_HOME)){
            return getHomeExitMessage();
        }
        else if(this.navigationType.equals(TYPE_MORE_BACK)){
            return getMoreBackwardMessage();
        }
        return "";
    }
    private String getHomeExitMessage()
    {
        return CLIMessages.getResource("HomePrompt") + CLIMessages.getResource("CmdLine_Navigation_Exit_Prompt");
     
    }

    /**
     * The same-page, bidirectional and back-same-page-forward-next-page types share one prompt
     * text but map N and B to different outcomes in validateInput.
     */
    public static String getSamePageRenderMessage(){
        return CLIMessages.getResource("CmdLine_Navigation_BiDirection_Prompt");
    }
    public static String getBidirectionalMessage(){
        return CLIMessages.getResource("CmdLine_Navigation_BiDirection_Prompt");
    }
    public static String getBiDirSaveReadmeMessage(){
        return CLIMessages.getResource("CmdLine_Navigation_BiDirSaveRdme_Prompt");
    }
    public static String getBiDirSavePrintReadmeMessage(){
        return CLIMessages.getResource("CmdLine_Navigation_BiDirSavePrnRdme_Prompt");
    }
    public static String getForwardMessage(){
        return CLIMessages.getResource("CmdLine_Navigation_Forward_Prompt");
    }
    public static String getBackwardMessage(){
        return CLIMessages.getResource("CmdLine_Navigation_Backward_Prompt");
    }
    public static String getMoreBackwardMessage(){
        return CLIMessages.getResource("CmdLine_Navigation_More_Backward_Prompt");
    }
    public static String getExitMessage(){
        return CLIMessages.getResource("CmdLine_Navigation_Exit_Prompt");
    }
    public static String getSamePageBackNextPageForward(){
        return CLIMessages.getResource("CmdLine_Navigation_BiDirection_Prompt");
    }
    
    /**
     * Expects a non-null input value once the type matches a branch. Letters are matched ignoring
     * case, and input the current type does not accept returns nextFlow exactly as passed in, e.g.
     * "N" on a backward-only bar.
     */
    public RenderFlowControl validateInput(RenderFlowControl nextFlow)
    {
        SUMLogger.logDebug("->validateInput");
        String strInputValue = this.getInputValue();
        if(this.navigationType.equals(TYPE_BIDIRECTIONAL)){
            if(strInputValue.equalsIgnoreCase("N"))
                nextFlow = RenderFlowControl.PAGE_NEXT;
            else if(strInputValue.equalsIgnoreCase("B"))
                nextFlow = RenderFlowControl.PAGE_PREVIOUS;
            else if(strInputValue.equalsIgnoreCase("X"))
                nextFlow = RenderFlowControl.EXIT;
        }
        else if(this.navigationType.equals(TYPE_FORWARD)){
            if(strInputValue.equalsIgnoreCase("N"))
                nextFlow = RenderFlowControl.PAGE_NEXT;
            else if(strInputValue.equalsIgnoreCase("X"))
                nextFlow = RenderFlowControl.EXIT;
        }
        else  if(this.navigationType.equals(TYPE_BACKWARD)){
            if(strInputValue.equalsIgnoreCase("B"))
                nextFlow = RenderFlowControl.PAGE_PREVIOUS;
            else if(strInputValue.equalsIgnoreCase("X"))
                nextFlow = RenderFlowControl.EXIT;
            
        }
        else  if(this.navigationType.equals(TYPE_EXIT)){
            if(strInputValue.equalsIgnoreCase("X"))
                nextFlow = RenderFlowControl.EXIT;            
        }
        else if(this.navigationType.equals(TYPE_BIDIR_SAME_PAGE)){
            // On the same page N and B move within the page's renders (RENDER_NEXT, RENDER_BACK)
            // instead of changing pages.
            if(strInputValue.equalsIgnoreCase("N")) // on the same page render next
                nextFlow = RenderFlowControl.RENDER_NEXT;
            else if(strInputValue.equalsIgnoreCase("B"))
                nextFlow = RenderFlowControl.RENDER_BACK;
            else if(strInputValue.equalsIgnoreCase("X"))
                nextFlow = RenderFlowControl.EXIT;
        }
        else if(this.navigationType.equals(TYPE_BACKSAMEPAGE_FORWARDNEXTPAGE)){
            // Forward goes to the next page while back stays on this page and steps back one
            // render.
            if(strInputValue.equalsIgnoreCase("N"))
                nextFlow = RenderFlowControl.PAGE_NEXT;
            else if(strInputValue.equalsIgnoreCase("B")) // on the same page render back
                nextFlow = RenderFlowControl.RENDER_BACK;
            else if(strInputValue.equalsIgnoreCase("X"))
                nextFlow = RenderFlowControl.EXIT;
        }
        else  if(this.navigationType.equals(TYPE_EXIT_OR_HOME)){
            // Two independent ifs; X and H cannot both match, so the result is the same as an else
            // chain.
            if(strInputValue.equalsIgnoreCase("X"))
                nextFlow = RenderFlowControl.EXIT;            
            if(strInputValue.equalsIgnoreCase("H"))
                nextFlow = RenderFlowControl.PAGE_HOME;
        }
        else if(this.navigationType.equals(TYPE_MORE_BACK)){
            if(strInputValue.equalsIgnoreCase("B"))
                nextFlow = RenderFlowControl.PAGE_PREVIOUS;
            else if(strInputValue.equalsIgnoreCase("X"))
                nextFlow = RenderFlowControl.EXIT;
            else if(strInputValue.equalsIgnoreCase("M"))
                nextFlow = RenderFlowControl.RENDER_VALID;
        }
        
        SUMLogger.logDebug("<-validateInput");
        return nextFlow;
    }
    

    /**
     * @return the navigationType
     */
    protected String getNavigationType()
    {
        return navigationType;
    }
 
    /**
     * @param navigationType the navigationType to set
     */
    protected void setNavigationType(String navigationType)
    {
        this.navigationType = navigationType;
    }
}
