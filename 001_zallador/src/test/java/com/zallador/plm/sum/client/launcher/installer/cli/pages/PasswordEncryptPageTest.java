/*
 * Checks that the password page, once both password prompts get the same answer, shows an
 * encrypted value that CipherEncryptorLegacy decrypts back to the typed text.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallador.fixinstall.sum.credentials.helper.encryption.CipherEncryptorLegacy;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.AbstractRenderer;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.LabelRender;

import org.junit.jupiter.api.Test;

class PasswordEncryptPageTest {

	@Test
	void encryptedPasswordIsTheFormThatProxyCnfReads() throws Exception {
		PasswordEncryptPage page = new PasswordEncryptPage(false);
		page.buildPage();
		// what the console hands each renderer when the user answers
		((AbstractRenderer) page.getRenderer("rendered_password")).processInput("pr0xy-s3cret");
		((AbstractRenderer) page.getRenderer("rendered_password_confirm")).processInput("pr0xy-s3cret");

		// trim drops whitespace around the rendered label so the cut below sees only its text.
		String shown = ((LabelRender) page.getRenderer("rendered_encrypted_password")).getRenderMessage().trim();
		// Keeps everything after the first ": "; if the label had none, indexOf gives -1 and
		// substring(1) would keep all but the first character, and the decrypt below would fail.
		String encrypted = shown.substring(shown.indexOf(": ") + 2);
		// SetProxyConfFromFile decrypts proxy.password so
		assertEquals("pr0xy-s3cret", new CipherEncryptorLegacy().decrypt(encrypted));
	}
}
