/*
 * Turns a server's JSON update response into component details: download URLs, versions,
 * checksums, self-update flags and local file names. The constructor parses the response into up
 * to two ResponseJsonProperties objects. One comes from the nested "11" object and one from the
 * whole response when it has a top-level "version". When the call comes from the SUM API and "11"
 * is absent, a mocked v11 set is built instead. Almost every getter and setter goes through
 * getResponseProperties, which prefers v11 and falls back to v10, so they all act on the same
 * selected object.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Mapper {
    private String server;
    private String response;
    private boolean useSSL;

    /**
     * Either field stays null when its part of the response is absent; getAllAvailableProperties
     * and getResponseProperties are the null-aware ways to reach them.
     */
    private ResponseJsonProperties v11ResponseProperties;
    private ResponseJsonProperties v10ResponseProperties;
    /**
     * Set to true only by createDefaultProperties, so callers can tell generated component data
     * from data the server sent.
     */
    private boolean isMockedV11Components;

    public Mapper(String server, String response) throws JSONException {
        this.server = server;
        this.response = response;
        // Parsing happens during construction, so a malformed response fails here with
        // JSONException. The server field is assigned first because each ResponseJsonProperties is
        // built with it.
        fillResponseProperties(response);
    }

    // Getters
    public ResponseJsonProperties getMapperV11() {
        return v11ResponseProperties;
    }

    public ResponseJsonProperties getMapperV10() {
        return v10ResponseProperties;
    }

    public String getResponse() {
        return response;
    }

    public String getJavaURL() {
        // Takes the raw "url" entry of the selected component map and passes it through that
        // properties object's getAbstractUrl; the other URL getters follow the same pattern for
        // their own component.
        return getResponseProperties().getAbstractUrl(getResponseProperties().getJavaMap().get("url"));
    }

    public String getOsgiURL() {
        return getResponseProperties().getAbstractUrl(getResponseProperties().getOsgiMap().get("url"));
    }

    public String getSumURL() {
        return getResponseProperties().getAbstractUrl(getResponseProperties().getSumMap().get("url"));
    }

    public String getLauncherURL() {
        return getResponseProperties().getAbstractUrl(getResponseProperties().getLauncherMap().get("url"));
    }

    public String getLauncherVersion() {
        String url = getResponseProperties().getLauncherMap().get("url");
        // Returns everything after the first '='. For
        // "/sumv2/api/core/download/sumQA?update=launcher_11.0.0.0000-0000" it yields
        // "launcher_11.0.0.0000-0000". With no '=', indexOf gives -1, so the whole URL comes back.
        return url.substring(url.indexOf('=') + 1);
    }

    public String getFeatureVersion() {
        return getResponseProperties().getFeatureVersion();
    }

    public String getSumVersion() {
        String url = getResponseProperties().getSumMap().get("url");
        return url.substring(url.indexOf('=') + 1);
    }

    public String getOsgiVersion() {
        String url = getResponseProperties().getOsgiMap().get("url");
        return url.substring(url.indexOf('=') + 1);
    }

    public String getJavaVersion() {
        String url = getResponseProperties().getJavaMap().get("url");
        return url.substring(url.indexOf('=') + 1);
    }

    public String getJavaChecksum() {
        return getResponseProperties().getJavaMap().get("checksum");
    }

    public String getOsgiChecksum() {
        return getResponseProperties().getOsgiMap().get("checksum");
    }

    public String getSumChecksum() {
        return getResponseProperties().getSumMap().get("checksum");
    }

    public String getLauncherChecksum() {
        return getResponseProperties().getLauncherMap().get("checksum");
    }

    public String getJavaFileName(Map<String, String> fileChecksums) {
        // Keeps the name from the response when "<name>.zip" already exists in the temp directory
        // under SUM home. Otherwise it looks up the "java" component's checksum in fileChecksums
        // and uses the matching file name if there is one. The OSGi, launcher and core variants
        // repeat this with "equinox", "launcher" and "core".
        String javaFileName = getResponseProperties().getJavaFileName();
        boolean isExists = isComponentsFileExists(javaFileName);
        if(!isExists) {
            String javaFileChecksum = Utils.getPropertiesByComponentName(getResponseProperties(), "java").get("checksum");
            Optional<String> optionalJavaName = Utils.getOptionalFileNameByChecksum(fileChecksums, javaFileChecksum);
            if (optionalJavaName.isPresent()) {
                javaFileName = optionalJavaName.get();
            }
        }
        return javaFileName;
    }

    public String getOSGIFileName(Map<String, String> fileChecksums)
    {
        String osgiFileName = getResponseProperties().getOsgiFileName();
        boolean isExists = isComponentsFileExists(osgiFileName);
        if(!isExists) {
            String osgiFileChecksum = Utils.getPropertiesByComponentName(getResponseProperties(), "equinox").get("checksum");
            Optional<String> optionalOsgiName = Utils.getOptionalFileNameByChecksum(fileChecksums, osgiFileChecksum);
            if (optionalOsgiName.isPresent()) {
                osgiFileName = optionalOsgiName.get();
            }
        }
        return osgiFileName;
    }

    public String getLauncherFileName(Map<String, String> fileChecksums)
    {
        String launcherFileName = getResponseProperties().getLauncherFileName();
        boolean isExists = isComponentsFileExists(launcherFileName);
        if(!isExists) {
            String launcherFileNameChecksum = Utils.getPropertiesByComponentName(getResponseProperties(), "launcher").get("checksum");
            Optional<String> optionalLauncherFileName = Utils.getOptionalFileNameByChecksum(fileChecksums, launcherFileNameChecksum);
            if (optionalLauncherFileName.isPresent()) {
                launcherFileName = optionalLauncherFileName.get();
            }
        }
        return launcherFileName;
    }

    public String getCoreFileName(Map<String, String> fileChecksums)
    {
        String coreFileName = getResponseProperties().getCoreFileName();
        boolean isExists = isComponentsFileExists(coreFileName);
        if(!isExists) {
            String coreFileNameChecksum = Utils.getPropertiesByComponentName(getResponseProperties(), "core").get("checksum");
            Optional<String> optionalLauncherFileName = Utils.getOptionalFileNameByChecksum(fileChecksums, coreFileNameChecksum);
            if (optionalLauncherFileName.isPresent()) {
                coreFileName = optionalLauncherFileName.get();
            }
        }
        return coreFileName;
    }

    public boolean javaSelfUpdate() {
        // A missing or non-"true" value parses as false, ignoring case, so an absent flag means no
        // self-update.
        return Boolean.parseBoolean(getResponseProperties().getJavaMap().get("forSelfUpdate"));
    }

    public String getPlatform() {
        return getResponseProperties().getPlatform();
    }

    public boolean sumSelfUpdate() {
        return Boolean.parseBoolean(getResponseProperties().getSumMap().get("forSelfUpdate"));
    }

    public boolean osgiSelfUpdate() {
        return Boolean.parseBoolean(getResponseProperties().getOsgiMap().get("forSelfUpdate"));
    }

    public boolean launcherSelfUpdate() {
        return Boolean.parseBoolean(getResponseProperties().getLauncherMap().get("forSelfUpdate"));
    }

    // Setters
    public void setJavaSelfUpdate(boolean update) {
        // Writes into the map of the selected properties object. When v11 data exists, this
        // changes only v11, and later reads through getResponseProperties see the new value.
        getResponseProperties().getJavaMap().put("forSelfUpdate", Boolean.toString(update));
    }

    public void setOsgiSelfUpdate(boolean update) {
        getResponseProperties().getOsgiMap().put("forSelfUpdate", Boolean.toString(update));
    }

    public void setSumSelfUpdate(boolean update) {
        getResponseProperties().getSumMap().put("forSelfUpdate", Boolean.toString(update));
    }

    public void setLauncherSelfUpdate(boolean update) {
        getResponseProperties().getLauncherMap().put("forSelfUpdate", Boolean.toString(update));
    }

    public Set<ResponseJsonProperties> getAllAvailableProperties() {
        // Holds zero, one or two entries depending on which response parts were read; iteration
        // order is not defined.
        Set<ResponseJsonProperties> allAvailableProperties = new HashSet<>();
        if(v10ResponseProperties != null) {
            allAvailableProperties.add(v10ResponseProperties);
        }
        if (v11ResponseProperties != null){
            allAvailableProperties.add(v11ResponseProperties);
        }
        return allAvailableProperties;
    }

    private void fillResponseProperties(String response) throws JSONException {
        SUMLogger.logDebug("[Mapper] -> fillResponseProperties");
        SUMLogger.logDebug("[Mapper] Reposnse string is: " + System.lineSeparator() + response);
        JSONObject responseJson = new JSONObject(response);
        // isNull is true both when the key is missing and when it holds JSON null, so either case
        // skips v11.
        if (!responseJson.isNull("11")) {
            SUMLogger.logDebug("[Mapper] start reading v11 properties");
            JSONObject v11Properties = responseJson.getJSONObject("11");
            v11ResponseProperties = new ResponseJsonProperties(v11Properties.toString(), server);
            SUMLogger.logDebug("[Mapper] reading v11 properties is finished");
        }

        if (responseJson.has("version")) {
            SUMLogger.logDebug("[Mapper] start reading v10 properties");
            // The v10 properties are read from the entire response string, not from a sub-object.
            v10ResponseProperties = new ResponseJsonProperties(response, server);
            SUMLogger.logDebug("[Mapper] reading v10 properties is finished");
        }

        if (responseJson.isNull("11") && StepContext.isCallFromSUMAPI()) {
            // The mocked v11 set takes its platform from the v10 properties read just above.
            createDefaultProperties(v10ResponseProperties.getPlatform());
        }

        SUMLogger.logDebug("[Mapper] <- fillResponseProperties");
    }

    /**
     * Creates mocked v11 component properties (core, java, equinox, launcher) for the given platform.
     *
     * @throws JSONException if an error occurs while creating the properties
     */
    private void createDefaultProperties(String platform) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        JSONObject coreObject = new JSONObject();
        // Each component gets a fresh random 64-character checksum. It will not match any real
        // file, so file-name lookups by checksum find nothing for mocked components.
        coreObject.put("checksum", Mapper.generateChecksum(64));
        coreObject.put("update", "true");
        coreObject.put("url", "/sumv2/api/core/download/sumQA?update=core_11.0.0.0000-0000");

        JSONObject javaObject = new JSONObject();
        javaObject.put("checksum", Mapper.generateChecksum(64));
        javaObject.put("update", "true");
        javaObject.put("url", "/sumv2/api/core/download/sumQA?update=java-W64_10.1.0.0000-0000");

        JSONObject equinoxObject = new JSONObject();
        equinoxObject.put("checksum", Mapper.generateChecksum(64));
        equinoxObject.put("update", "true");
        equinoxObject.put("url", "/sumv2/api/core/download/sumQA?update=equinox-W64_10.0.0.0000-0000");

        JSONObject launcherObject = new JSONObject();
        launcherObject.put("checksum", Mapper.generateChecksum(64));
        launcherObject.put("update", "true");
        launcherObject.put("url", "/sumv2/api/core/download/sumQA?update=launcher_11.0.0.0000-0000");

        jsonObject.put("core", coreObject);
        jsonObject.put("java", javaObject);
        jsonObject.put("equinox", equinoxObject);
        jsonObject.put("launcher", launcherObject);
        jsonObject.put("platform", platform);
        // This fixed version string is the one also sent by the network diagnostic's download
        // request.
        jsonObject.put("version", "11.0.0.0000-0000");
        // Assigning v11 here makes getResponseProperties return the mocked data from now on.
        v11ResponseProperties = new ResponseJsonProperties(jsonObject.toString(), server);

        isMockedV11Components = true;
    }

    /**
     * generate random alphanumerical checksum in a lower case
     *
     * @param length of checksum
     * @return random alphanumerical checksum
     */
    public static String generateChecksum(int length) {
        Random random = new Random();
        // The pool has 35 characters: 26 lowercase letters and the digits 1 to 9, without 0. Each
        // position is drawn independently, so length 64 gives a 64-character string, and length 0
        // gives an empty one.
        char[] possibleChars = "abcdefghijklmnopqrstuvwxyz123456789".toCharArray();
        char[] checksum = new char[length];
        for(int i = 0; i < length; i++) {
            checksum[i] = possibleChars[random.nextInt(possibleChars.length)];
        }
        return new String(checksum);
    }

    private boolean isComponentsFileExists(String fileName) {
        // The directory path is built by string concatenation of SUM home and Constants.TMP_DIR,
        // then "<fileName>.zip" is looked up inside it.
        return new File(StepContext.getSumHome() + Constants.TMP_DIR, fileName + ".zip").exists();
    }

    public boolean isMockedV11Components() {
        return isMockedV11Components;
    }

    public Optional<String> getMsgComponentName(String checksum) {
        // Maps each component checksum to its file name across all available properties. The SUM
        // checksum maps to the core file name. If v10 and v11 share a checksum, the entry from
        // whichever set is iterated last wins.
        Map<String, String> names = new HashMap<>();
        for(ResponseJsonProperties properties: getAllAvailableProperties()) {
            names.put(properties.getLauncherChecksum(), properties.getLauncherFileName());
            names.put(properties.getJavaChecksum(), properties.getJavaFileName());
            names.put(properties.getSumChecksum(), properties.getCoreFileName());
            names.put(properties.getOsgiChecksum(), properties.getOsgiFileName());
        }
        if(names.containsKey(checksum)) {
            return Optional.of(names.get(checksum));
        }
        return Optional.empty();
    }

    public ResponseJsonProperties getResponseProperties() {
        // Returns null only when neither a v11 nor a v10 part was read; callers that dereference
        // the result then fail.
        return v11ResponseProperties != null ? v11ResponseProperties : v10ResponseProperties;
    }

}
