package com.zallador.plm.sd.common;

/**
 * The session a download server opened for a client on one platform.
 */
public class ClientSession {

	/**
	 * Both values are fixed at construction; the class has no setters.
	 */
	private final String sessionId;
	private final String platform;

	public ClientSession(String sessionId, String platform) {
		this.sessionId = sessionId;
		this.platform = platform;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getPlatform() {
		return platform;
	}
}
