/*
 * Combines several X509 key managers into one. Alias choice, certificate chain and private key
 * lookups ask each manager in list order and take the first non-null answer. The two alias
 * listings join the aliases of every manager. The list is copied at construction, so its order
 * fixes the priority and later changes to the caller's list have no effect. An alias that two
 * managers both answer for always resolves through the earlier one; when no manager answers, the
 * result is null.
 */
package com.zallador.plm.sd.security;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509KeyManager;

/**
 * Offers the keys of all its key managers; the first manager that knows an alias answers for it.
 */
public class CompositeX509KeyManager implements X509KeyManager {

	private final List<X509KeyManager> keyManagers;

	public CompositeX509KeyManager(List<X509KeyManager> keyManagers) {
		// The copy keeps the given order, which decides which manager wins a lookup.
		this.keyManagers = new ArrayList<>(keyManagers);
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		for (X509KeyManager keyManager : keyManagers) {
			String alias = keyManager.chooseClientAlias(keyType, issuers, socket);
			if (alias != null) {
				return alias;
			}
		}
		// Null when no manager picks an alias, as also happens with an empty manager list.
		return null;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		for (X509KeyManager keyManager : keyManagers) {
			String alias = keyManager.chooseServerAlias(keyType, issuers, socket);
			if (alias != null) {
				return alias;
			}
		}
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		for (X509KeyManager keyManager : keyManagers) {
			X509Certificate[] chain = keyManager.getCertificateChain(alias);
			// An empty chain counts as no answer, so the search moves on to the next manager
			// instead of returning an empty array.
			if (chain != null && chain.length > 0) {
				return chain;
			}
		}
		return null;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		List<String> aliases = new ArrayList<>();
		for (X509KeyManager keyManager : keyManagers) {
			String[] found = keyManager.getClientAliases(keyType, issuers);
			if (found != null) {
				aliases.addAll(Arrays.asList(found));
			}
		}
		// Gives null rather than an empty array when no manager lists an alias; an alias listed by
		// several managers appears once per manager.
		return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		List<String> aliases = new ArrayList<>();
		for (X509KeyManager keyManager : keyManagers) {
			String[] found = keyManager.getServerAliases(keyType, issuers);
			if (found != null) {
				aliases.addAll(Arrays.asList(found));
			}
		}
		// Same rule as for client aliases: null when nothing is found, and duplicates across
		// managers are kept.
		return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		for (X509KeyManager keyManager : keyManagers) {
			PrivateKey key = keyManager.getPrivateKey(alias);
			if (key != null) {
				return key;
			}
		}
		return null;
	}
}
