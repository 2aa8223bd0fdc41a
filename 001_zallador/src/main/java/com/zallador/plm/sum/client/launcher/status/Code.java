/*
 * Maps numeric status codes to fixed user-facing messages, one enum constant per outcome: a shared
 * pair (return to home, OK), the error codes and a few update-progress codes. Each constant stores
 * its id and message through the constructor, and the getters return them unchanged.
 * getMessageByCodeID turns a bare integer back into text by scanning values() for a matching id,
 * so the id, not the constant's position, is the key. Integers with no matching constant fall back
 * to a detailed message read through ResultJson, and then to the ERROR_UNKNOWN text.
 */
package com.zallador.plm.sum.client.launcher.status;

import com.zallador.plm.sum.client.launcher.utils.ResultJson;

import java.util.Arrays;

/**
 * This is an enum class for error codes
 *
 */
public enum Code
{

	/**
	 * Common codes
	 */
	RETURN_TO_HOME(65, "Return to home screen"),
	/**
	 * Ids are neither contiguous nor sorted by declaration: after 65 and 170 the errors run 171 to
	 * 225, skip 173, then resume at 226 further down after the update codes.
	 */
	OK(170, "OK"),

	/**
	 * error codes
	 */
	ERROR_WITH_COMMUNICATION_WITH_SERVER(171, "Error in communicating with the server."),
	ERROR_WITH_COMMUNICATION_WITH_REPO(172, "Error in communicating with the repo."),
	ERROR_WITH_DOWNLOAD_OF_COMPONENTS(174, "Error in downloading of the components."),
	ERROR_WITH_EXISTING_OF_COMPONENT(175, "One or more components are missing."),
	ERROR_WITH_EXISTING_OF_DIRECTORY(176, "Error in existing of a directory."),
	ERROR_WITH_CREATION_OF_LOG_FILE(177, "Error in creation of the log file."),
	ERROR_WITH_LOGGING_MESSAGE(178, "Error with logging of a message."),
	ERROR_WITH_UNZIP_OF_FILES(179, "Error in unzipping of a zip file."),
	ERROR_APPLY_OS_MODIFICATIONS(180, "Error in applying rules/configurations."),
	ERROR_CREATING_CONFIG_FILE(181, "Cannot create config.properties file."),
	ERROR_LOADING_CONFIG_FILE(182, "Cannot load config.properties file."),
	ERROR_UPDATING_CONFIG_FILE(183, "Cannot update config.properties file."),
	ERROR_LOADING_UPDATE_FILE(184, "Cannot load updateList.properties file."),
	ERROR_LOADING_RESPONSE_FILE(185, "Cannot load response.json file."),
	ERROR_CREATING_PROXY_CNF_FILE(186, "Cannot create proxy.cnf file."),
	ERROR_WRITING_CURRENT_VERSIONS(187, "Cannot write the current versions to the config.properties file."),
	ERROR_DELETING_TMP_FOLDER(188, "Cannot delete a temporary folder."),
	ERROR_DELETING_TMP_FILE(189, "Cannot delete a temporary file."),
	ERROR_CREATING_DIR(190, "Cannot create a directory."),
	ERROR_CREATING_LOGS_DIR(191, "Cannot create 'logs' directory."),
	ERROR_CREATING_BIN_DIR(192, "Cannot create 'bin' directory."),
	ERROR_FINDING_EQUINOX_LAUNCHER(193, "Cannot find the equinox launcher jar."),
	ERROR_WITH_URL(194, "Malformed URL."),
	ERROR_EXECUTING_PROCESS(195, "Error in executing a process."),
	ERROR_MODIFYING_CONFIG_INI(196, "Error in modifying config.ini file."),
	ERROR_IN_THREAD_SLEEP(197, "Interruption in the running thread."),
	ERROR_COPYING_DIRECTORY(198, "Cannot copy a directory."),
	ERROR_COPYING_FILE(199, "Cannot copy a file."),
	ERROR_WITH_CMD_ARGUMENTS(200, "Error in the given CMD arguments."),
	ERROR_NOT_GIVEN_ARGUMENT(201, "A value hasn't been given to a CMD argument."),
	ERROR_CREATE_INSTALL_FROM_IMAGE(202, "'-createImage' and '-installFromImage' cannot be both in a start command."),
	ERROR_UPDATE_FROM_SERVER_IMAGE(203, "'-sumServer' and '-installFromImage' cannot be both in a start command."),
	ERROR_PLATFORM_WITHOUT_CREATION(204, "'-imagePlatform' argument requires '-createImage' argument."),
	ERROR_WITH_JSON(205, "Error with manipulating JSON."),
	ERROR_WRITE_JSON_TO_FILE(206, "Error in writing JSON to a file."),
	ERROR_NULL_IMAGE_PLATFORM(207, "There is no platform information in the given image."),
	ERROR_DIFFERENT_PLATFORM(208, "The provided image doesn't match the current platform."),
	ERROR_DIFFERENT_FEATURE_VERSION(209, "The provided feature from image has different version."),
	ERROR_DELETING_LOCK_FILE(210, "The .lock file doesn't exist."),
	ERROR_CHECK_FOR_LOCK_FILE(211, "'.lock' file is still existing. Another process is already started."),
	ERROR_CREATING_LOCK_FILE(212, "Cannot create '.lock' file."),
	ERROR_DELETING_EXIT_FILE(213, "Cannot delete 'exit_code.txt' file."),
	ERROR_GET_CANONICAL_PATH(214, "Cannot get canonical path of the install dir."),
	ERROR_CREATING_EXIT_FILE(215, "Cannot create 'exit_code.txt' file."),
	ERROR_LOADING_JSON_RULES_FILE(216, "Cannot load JSON rules file."),
	ERROR_LOADING_JS_RULES_FILE(217, "Cannot load JS rules file."),
	ERROR_CREATING_EMPTY_REPO(218, "Problem with creating of empty SUM repo: artifacts.jar and content.jar."),
	ERROR_CREATING_IMAGE(219, "Problem with creating of an image file."),
	ERROR_IN_ENCRYPTION_OF_STRING(220, "Problem with encryption of a string."),
	ERROR_SETTING_PERMISSION_TO_FILE(221, "Cannot set permissions to file."),
	ERROR_ZIPPING_FILE(222, "Cannot create a zip file."),
	ERROR_EXISTING_RESPONSE_JSON(223, "The 'response.json' file does not exist in the SUM components directory when installing from image."),
	ERROR_IN_GIVEN_IMAGE(224, "The given image does not contain all needed SUM components."),
	ERROR_LOADING_ZIP_FILE(225,"Cannot load the given image file, it might be broken."),

