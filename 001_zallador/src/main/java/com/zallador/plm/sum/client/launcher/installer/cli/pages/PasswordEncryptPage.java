/*
 * Sub-page that asks for a password twice and shows it in encrypted form, followed by a navigation
 * bar. The password, its confirmation and the encrypted result are kept in fields between the
 * successive validateRendererInput calls. Entering the password clears the other two fields, so
 * each attempt starts fresh. When the confirmation matches, the password is encrypted with
 * CipherEncryptor under the master password from AesCbcP5MasterPassword. The data, IV and master
 * password are then joined, Base64-encoded and written into the label renderer.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.pages;

import com.zallador.fixinstall.sum.credentials.helper.encryption.CipherEncryptor;
import com.zallador.fixinstall.sum.credentials.helper.encryption.SensDataWrapper;
import com.zallador.fixinstall.sum.credentials.helper.encryption.internal.AesCbcP5MasterPassword;
import com.zallador.fixinstall.sum.credentials.helper.encryption.internal.encode.BASE64Encoder;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.IRenderer;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.LabelRender;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.NavBarRender;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.RenderFlowControl;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.TextBoxRender;
import com.zallador.plm.sum.client.launcher.installer.cli.resources.CLIMessages;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.nio.charset.StandardCharsets;

public class PasswordEncryptPage extends AbstractFixPage {

    /**
     * Set only in validateRendererInput; passwordConfirm and encryptedPassword depend on the
     * password entered before them.
     */
    String password;
    String passwordConfirm;
    String encryptedPassword;

    /**
     * validateRendererInput compares renderer.getName() with these names; the encrypted-password
     * name must refer to a LabelRender because of the cast there.
     */
    private static final String RENDERER_PASSWORD = "rendered_password";
    private static final String RENDERER_PASSWORD_CONFIRM = "rendered_password_confirm";
    private static final String RENDERER_ENCRYPTED_PASSWORD = "rendered_encrypted_password";
    private static final String RENDERER_NAVBAR_EXIT = "rendered_navbar_exit";

    public PasswordEncryptPage(boolean iSilent) {
        super(iSilent);
    }// end constructor

    @Override
    protected void buildPage() {
        //Password
        addRenderer(buildPasswordRenderer(), RENDERER_PASSWORD);
        //Password confirm
        addRenderer(buildPasswordConfirmRenderer(), RENDERER_PASSWORD_CONFIRM);
        //Encypted password
        addRenderer(buildEncryptedPasswordRenderer(), RENDERER_ENCRYPTED_PASSWORD);

        addRenderer(new NavBarRender("exitHome"),
                RENDERER_NAVBAR_EXIT);
    }// end method

    @Override
    public RenderFlowControl validateRendererInput(IRenderer renderer,
            RenderFlowControl nextFlow) {

        //Password
        if (renderer.getName().equals(RENDERER_PASSWORD)) {
            //Re-init values
            passwordConfirm = null;
            encryptedPassword = null;

            password = renderer.getInputValue();
            // Surrounding spaces are dropped before the password is checked and encrypted, so "
            // abc " is encrypted as "abc". A blank entry marks only this renderer invalid.
            password = password.trim();

            if (password.equals("")) {
                renderer.setInvalidInput(true, CLIMessages.getResource("PasswordEncryptPage_EMPTY_PASS"));
                nextFlow = RenderFlowControl.RENDER_INVALID;
                return nextFlow;
            }
        //Password confirm
        } else if (renderer.getName().equals(RENDERER_PASSWORD_CONFIRM)) {
            passwordConfirm = renderer.getInputValue();
            passwordConfirm = passwordConfirm.trim();

            // Both values are trimmed before they are compared. A mismatch marks the whole page
            // invalid and returns PAGE_INVALID, not RENDER_INVALID.
            if (passwordConfirm.equals("")
                    || !passwordConfirm.equals(password)) {
                setInvalidInput(true, CLIMessages.getResource("PasswordEncryptPage_PASS_NOT_MATCH"));
                nextFlow = RenderFlowControl.PAGE_INVALID;
                return nextFlow;
            }

            // The encrypted form is the one that proxy.password in proxy.cnf holds: the data, the
            // IV and the master password, one per line, Base64 encoded.
            try {
                char[] masterPassword = new AesCbcP5MasterPassword().getPassword();
                SensDataWrapper data = new CipherEncryptor().encryptData(password.toCharArray(), masterPassword);
                encryptedPassword = new String(BASE64Encoder.encoder().encodeFromBytes((new String(data.getData()) + "\n"
                        + new String(data.getIV()) + "\n" + new String(masterPassword)).getBytes(StandardCharsets.UTF_8)));
            } catch (EncryptionException e) {
                SUMLogger.logError("Failed to encrypt the password", e);
            }
            LabelRender outRender = (LabelRender) getRenderer(RENDERER_ENCRYPTED_PASSWORD);
            outRender.setLabelValue(CLIMessages.getResource("PasswordEncryptPage_ENC_PASS") + encryptedPassword);
        }
        // The label and navigation-bar renderers reach this line and keep the flow they were
        // given.
        return nextFlow;
    }

    private IRenderer buildPasswordRenderer() {
        SUMLogger.logDebug("->buildPasswordRenderer");
        TextBoxRender renderer = new TextBoxRender(true);
        renderer.setLabel(CLIMessages.getResource("Cmdline_PasswordToEncrypt_label"));
        SUMLogger.logDebug("<-buildPasswordRenderer");
        return renderer;
    }// end method

    private IRenderer buildPasswordConfirmRenderer() {
        SUMLogger.logDebug("->buildPasswordConfirmRenderer");
        TextBoxRender renderer = new TextBoxRender(true);
        renderer.setLabel(CLIMessages.getResource("Cmdline_PasswordToEncrypt_Confirm_label"));
        SUMLogger.logDebug("<-buildPasswordConfirmRenderer");
        return renderer;
    }// endmethod

    /**
     * The label is built with no value; validateRendererInput fills it once the confirmation
     * matches.
     */
    private IRenderer buildEncryptedPasswordRenderer() {
        SUMLogger.logDebug("->buildPasswordConfirmRenderer");
        LabelRender renderer = new LabelRender();
        SUMLogger.logDebug("<-buildPasswordConfirmRenderer");
        return renderer;
    }// endmethod
}// end class
