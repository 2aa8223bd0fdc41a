/*
 * Splits a string of launcher options into separate option and value tokens; blank input gives an
 * empty list.
 */
package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.utils.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class EnvarArgsUtils {
	private EnvarArgsUtils() {
	}

	public static List<String> extractEnvVariables(String envArgsStr) {
		List<String> envargs = new ArrayList<>();
		if (StringUtility.isNotBlank(envArgsStr)) {
			envArgsStr = envArgsStr.trim();
			
			// split into options, then each option into its name and value
			envargs.addAll(Arrays.stream(envArgsStr.split(" -")).map(element -> {
				if (!element.startsWith("-"))
					return "-" + element;
				else
					return element;
			}).map(element -> element.split(" ", 2)).flatMap(Arrays::stream).map(String::trim).collect(Collectors.toList()));
			
		}
		return envargs;
	}
}
