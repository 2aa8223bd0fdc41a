/*
 * Builds the first console page of the installer flow: a welcome label, a warning label added only
 * when Utils.isRoot() is true, and a forward-only navigation bar, registered in that order under
 * the three key constants. validateRendererInput accepts every renderer's input unchanged. The
 * welcome text comes from a localized template filled with the current year, a two-digit month and
 * the running Java version details.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.pages;

import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.IRenderer;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.LabelRender;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.NavBarRender;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.RenderFlowControl;
import com.zallador.plm.sum.client.launcher.installer.cli.resources.CLIMessages;

import java.util.Calendar;

public class WelcomePage extends AbstractFixPage {

    public static final String RENDER_LABEL_WELCOME = "welcome_label";

    public static final String RENDER_NAVBAR_WELCOME = "welcone_navbar";

    public static final String RENDER_ROOT_WARNING = "root_warning";

    
    public WelcomePage(boolean silent) {
        super(silent);
    }

    protected void buildPage() {
        addRenderer(buildWelcomeMessageRenderer(), RENDER_LABEL_WELCOME);
        // The root warning is added only on this branch, so when present it sits between the
        // welcome text and the navigation bar.
        if (Utils.isRoot()) {
            addRenderer(buildRootWarningRenderer(), RENDER_ROOT_WARNING);
        }
        // With the "forward" navigation type, a silent run gets "N" as its scripted answer from
        // AbstractRenderer.getScriptingReader.
        addRenderer(new NavBarRender("forward"), RENDER_NAVBAR_WELCOME);
    }

    /**
     * Page-level check that processInput calls after a renderer's own validateInput passes;
     * returning nextFlow unchanged accepts any input.
     */
    public RenderFlowControl validateRendererInput(IRenderer renderer,
            RenderFlowControl nextFlow) {
        return nextFlow;
    }

    private IRenderer buildWelcomeMessageRenderer() {
        LabelRender renderer = new LabelRender();
        renderer.setLabelValue(getWelcomeMessage());
        return renderer;
    }

    private IRenderer buildRootWarningRenderer() {
        LabelRender renderer = new LabelRender();
        renderer.setLabelValue(CLIMessages.getResource("Cmdline_RootWarning"));
        return renderer;
    }

    private String getWelcomeMessage() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int iMonth = c.get(Calendar.MONTH);
        String sMonth = "";
        // Calendar.MONTH is zero-based, so one is added before padding: a raw 2 becomes 3 and
        // prints as "03", while a raw 9 becomes 10 and stays "10".
        iMonth = iMonth + 1;
        if (iMonth < 10)
            sMonth = "0" + Integer.toString(iMonth);
        else
            sMonth = "" + Integer.toString(iMonth);

        StringBuilder strJavaVersProps = new StringBuilder(25);
        strJavaVersProps.append(System.getProperty("java.runtime.version")).append(' ');
        strJavaVersProps.append(System.getProperty("java.version")).append(CLIMessages.getResource("WelcomePage_SPECIFICATION_VER")).append(System.getProperty("java.specification.version"));

        // The template receives four arguments in this order: year, padded month, Java version
        // text and year again, so its placeholders must match that order.
        return String.format(CLIMessages.getResource("Cmdline_Welcome_Msg"), year, sMonth, strJavaVersProps, year);
    }
}
