/*
 * Parses a JSON response that describes four components, keyed java, equinox, core and launcher,
 * into one map per component holding url, forSelfUpdate and checksum, plus optional version and
 * platform strings. The constructor fills the maps first and derives the file names from their url
 * entries afterwards, so setFileNames depends on that order. Download URLs are built by prefixing
 * the stored url with the server string. Component versions are cut from the url after its first
 * '='. An empty response leaves every map and value null.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseJsonProperties {

  private String response;
  private String server;
  private boolean useSSL;

  private Map<String, String> javaMap;
  private Map<String, String> osgiMap;
  private Map<String, String> sumMap;
  private Map<String, String> launcherMap;
  private String featureVersion;
  private String platform;

  private String javaFileName;
  private String osgiFileName;
  private String launcherFileName;
  private String coreFileName;

  /**
   * Each defineURL call parses the whole response again. A missing element object, or a missing
   * url, update or checksum string, throws JSONException out of the constructor.
   */
  public ResponseJsonProperties(String response, String server) throws JSONException {
    this.response = response;
    this.server = server;
    this.javaMap = defineURL("java");
    this.osgiMap = defineURL("equinox");
    this.sumMap = defineURL("core");
    this.launcherMap = defineURL("launcher");
    this.featureVersion = defineValue("version");
    this.platform = defineValue("platform");
    setFileNames();
  }

  /**
   * The URL, version and checksum accessors need a response that was not empty, because the maps
   * are null otherwise.
   */
  public String getJavaURL() {
    return getAbstractUrl(javaMap.get("url"));
  }

  public String getOsgiURL() {
    return getAbstractUrl(osgiMap.get("url"));
  }

  public String getSumURL() {
    return getAbstractUrl(sumMap.get("url"));
  }

  public String getLauncherURL() {
    return getAbstractUrl(launcherMap.get("url"));
  }

  public String getLauncherVersion() {
    // Everything after the first '=' is the version: a url ending in ?v=2.1 yields 2.1. With no
    // '=', indexOf returns -1 and the whole url is returned.
    String url = launcherMap.get("url");
    return url.substring(url.indexOf('=') + 1);
  }

  public String getFeatureVersion() {
    return featureVersion;
  }

  public String getSumVersion() {
    String url = sumMap.get("url");
    return url.substring(url.indexOf('=') + 1);
  }

  public String getOsgiVersion() {
    String url = osgiMap.get("url");
    return url.substring(url.indexOf('=') + 1);
  }

  public String getJavaVersion() {
    String url = javaMap.get("url");
    return url.substring(url.indexOf('=') + 1);
  }

  public String getJavaChecksum() {
    return javaMap.get("checksum");
  }

  public String getOsgiChecksum() {
    return osgiMap.get("checksum");
  }

  public String getSumChecksum() {
    return sumMap.get("checksum");
  }

  public String getLauncherChecksum() {
    return launcherMap.get("checksum");
  }

  /**
   * Boolean.parseBoolean returns true only for the text true in any case; any other stored update
   * value, or a missing key, reads as false.
   */
  public boolean javaSelfUpdate() {
    return Boolean.parseBoolean(javaMap.get("forSelfUpdate"));
  }

  public void setJavaSelfUpdate(boolean update) {
    // Writes the flag back as the string true or false into the same map that getJavaMap hands
    // out, so holders of that map see the change.
    javaMap.put("forSelfUpdate", Boolean.toString(update));
  }

  public boolean osgiSelfUpdate() {
    return Boolean.parseBoolean(osgiMap.get("forSelfUpdate"));
  }

  public void setOsgiSelfUpdate(boolean update) {
    osgiMap.put("forSelfUpdate", Boolean.toString(update));
  }

  public boolean sumSelfUpdate() {
    return Boolean.parseBoolean(sumMap.get("forSelfUpdate"));
  }

  public void setSumSelfUpdate(boolean update) {
    sumMap.put("forSelfUpdate", Boolean.toString(update));
  }

  public boolean launcherSelfUpdate() {
    return Boolean.parseBoolean(launcherMap.get("forSelfUpdate"));
  }

  public void setLauncherSelfUpdate(boolean update) {
    launcherMap.put("forSelfUpdate", Boolean.toString(update));
  }

  /**
   * Returns the live map, not a copy, so edits made through it change this object's url, checksum
   * and flag values.
   */
  public Map<String, String> getJavaMap() {
    return javaMap;
  }

  public void setJavaMap(Map<String, String> javaMap) {
    this.javaMap = javaMap;
  }

  public Map<String, String> getOsgiMap() {
    return osgiMap;
  }

  public void setOsgiMap(Map<String, String> osgiMap) {
    this.osgiMap = osgiMap;
  }

  public Map<String, String> getSumMap() {
    return sumMap;
  }

  public void setSumMap(Map<String, String> sumMap) {
    this.sumMap = sumMap;
  }

  public Map<String, String> getLauncherMap() {
    return launcherMap;
  }

  public void setLauncherMap(Map<String, String> launcherMap) {
    this.launcherMap = launcherMap;
  }

  public String getPlatform() {
    return platform;
  }

  public String getJavaFileName() {
    return javaFileName;
  }

  public void setJavaFileName(String javaFileName) {
    this.javaFileName = javaFileName;
  }

  public String getOsgiFileName() {
    return osgiFileName;
  }

  public void setOsgiFileName(String osgiFileName) {
    this.osgiFileName = osgiFileName;
  }

  public String getLauncherFileName() {
    return launcherFileName;
  }

  public void setLauncherFileName(String launcherFileName) {
    this.launcherFileName = launcherFileName;
  }

  public String getCoreFileName() {
    return coreFileName;
  }

  public void setCoreFileName(String coreFileName) {
    this.coreFileName = coreFileName;
  }

  /**
   * Plain concatenation with no separator added, so either the server string or the url must carry
   * the slash: base plus /java?v=1 gives base/java?v=1.
   */
  String getAbstractUrl(String suffix) {
    return this.server + suffix;
  }

  private void setFileNames() {
    // With an empty response all four file names stay null, matching the null maps that defineURL
    // returns.
    if ("".equals(this.response)) {
      return;
    }
    setJavaFileName(Utils.extractNameFromUrl(javaMap.get("url")));
    setOsgiFileName(Utils.extractNameFromUrl(osgiMap.get("url")));
    setLauncherFileName(Utils.extractNameFromUrl(launcherMap.get("url")));
    setCoreFileName(Utils.extractNameFromUrl(sumMap.get("url")));
  }

  private Map<String, String> defineURL(String element) throws JSONException {
    if ("".equals(this.response)) {
      return null;
    }
    SUMLogger.logDebug("[ResponseJsonProperties] start filling in properties map for " + element);

    JSONObject responseJson = new JSONObject(response);
    // getJSONObject throws when the element is absent or is not an object, whereas defineValue
    // tolerates an absent key.
    JSONObject elementJson = responseJson.getJSONObject(element);

    Map<String, String> elementMap = new HashMap<String, String>();
    elementMap.put("url", elementJson.getString("url"));
    // The JSON field update is stored under the key forSelfUpdate, which the self-update getters
    // and setters read and write.
    elementMap.put("forSelfUpdate", elementJson.getString("update"));
    String checksum = elementJson.getString("checksum");
    if (checksum != null) {
      checksum = checksum.toLowerCase(Locale.ENGLISH);
    }
    elementMap.put("checksum", checksum);
    elementMap.entrySet().stream().forEach(kvp -> SUMLogger
        .logDebug("[ResponseJsonProperties] key: " + kvp.getKey() + " value: " + kvp.getValue()));

    SUMLogger.logDebug("[ResponseJsonProperties] filling in properties map for " + element + " is finished");
    return elementMap;
  }

  private String defineValue(String element) throws JSONException {
    if ("".equals(this.response)) {
      return null;
    }
    JSONObject responseJson = new JSONObject(response);
    // version and platform are optional: an absent key yields null instead of an exception.
    if (!responseJson.has(element)) {
      return null;
    }
    String elementValue = responseJson.getString(element);
    SUMLogger.logDebug("[ResponseJsonProperties] Set -> key: " + element + " value: " + elementValue);
    return elementValue;
  }
}
