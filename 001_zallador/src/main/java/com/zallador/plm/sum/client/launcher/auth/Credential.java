/*
 * Holds an access token taken from a token server response. setFromTokenResponse reads the whole
 * body as a string, passes it through decryptResponse, and stores the result. The key is the
 * SHA-256 digest of the file that this class was loaded from, Base64-encoded. Any failure falls
 * back to the raw body.
 */
package com.zallador.plm.sum.client.launcher.auth;

import com.zallador.fixinstall.sum.credentials.helper.encryption.CipherEncryptor;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class Credential {

	private String accessToken;

	public final String getAccessToken() {
		return accessToken;
	}

	public Credential setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		return this;
	}

	/**
	 * Package-private, so it is reached through AuthorizationFlow.createCredential. Reading the
	 * entity consumes the response body.
	 */
	Credential setFromTokenResponse(HttpResponse tokenResponse) throws IOException {
		String encryptedResponse = EntityUtils.toString(tokenResponse.getEntity());
		String token = decryptResponse(encryptedResponse);
		setAccessToken(token);
		return this;
	}

	private String decryptResponse(String resJson) {
		String key = "";
		try {
			CipherEncryptor encryptor = new CipherEncryptor();
			// The digest is computed before the colon check, so a failure here also returns the
			// plain body.
			File currentLauncher = new File(Credential.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			key = FileUtilsLauncher.generateSHA256(currentLauncher);
			// A body with no colon is treated as a plain token and returned unchanged.
			if(!resJson.contains(":"))
				return resJson;
			// The body is split on colons and only the first two parts are used. For example,
			// "abc:def:ghi" passes "abc" and "def" to the decryptor.
			return new String(encryptor.decrypt(resJson.split(":")[0].toCharArray(), resJson.split(":")[1].toCharArray(),
					Base64.getEncoder().encodeToString(key.getBytes()).toCharArray()));
		} catch (NoSuchAlgorithmException | URISyntaxException | IOException | EncryptionException e) {
			SUMLogger.logError(e.getMessage());
		}
		return resJson;
	}

}
