package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods for fetching and updating of the result.json file
 */
public class ResultJson implements Constants {

    private ResultJson() {
        //Hidden constructor
    }

    /**
     * Deletes result.json file if present.
     *
     * @param sumHome SUM path
     * @return operation status
     */
    public static IStatus clearResultFile(Path sumHome) {
        Path resultJson = sumHome.resolve(RESULT_JSON_FILE);
        try {
            Files.deleteIfExists(resultJson);
        } catch (IOException e) {
            return new Status(ResultJson.class, Code.ERROR_DELETING_TMP_FILE, "Failed to delete " + RESULT_JSON_FILE, e);
        }
        return Utils.OK_STATUS;
    }

    /**
     * Rename the corrupted file by adding time stamp suffix
     *
     * @param sumHome Path to the SUM home
     * @param result File to check
     */
    private static void renameResultFile(String sumHome, File result) {
        long stamp = System.currentTimeMillis();
        // The bad file is moved into BIN_DIR with a millisecond suffix, e.g.
        // result_1700000000000.json, so the next write starts fresh.
        File renamed = new File(sumHome + BIN_DIR + File.separator + "result_" + Long.toString(stamp) + ".json");
        boolean success = result.renameTo(renamed);
        if (success) {
            SUMLogger.logDebug("The " + result + " file was saved as " + renamed
                    + " due to problems with the file (e.g. cannot be read, syntax error etc.)");
        } else {
            SUMLogger.logDebug("The " + result + " file was not renamed successfully. Something went wrong.");
        }
    }

    /**
     * Get the content of the result json
     *
     * @param sumHome Path to the SUM home
     * @param result File to fetch the content of
     * @return file content
     */
    private static String getResultContent(String sumHome, File result) {
        Path responseFilePath = Paths.get(result.toString());
        String resultContent = null;
        try {
            resultContent = FileUtilsLauncher.readSmallFile(responseFilePath, StandardCharsets.UTF_8);
        } catch (IOException e) {
            SUMLogger.logError("Cannot load content from " + responseFilePath, e, ResultJson.class.getSimpleName(), Level.SEVERE);
            // After a read failure the file is renamed away and null is returned. Callers treat
            // null as "no content".
            renameResultFile(sumHome, result);
        }
        return resultContent;
    }

    /**
     * Create {@link JSONObject} from the given content
     *
     * @param sumHome Path to the SUM home
     * @param result File to transform the content from
     * @param resultContent content to transform into {@link JSONObject}
     * @return a {@link JSONObject} created from string
     */
    private static JSONObject getJSONObject(String sumHome, File result, String resultContent) {
        JSONObject resultObject = null;
        try {
            resultObject = new JSONObject(resultContent);
        } catch (JSONException e) {
            SUMLogger.logError("Cannot create JSONObject from the following json file: " + result, e, ResultJson.class.getSimpleName(), Level.SEVERE);
            // A parse failure also renames the file and returns null.
            renameResultFile(sumHome, result);
        }
        return resultObject;
    }

    /**
     * Updates the result.json file which is used for communication with SUM
     */
    public static void updateResultFile(String sumHome, IStatus status) {
        if (status == null) {
            SUMLogger.logError("The status provided is null. Such status is not sufficient as its information should be stored into the result.json file.", ResultJson.class.getSimpleName());
            return;
        }
        // The file path is built by plain string concatenation with sumHome.
        File result = new File(sumHome + RESULT_JSON_FILE);
        Optional<?> existingContent = Optional.ofNullable(null);
        if (result.exists()) {
            existingContent = Optional.ofNullable(getResultContent(sumHome, result));
            if (existingContent.isPresent()) {
                existingContent = Optional.ofNullable(getJSONObject(sumHome, result, (String) existingContent.get()));
            }
        }
        // use existing content if possible
        JSONObject resultJson = existingContent.isPresent() ? (JSONObject) existingContent.get() : new JSONObject();
        Map<String, String> resultMap = extractResultData(status);
        try {
            resultJson.put("Launcher", resultMap);
        } catch (JSONException e) {
            SUMLogger.logError("Cannot put the following string into " + result + ": " + resultMap, e, ResultJson.class.getSimpleName(), Level.SEVERE);
            // If the map cannot be added, the file on disk stays untouched.
            return;
        }
        try (PrintWriter writer = new PrintWriter(result, "UTF-8")) {
            writer.println(resultJson.toString());
        } catch (FileNotFoundException e) {
            SUMLogger.logError("Cannot find " + result + " on the file system", e, ResultJson.class.getSimpleName(), Level.SEVERE);
        } catch (UnsupportedEncodingException e) {
            SUMLogger.logError("The used encoding is not supported", e, ResultJson.class.getSimpleName(), Level.SEVERE);
        }
    }

    /**
     * Constructs message from status code and execution exception
     *
     * @param status operation status
     * @return message with code and exception fields
     */
    private static String costructDetailedMessage(IStatus status) {
        StringBuilder detailedMessage = new StringBuilder();
        detailedMessage.append(status.getCode().getMessage()).append(": ");
        if (status.getException() != null) {
            detailedMessage.append(status.getException().toString()).append(". ");
        } else {
            detailedMessage.append(status.getMessage()).append(". ");
        }
        if (Downloader.getErrStreamMessage() != null) {
            detailedMessage.append(Downloader.getErrStreamMessage());
        }
        // Stored encoded. getDetailedMessageFromFile decodes what it reads back.
        return StringUtility.getEncodedString(detailedMessage.toString());
    }

    /**
     * Get string detailed message from file result.json
     *
     * @return detailed message {@link String} object
     */
    public static String getDetailedMessageFromFile() {
        String sumHome = StepContext.getSumHome();
        File result = new File(sumHome + RESULT_JSON_FILE);
        String resultCotent = getResultContent(sumHome, result);
        if (resultCotent == null) {
            return "";
        }
        JSONObject resultObject = getJSONObject(sumHome, result, resultCotent);
        if (resultObject == null) {
            return "";
        }
        // The reader takes the "Client" section, not the "Launcher" section this class writes.
        JSONObject clientSection = resultObject.optJSONObject("Client");
        if(clientSection == null) {
            return "";
        }
        String detailedMessageEncoded = clientSection.optString("detailedMessage");
        return StringUtility.getDecodedString(detailedMessageEncoded);
    }

    /**
     * Extract required data from the operation result status
     *
     * @param status input operation status
     * @return extracted operation result
     */
    private static Map<String, String> extractResultData(IStatus status) {
        LocalDateTime dateTime = LocalDateTime.now();
        // Produces local time, e.g. 05.03.2024 14:07:09.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
        String exitCode = Integer.toString(status.getCode().getCodeID());
        String detailedMessage = costructDetailedMessage(status);
        String exception = (status.getException() != null) ? StringUtility.getEncodedStackTrace(status.getException()) : "";
        Map<String, String> resultMap = new HashMap<>();
        // Every write resets isRead to false so the reader sees a new result.
        resultMap.put("isRead", Boolean.toString(false));
        resultMap.put("exitCode", exitCode);
        resultMap.put("detailedMessage", detailedMessage);
        resultMap.put("exception", exception);
        resultMap.put("date", formatter.format(dateTime));
        return resultMap;
    }

}
