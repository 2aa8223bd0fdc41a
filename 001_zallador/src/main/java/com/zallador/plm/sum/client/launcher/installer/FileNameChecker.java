/*
 * Validates the last element of a path against Windows-style file-name rules and returns "OK" or a
 * localized message for the first rule broken. The checks run in a fixed order, so a name with
 * several problems reports only the earliest one.
 */
package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.utils.OSDeterminer;

public class FileNameChecker {
		
	private FileNameChecker() {
		
	}
	
	/**
	 * Takes the text after the last slash or backslash. With neither present, lastIndexOf gives -1
	 * and the whole string is returned.
	 */
	private static String getName(String path) {
		int backslashIndex = path.lastIndexOf('\\');
		int slashIndex = path.lastIndexOf('/');
		return path.substring((backslashIndex > slashIndex ? backslashIndex : slashIndex) + 1);
	}

	/**
	 * Only the file name is checked, so the drive colon in "C:\dir\file" does not trigger a match.
	 * On other systems the list is empty and nothing matches.
	 */
	private static String checkForForbiddenChars(String fileName) {

		String[] forbidden = null;

		if(new OSDeterminer().isAnyWindows()) {
			forbidden = new String[] { "<", ">", ":", "\"", "/", "\\","|", "?", "*" };
		} else {
			forbidden = new String[] {};
		}


		for(String c : forbidden) {
			if(fileName.contains(c)) {
				return c;
			}
		}

		return null;
	}

	/**
	 * Applied on every operating system, so "report." fails with ".".
	 */
	private static String checkForEndingChar(String fileName) {
		String[] forbidden = new String[] { " ", "." };

		for(String c : forbidden) {
			if(fileName.endsWith(c)) {
				return c;
			}
		}

		return null;
	}

	/**
	 * Compared against the whole name ignoring case, so "con" fails but "con.txt" passes.
	 */
	private static String checkForForbiddenName(String fileName) {
		String[] forbidden = new String[] {"CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"};

		for(String c : forbidden) {
			if(c.equalsIgnoreCase(fileName)) {
				return c;
			}
		}

		return null;
	}


	public static String check(String path) {

		String resultMessage = "OK";
		final String name = getName(path);
		String result;
		int len;

		if ((result = checkForForbiddenChars(name)) != null) {
			resultMessage = String.format(Utils.getResource("FileNameChecker.forbiddenCharacters"), path);
		} else if ((result = checkForEndingChar(name)) != null) {
			resultMessage = String.format(Utils.getResource("FileNameChecker.forbiddenLastCharacter"), path, result);
		} else if ((result = checkForForbiddenName(name)) != null) {
			resultMessage = String.format(Utils.getResource("FileNameChecker.forbiddenName"), path, name);
		} else if ((len = name.length()) > 255) {
			resultMessage = String.format(Utils.getResource("FileNameChecker.nameLength"), String.valueOf(len), path);
		} else if((len = path.length()) > 259) {
			resultMessage = String.format(Utils.getResource("FileNameChecker.pathLength"), String.valueOf(len), path);
		}

		return resultMessage;
	}
}
