package com.zallador.plm.sum.client.launcher.installer;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.File;

/**
 * Stores the script and image choices of the options dialog in the installer parameters. Only one
 * script mode (write, read or edit) is active at a time, and the same holds for the image modes
 * (write or read).
 */
public final class ParameterUtils {

	private ParameterUtils() {
		// Throws, so not even reflection can create an instance.
		throw new IllegalStateException("Utility class");
	}

	/**
	 * The installer only records the choices and writes them to the given script file.
	 */
	public static void setParamsForScriptWrite(File scriptFile) {
		Parameters params = Utils.getParams();
		// Switching on write clears read and edit.
		setScriptMode(params, true, false, false);
		params.setWriteScript(scriptFile.getAbsolutePath());
		SUMLogger.logDebug("[ParameterUtils] Write script: " + params.getWriteScript());
	}

	/**
	 * The installer runs unattended with the values of the given script.
	 */
	public static void setParamsForScriptRead(String scriptName) {
		Parameters params = Utils.getParams();
		setScriptMode(params, false, true, false);
		// A relative name is resolved against the working directory at the time of the call.
		params.setReadScript(new File(scriptName).getAbsolutePath());
		SUMLogger.logDebug("[ParameterUtils] Read script: " + params.getReadScript());
	}

	/**
	 * The installer starts from the values of one script and writes the edited values to another.
	 */
	public static void setParamsForEditScript(String readScriptName, String writeScriptName) {
		Parameters params = Utils.getParams();
		setScriptMode(params, false, false, true);
		params.setReadScript(new File(readScriptName).getAbsolutePath());
		params.setWriteScript(new File(writeScriptName).getAbsolutePath());
		SUMLogger.logDebug("[ParameterUtils] Edit script: " + params.getReadScript() + " -> " + params.getWriteScript());
	}

	/**
	 * The installer creates an image for the given platform code instead of installing.
	 */
	public static void setParamsForImageWrite(File imageFile, String platformCode, boolean addFixes) {
		Parameters params = Utils.getParams();
		// The image flags are switched here by hand. Reading is cleared so that only writing is
		// active. Script flags are not touched.
		params.setIsReadImage(false);
		params.setReadImage("");
		params.setCreateImageRadioSelected(true);
		params.setCreateImagePath(imageFile.getAbsolutePath());
		params.setImagePlatform(platformCode);
		// Stored only for the image write case. Image read leaves it as it was.
		params.setISAddFixes(addFixes);
		SUMLogger.logDebug("[ParameterUtils] Write image: " + params.getCreateImagePath() + " for " + platformCode);
	}

	/**
	 * The installer installs from the given image instead of the server.
	 */
	public static void setParamsForImageRead(String imageName) {
		Parameters params = Utils.getParams();
		params.setCreateImageRadioSelected(false);
		// Mirrors the image write case: writing is cleared before reading is switched on.
		params.setCreateImagePath("");
		params.setIsReadImage(true);
		params.setReadImage(new File(imageName).getAbsolutePath());
		SUMLogger.logDebug("[ParameterUtils] Read image: " + params.getReadImageName());
	}

	/**
	 * Callers pass exactly one true value, which keeps a single script mode active.
	 */
	private static void setScriptMode(Parameters params, boolean write, boolean read, boolean edit) {
		params.setIsWriteScript(write);
		params.setIsReadScript(read);
		params.setIsEditScript(edit);
	}
}