    /**
     * update informational codes
     */
    UPDATE_IN_PROGRESS(16, "Update is in progress."),
    /**
     * The update codes use the low range 16 to 18, between the error blocks; lookups match on the
     * id, so this placement does not affect getMessageByCodeID.
     */
    UPDATE_CHECK_POSITIVE(17, "GUI update check is positive."),
    UPDATE_CHECK_NEGATIVE(18, "GUI update check is negative."),

    ERROR_EXISTING_NEW_CONFIG_INI(226,"The new config.ini file doesn't exist."),
    ERROR_EXISTING_CONFIG_INI(227,"The config.ini file doesn't exist."),

    ERROR_IMAGE_CONNECTION(228,"Problem with creating of an image file due to connectivity issues with the server."),

    ERROR_LOADING_PROXY_FILE(229, "Error while loading proxy.cnf file."),
    ERROR_IN_DECRYPTION_OF_STRING(230, "Problem with decryption of a string."),

    ERROR_WITH_EXISTING_IMAGE(231, "The existing image cannot open."),
    ERROR_UPDATING_IMAGE(232, "Cannot update an existing image file."),

    ERROR_EXITING_AFTER_GUI_CHECK(233, "Exit failed after GUI update check."),
    ERROR_SETTING_PERMISSIONS(234, "Cannot set permissions to the Users group."),

    /**
     * 236 is declared before 235, so ordinal() and values() order differ from id order here;
     * anything relying on ordinals rather than getCodeID would see that swap.
     */
    ERROR_AUTO_DETECT_PROXY_USAGE(236, "You cannot use '-autoDetectProxy' parameter along with other proxy parameters"),
    ERROR_PRESERVING_SUM_CONF(235, "Cannot preserve the original SUM configurations."),

    ERROR_LOAD_MANIFEST(237, "Error, while loading SUMlauncher.jar MANIFEST.MF file."),

    ERROR_REPO_VERSION(238, "SUM bootstrapper cannot install from repo with different version."),

    ERROR_IMAGE_VERSION(239, "SUM bootstrapper cannot install from image with different version."),

    ERROR_SOURCE_VERSION(240, "SUM bootstrapper cannot install from source directory with different version."),

    ERROR_INVALID_PLATFORM(241, "The given '-imagePlatform' argument is not valid."),

    ERROR_READING_SHADOW_FILE(242, "Cannot read Passport Advantage Online (PAO) or proxy info."),

