package com.zallador.distman.utils;

import com.wm.distman.install.IInstallerAccess;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the installer framework's InstallerUtils. Local products are those installed in
 * the installation (install/products/&lt;id&gt;.prop); remote products are those of the image,
 * which for the stand-in installer are the products selected for this run. A product matches a
 * name when its ID equals it.
 */
public final class InstallerUtils {

	private InstallerUtils() {
	}

	/** @return the installed products of the name: all (installed) or those selected for this run (selected) */
	public static String[] findLocalProducts(IInstallerAccess access, String name, boolean selected, boolean installed) {
		Set<String> result = new LinkedHashSet<>();
		List<String> chosen = host(access).selected;
		for (String id : InstallerHost.installedProducts(new File(access.getInstallDir()))) {
			if (id.equals(name) && (installed || selected && chosen.contains(id))) {
				result.add(id);
			}
		}
		return result.toArray(new String[0]);
	}

	/** @return the image's products of the name: those selected for this run (selected) or already installed (installed) */
	public static String[] findRemoteProducts(IInstallerAccess access, String name, boolean selected, boolean installed) {
		Set<String> result = new LinkedHashSet<>();
		List<String> local = InstallerHost.installedProducts(new File(access.getInstallDir()));
		for (String id : host(access).selected) {
			if (id.equals(name) && (selected || installed && local.contains(id))) {
				result.add(id);
			}
		}
		return result.toArray(new String[0]);
	}

	/** @return the local and the remote products of the name */
	public static String[] findProducts(IInstallerAccess access, String name, boolean selected, boolean installed) {
		Set<String> result = new LinkedHashSet<>(List.of(findLocalProducts(access, name, selected, installed)));
		result.addAll(List.of(findRemoteProducts(access, name, selected, installed)));
		return result.toArray(new String[0]);
	}

	/** @return 0 when the port is free, 1 when it is in use, -1 when it is out of range */
	public static int validatePort(int port) {
		if (port < 1 || port > 65535) {
			return -1;
		}
		try (ServerSocket socket = new ServerSocket(port)) {
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}

	private static InstallerHost host(IInstallerAccess access) {
		return (InstallerHost) Proxy.getInvocationHandler(access);
	}
}