    ERROR_CREDENTIALS_VALIDATION(243, "The provided credentials are not valid."),
    ERROR_LICENSE_NOT_ACCEPTED(244, "Error, IBM license is not accepted."),

    /**
     * Brace tokens such as {UserId}, {unlock key} and {version-buildnumber} are literal text in
     * these messages; nothing in this enum substitutes them, so getMessage returns the braces as
     * written.
     */
    ERROR_CREDENTIALS_VALIDATION_EMPOWER_INTERNAL(245, "The provided credentials are not valid. Use \"{UserId}@vendor.example\" format for your username."),

    /**
     * This message ends with a colon, so the text shown after it has to be appended by the caller.
     */
    ERROR_WRONG_OR_MISSING_UNLOCK_KEY(246, "The following commands are restricted: -overInstall. To use the restricted commands, provide an unlock key as a parameter: -unlockKey {unlock key}. If you do not have an unlock key, contact IBM Support and provide the following Update Manager version and build number:"),

    ERROR_WRONG_UNLOCK_KEY(247, "The provided unlock key {unlock key} is not valid for Update Manager version and build number: {version-buildnumber}. Contact IBM Support to get a valid unlock key."),

    ERROR_MISSING_PROXY_CONFIGURATION(248, "Unable to access IBM Servers. Please specify a proxy server."),
    ERROR_WRONG_PROXY_CONFIGURATION(249, "Unable to access IBM servers. Proxy is set, but the provided host/port is wrong."),
    ERROR_WRONG_PROXY_CREDENTIALS(250, "Unable to access IBM servers. Proxy is set, but either there are no credentials provided or the provided proxy credentials are not valid."),
    ERROR_MISSING_SSL_CERTIFICATE(251, "Unable to access IBM Servers. You need to allow access to sdc.vendor.example / cdn.sdc.vendor.example and add custom SSL certificate in java cacert."),
    ERROR_BLOCKED_CONNECTION(252, "Unable to access IBM servers. You need to allow access to sdc.vendor.example / cdn.sdc.vendor.example"),

    ERROR_UNKNOWN(255, "Unknown error occured"),

/**
 * Image created with Command Central. It cannot be updated.
 */
ERROR_WITH_UPDATE_IMAGE_FROM_CC_WITH_STAND_ALONE_SUM(
      260, "Unsupported operation! This image is created with IBM webMethods Command Central and cannot be updated with IBM webMethods Update Manager."),

	/**
	 * The lone semicolon closes the constant list; it is required because fields, a constructor
	 * and methods follow.
	 */
	;

	/**
	 * Serves as the lookup key for getMessageByCodeID; if two constants ever shared an id,
	 * findFirst would return the one declared first.
	 */
	private final int errorCodeId;
	private final String message;

	/**
	 * Enum constructors are implicitly private, so the constants above are the only instances and
	 * both fields are set once per constant.
	 */
	Code(final int codeId, final String message)
	{
		this.errorCodeId = codeId;
		this.message = message;
	}

	/**
	 * Returns the numeric id, for example 170 for OK, which is independent of the constant's
	 * ordinal.
	 */
	public int getCodeID()
	{
		return this.errorCodeId;
	}

	public String getMessage()
	{
		return this.message;
	}

	/**
	 * Resolves an id in two passes over values(). Example: 170 passes codeExist and the second
	 * scan returns "OK". For 173, which no constant uses, codeExist is false, so the detailed
	 * message from ResultJson is returned if it is non-empty, otherwise the ERROR_UNKNOWN message.
	 */
	public static String getMessageByCodeID(final int codeId)
	{
		if (!codeExist(codeId))
		{
			// Only unrecognised ids reach this branch, so any detailed message read here replaces
			// the generic unknown-error text for ids outside the enum.
			final String detailedMessage = ResultJson.getDetailedMessageFromFile();
			return detailedMessage.isEmpty() ? ERROR_UNKNOWN.getMessage() : detailedMessage;
		}

		// get() cannot throw NoSuchElementException here because codeExist has just confirmed that
		// a constant with this id exists.
		return Arrays.stream(values()).filter(code -> code.errorCodeId == codeId).findFirst().get().getMessage();
	}

	/**
	 * Linear anyMatch over every constant, used as the guard before the lookup; with about eighty
	 * constants each call scans at most that many entries.
	 */
	private static boolean codeExist(int codeId)
	{
		return Arrays.stream(values()).anyMatch(code -> code.errorCodeId == codeId);
	}
}
