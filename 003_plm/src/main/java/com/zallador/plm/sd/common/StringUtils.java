/*
 * Rewrites repository and CGI URLs between their server, sandbox, CGI and data forms, turns
 * gte/gt/lte/lt version expressions into bracketed version ranges, converts versions between SAG
 * and OSGi forms, and splits, joins, pads and trims strings for the rest of the program. The URL
 * helpers all build on extractServerName and extractSandboxName, which match patterns from
 * Patterns and throw RuntimeException when nothing matches. processVersionRegExp chains several
 * replacements and then runs its result through fixVersionEnding and fixLongVersion, in that
 * order. No call stores anything in a field; the fields are only constants and a logger.
 */
package com.zallador.plm.sd.common;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.xml.sax.Attributes;

public final class StringUtils {

    /**
     * Group 1 captures the text between "e2ei/11/" and the next slash, which must contain at least
     * one '_' or '-', so ".../e2ei/11/IS_10.3/..." yields "IS_10.3".
     */
    public static final String  BUILD_NAME_VER          = "e2ei/11/([\\w-_]*[_-]+[\\d\\.-]*)/";
    public static final Pattern BUILD_NAME_VER_PATTERN = Pattern
                                                                  .compile(BUILD_NAME_VER);
    private static final String DOT_JAR                 = ".jar";

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private StringUtils() {}

    private static Logger LOGGER = LoggerFactory
                                                .getLogger(StringUtils.class);

    /**
     * Result has the form server/sandbox/e2ei/11/; either extraction throws RuntimeException if
     * its patterns do not match the input.
     */
    public static String toSandboxUrl(String url) {
        return new StringBuilder().append(extractServerName(url)).append('/')
                .append(extractSandboxName(url)).append('/')
                .append("e2ei/11/").toString();
    }

    /**
     * A URL already containing ".cgi" is returned unchanged; otherwise it is rebuilt as
     * server/cgi-bin/sandbox.cgi.
     */
    public static String toCgiUrl(String url) {
        return url.contains(".cgi") ? url : (extractServerName(url)
                + "/cgi-bin/" + extractSandboxName(url) + ".cgi");
    }

    /**
     * Undoes toCgiUrl: a ".cgi" URL becomes server/sandbox, and a URL without ".cgi" is returned
     * as is.
     */
    public static String toDataUrl(String url) {
        if (url.contains(".cgi")) {
            final Matcher m = Patterns.SANDBOX_CGI_MATCH_PATTERN.matcher(url);
            if (m.find()) {
                final String sandbox = m.group();
                return extractServerName(url) + '/' + sandbox;
            }
            throw new RuntimeException("failed to parse cgiUrl: " + url);
        }
        return url;
    }

    /**
     * Works for both CGI and data URLs because toDataUrl normalizes first.
     */
    public static String toRepoUrl(String url) {
        return toDataUrl(url) + "/repository";
    }

    public static String extractServerName(String url) {
        final Matcher m = Patterns.SERVER_MATCH_PATTERN.matcher(url);
        if (m.find()) {
            final String server = m.group();
            LOGGER.trace("Extract server = {}", server);
            return server;
        }
        throw new RuntimeException("failed to parse cgiUrl: " + url);
    }

    /**
     * Each pattern in SANDBOX_REPO_MATCHES_PATTERNS is tried in list order, and the first one that
     * matches anywhere in the URL decides the result, so the order of that list matters.
     */
    public static String extractSandboxName(String url) {
        String sandbox = null;
        for (Pattern p : Patterns.SANDBOX_REPO_MATCHES_PATTERNS) {
            final Matcher m = p.matcher(url);
            if (m.find()) {
                sandbox = m.group();
                LOGGER.trace("Extract sandbox name = {}", sandbox);
                break;
            }
        }
        if (sandbox == null) {
            throw new RuntimeException("failed to parse cgiUrl: " + url);
        }
        return sandbox;
    }

    /**
     * URI.getHost returns null when the authority cannot be parsed as a server-based host, so the
     * host is then pulled out of the URI text with URI_HOSTNAME_PATTERN.
     */
    public static String getHostOfLocation(URI location) {
        String host = location.getHost();
        if (host == null) {
            try {
                Matcher matcher = Patterns.URI_HOSTNAME_PATTERN
                        .matcher(location.toString());
                if (matcher.find()) {
                    host = matcher.group(1);
                    return host;
        	    }
                // Host-less URIs that the fallback pattern also cannot read give an empty string,
                // not null.
                return "";
            } catch (Exception th) {
                Utils.logException("Throwable when checking url: "
                        + location.toString(), th);
                // host is still null here, so a failure inside the fallback yields null after
                // logging.
                return host;
            }
        }
        return host;
    }

    /*
     * return mapping of attribute name to attribute value
     */
    public static String attrToString(Attributes attributes) {
        StringBuilder sb = new StringBuilder();
        final int iLength = attributes.getLength();
        // Each pair is written as "name = value " with a trailing space, so the result ends in a
        // space; no attributes give "".
        for (int i = 0; i < iLength; i++) {
            sb.append(attributes.getQName(i)).append(" = ")
                    .append(attributes.getValue(i)).append(' ');
        }
        return sb.toString();
    }

    /*
     * convert array of objects to string, where each element from array is
     * appended to result string and closed by the line separator
     */
    public static String dumpObjectArrayToString(Object[] arr) {
        String strLineSeparator = Utils.getLineSeparator();
        StringBuilder sb = new StringBuilder();
        for (Object str : arr) {
            // Null elements are appended as "null", and the last element is also followed by the
            // separator.
            sb.append(str).append(strLineSeparator);
        }
        return sb.toString();
    }

    /*
     * construct line: <lst.0>,[<lst.1>,...,<lst.N>] from list
     */
    public static String convertListToCSV(Collection<String> lst) {
        // An empty collection gives "" and null elements appear as "null".
        return String.join(",", lst);
    }

    public static String trimWhiteSpaces(String strOsBms) {
        // Removes every whitespace character, not only leading and trailing ones: " a b " becomes
        // "ab".
        return strOsBms != null ? strOsBms.replaceAll("\\s", "") : null;
    }

    /*
     * Convert value string splitting on ',' and return the following - parse
     * value - keep duplicates
     */
    public static String[] extractValue(String value) {
        return extractValue(value, false);
    }

    /**
     * Elements are not trimmed, so "a, b" gives "a" and " b"; with unique set, duplicates are
     * dropped and the order of the result is no longer defined.
     */
    public static String[] extractValue(String value, boolean unique) {
        if (value == null) {
            return new String[0];
        }
        // split already drops trailing empty strings, and the loop below drops interior ones, so
        // "a,,b," gives [a, b].
        String[] arrSplit = value.split(",");
        Collection<String> result = new ArrayList<>();
        for (String string : arrSplit) {
            if (!string.isEmpty()) {
                result.add(string);
            }
        }
        if (unique) {
            result = new HashSet<>(result);
        }
        return result.toArray(new String[0]);
    }

    /*
    ** convert a version expression using gte/gt/lte/lt into a version range,
    ** e.g. gte6.1.0&&lte6.1.5 into [6.1.0,6.1.5]
    */

    public static String processVersionRegExp(String strVersionRegExp) {
        // gte must be replaced before gt, since "gt" also occurs inside "gte"; lte is handled
        // before lt for the same reason.
        String strRange = strVersionRegExp.replaceFirst("gte", "[");
        strRange = strRange.replaceFirst("gt", "(");

        Pattern p = Pattern.compile("lte([\\d\\.]*)");
        Matcher m = p.matcher(strRange);
        String strFound = m.find() ? m.group(1) : "";
        // The replacement text holds only digits, dots and an escaped bracket, so no group
        // reference is read from it; when no lte exists, replaceFirst finds no match and leaves
        // the string unchanged.
        strRange = m.replaceFirst(strFound + "\\]");

        p = Pattern.compile("lt([\\d\\.]*)");
        m = p.matcher(strRange);
        strFound = m.find() ? m.group(1) : "";
        strRange = m.replaceFirst(strFound + "\\)");

        // Worked example: "gte6.1.0&&lte6.1.5" is "[6.1.0&&6.1.5]" at this point and
        // "[6.1.0,6.1.5]" after this line.
        strRange = strRange.replaceAll("&&", ",");

        strRange = fixVersionEnding(strRange);

        // An empty expression makes charAt throw StringIndexOutOfBoundsException here or in
        // fixVersionEnding.
        char chFirstChar = strRange.charAt(0);
        // An upper bound with no lower bound gets a lower bound of 0.0.0: "lt7.0" has become
        // "7.0)" and ends as "(0.0.0,7.0)".
        if ('0' <= chFirstChar && chFirstChar <= '9' && (strRange.endsWith(")") || strRange.endsWith("]"))) {
            StringBuilder sbRange = new StringBuilder();
            sbRange.append("(0.0.0,").append(strRange);
            strRange = sbRange.toString();
        }

        // Runs last, because its pattern needs the opening bracket and the comma added by the
        // steps above.
        strRange = fixLongVersion(strRange);

        return strRange;
    }

    public static String fixVersionEnding(String strRange) {

        // add missing upper boundary: major version + 2, or open-ended
        // when no major version is found
        char chLastChar = strRange.charAt(strRange.length() - 1);
        // Only a range that opens with a bracket but has no closing one qualifies: "[10.1" (from
        // "gte10.1") gets major 10 and becomes "[10.1,12)".
        if ('0' <= chLastChar && chLastChar <= '9' && (strRange.charAt(0) == '(' || strRange.charAt(0) == '[')) {
            // Group 1 is the run of digits before the first dot, so for "[10.1" it captures "10".
            String strRangeFromRegExp = "(\\d+)\\.[\\d\\.\\-,]+";
            Pattern patt = Pattern.compile(strRangeFromRegExp);
            Matcher matcher = patt.matcher(strRange);
            if (matcher.find()) {
                String strMajor = matcher.group(1);
                strRange = fixUpRangeInVersionRange(strRange, strMajor);
            }
            // no major version found
            else {
                // Reached when no digits-dot run exists, e.g. "[7", which becomes "[7,)".
                StringBuilder sbRange = new StringBuilder(strRange);
                sbRange.append(",)");
                strRange = sbRange.toString();
            }
        }

        return strRange;
    }

    public static String fixLongVersion(String strRange) {
        // detect five-part boundary like [4.1.4.1.2,... which is not OSGi-ish
        // and join its last part with '-'
        String fixLongVerRegExp = "([\\[\\(]\\d\\.\\d\\.\\d.\\d)\\.(\\d)(,.*)";
        Pattern patt2 = Pattern.compile(fixLongVerRegExp);
        Matcher matcher2 = patt2.matcher(strRange);
        if (matcher2.find()) {
            // Text before the match is kept; group 3 runs to the end of the string, so nothing
            // follows it.
            StringBuilder sbRange = new StringBuilder(strRange.substring(0, matcher2.start()));
            sbRange.append(matcher2.group(1)).append('-')
                    .append(matcher2.group(2)).append(matcher2.group(3));
            strRange = sbRange.toString();
        }

        return strRange;

    }

    private static String fixUpRangeInVersionRange(String strRange, String strMajor) {
        StringBuilder sbRange = new StringBuilder();
        try {
            // A major version too large for int throws NumberFormatException, which is handled
            // below.
            int iMajor = Integer.parseInt(strMajor);
            // iMajor comes from the digits of the major version. The Integer.MAX_VALUE branch
            // only guards against overflow.
            if (iMajor + 2 < Integer.MAX_VALUE) {
                sbRange.append(strRange).append(',').append(iMajor + 2)
                        .append(')');
            } else {
                sbRange.append(strRange).append(',').append(Integer.MAX_VALUE)
                        .append(')');
            }
        } catch (NumberFormatException e) {
            // Leaves the range open-ended, e.g. "[99999999999.1" becomes "[99999999999.1,)".
            sbRange.append(strRange).append(",)");
        }
        return sbRange.toString();
    }

    // utility methods for logging
    public static String messageOf(final IStatus status) {
        if (status == null) {
            return "[status instance is NULL]";
        }
        return Utils.dumpStatusToString(status);
    }

    public static String messageOf(final Throwable error) {
        if (error == null) {
            return "[error instance is NULL]";
        }
        // getMessage itself may return null, so callers can still receive null for a non-null
        // error.
        return error.getMessage();
    }

    public static String fillPlaceHolders(String strUrlTemplate, Map<String, String> hm) {
        return fillSpaceHolders(strUrlTemplate, hm, Patterns.ARTIFACT_REPO_MAPPING_PATTERN);
    }

    public static String fillSpaceHolders(String strUrlTemplate,
            Map<String, String> hm, final Pattern p) {

        // Group 1 of each match is the map key; keys missing from the map are replaced by an empty
        // string.
        final Matcher m = p.matcher(strUrlTemplate);
        final StringBuffer sb = new StringBuffer();
        while (m.find()) {
            final String strKey = m.group(1);
            String strVal = hm.get(strKey);
            if (strVal == null) {
                strVal = "";
            }
            // quoteReplacement makes '$' and '\' in the value literal instead of group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(strVal));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String extractVersion(String strVersionContainingString) {
        if (strVersionContainingString == null) {
            return null;
        }

        final Pattern pattExtractVerPattern=Patterns.VERSION_EXTRACT_REG_EXP_PATTERN;
        final Matcher matcher = pattExtractVerPattern.matcher(strVersionContainingString);
        if (matcher.find()) {
            // Only the first match is used; no match gives null, as does null input.
            return matcher.group(1);
        }
        return null;

    }

    /**
     * convert - assume SAG version in format
     *                    <h> [., <y> [., <z>  [., <i>  [., <k> [., <rest> ]]]]]
     *            where any <num> != empty implies <num-1> != empty
     *  - return OSGi version in format
     *            <major> . <minor> . <quickfix> . <suffix>
     *            where result[4] (suffix) = <i> - <k>
     * @param version the SAG version
     * @return the OSGi version, empty for null input, null if no version found
     */
    public static String convertVersionToOsgi (String version)
    {
    	if (version == null)
    		return "";

    	// The suffix is computed from the first match only, but replaceAll below rewrites every
    	// match in the string with that same suffix, and text outside the matches is kept.
    	Matcher matcher = Patterns.VER_REG_PATTERN.matcher(version);

    	if (matcher.find() == false)
    	{
        	LOGGER.warn("Version not found during convertion to OSGi version: {}", version);
    		return null;
    	}

        // computing suffix as <i>-<k>
        int userId=0;
        // Empty parts stay 0, so the suffix always has both numbers, e.g. "0-0" when neither part
        // is present.
        String part	= matcher.group(4);
        if (part.isEmpty() == false)
        {
        	userId=Utils.integerize (part);
        }
        int fix=0;
        part = matcher.group(5);
        if (part.isEmpty() == false)
        {
        	fix=Utils.integerize (part);
        }

        // With groups 1 to 3 of "10", "5" and "0", the result is "10.5.0.<userId>-<fix>", where
        // userId and fix come from Utils.integerize of groups 4 and 5.
        return matcher.replaceAll("$1.$2.$3." + userId + '-' + fix);
    }

    /**
     * convert - assume SAG version in format
     *                    <h> [., <y> [., <z>  [., <i>  [., <k> [., <rest> ]]]]]
     *            where any <num> != empty implies <num-1> != empty
     *  - return OSGi version in format
     *            <major> . <minor> . <quickfix> . <suffix>
     *            where result[4] (suffix) = <i> - <k>, each part zero-padded to 4 digits
     * @param version the SAG version
     * @return the OSGi version, empty for null input, null if no version found
     */
    public static String convertVersionToOsgiWithPadding (String version)
    {
    	if (version == null)
    		return "";

    	Matcher matcher = Patterns.VER_REG_PATTERN.matcher(version);

    	if (matcher.find() == false)
    	{
        	LOGGER.warn("Version not found during convertion to OSGi version: {}", version);
    		return null;
    	}

        // computing suffix as <i>-<k>
        String part	= matcher.group(4);
        int stage=0;
        if (part.isEmpty() == false)
        {
        	stage=Utils.integerize(part);
        }
        String stageStr = "0000";
        // The original digit text is padded, not the parsed number, so "3" becomes "0003" and
        // "12345" stays as is because padString never truncates; a part that integerizes to 0 or
        // less becomes "0000".
        if (stage>0)
        {
        	stageStr=padString(part, 4);
        }
        part = matcher.group(5);
        int fix=0;
        if (part.isEmpty() == false)
        {
        	fix=Utils.integerize(part);
        }
        String fixStr = "0000";
        if (fix>0)
        {
        	fixStr=padString(part, 4);
        }

        return matcher.replaceAll("$1.$2.$3." + stageStr + '-' + fixStr);
    }

    /*
     * convert OSGi version back into SAG version format, where the suffix
     * becomes <i>.<k>
     */
    public static String convertOsgiVersionToSag (String version)
    {
    	if (version == null)
    		return "";

    	Matcher matcher = Patterns.VER_REG_PATTERN.matcher(version);

    	if (matcher.find() == false)
    	{
        	LOGGER.error("Version not found during convertion to SAG version: {}", version);
    		// Unlike the OSGi converters, which return null, an unparsable version here is treated
    		// as an error and thrown.
    		throw new IllegalStateException ("Unparsable version: " + version);
    	}

        // computing suffix as <i>.<k>
    	String part = matcher.group(4);
        int userId = 0;
        // Groups 4 and 5 go straight to Utils.integerize with no empty check.
        userId=Utils.integerize (part);

        part = matcher.group(5);
        int fix = Utils.integerize (part);

        return matcher.replaceAll("$1.$2.$3." +userId + '.' + fix);
    }

    /**
     * create range from the given version (which is not a range itself)
     * @param version to convert
     */
    public static String toVersionRange (String version)
    {
    	Utils.notNull (version, "version");

    	// Ranges are returned untouched, so calling this twice is harmless.
    	if (Utils.isVersionRange(version)) // already range
    		return version;

    	// split drops trailing empty strings but keeps a leading one, so ".5" gives "" as the
    	// major part and is rejected below.
    	String[] digits = version.split ("\\.");
    	if (digits[0].isEmpty())    // don't allow empty major version
    		throw new IllegalArgumentException("Unparsable version: " + version);

    	// Example: "10.3.0" becomes "[10.3.0,11.0.0)"; a non-numeric major part makes parseInt
    	// throw NumberFormatException.
    	String upper = (Integer.parseInt (digits[0]) + 1) + ".0.0";
    	return '[' + version + ',' + upper + ')';
    }

    public static String removePropIUSuffix(String iu) {
        // Cuts at the last ".prop.iu" and drops everything after it too: "a.prop.iu.x" gives "a".
        int idx = iu.lastIndexOf(".prop.iu");
        if (idx != -1) {
            return iu.substring(0, idx);
        } else {
            return iu;
        }
    }

    public static String getSeverityText(IStatus stat) {
        int iSeverity = stat.getSeverity();
        switch (iSeverity) {
        case IStatus.ERROR:
            return "ERROR";
        case IStatus.INFO:
            return "INFO";
        case IStatus.OK:
            return "OK";
        case IStatus.WARNING:
            return "WARNING";
        default:
            // Severities with no case here, such as IStatus.CANCEL, are shown as their number.
            return Integer.toString(iSeverity);
        }
    }

    public static String getExceptionTrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Only the frames of this throwable are written, each ending in '\n'; the message and any
        // cause are not included.
        StackTraceElement[] arrStackTrace = e.getStackTrace();
        for (StackTraceElement ste : arrStackTrace) {
            sb.append(ste).append('\n');
        }
        return sb.toString();
    }

    public static boolean isNotNullAndEmpty(String s) {
        // True only for a non-null, non-empty string, despite the name.
        return Utils.isNotNull (s) && !s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return !isNotNullAndEmpty(s);
    }

    public static String[] convertCSVtoStringArray(String csv) {
        return convertSeparatedValuestoStringArray(csv, ",");
    }

    public static Set<String> convertCSVtoSet(String csv) {
        return new HashSet<>(convertCSVtoList(csv));
    }
    
    public static List<String> convertCSVtoList(String csv) {
        // Copying out of Arrays.asList gives a list that can grow and shrink.
        return new ArrayList<>(Arrays.asList(convertCSVtoStringArray(csv)));
    }

    public static String[] convertSSVtoStringArray(String ssv) {
        return convertSeparatedValuestoStringArray(ssv, ";");
    }

    public static Set<String> convertSSVToSet(String ssv) {
        return new HashSet<>(convertSSVtoList(ssv));
    }

    public static List<String> convertSSVtoList(String ssv) {
        return new ArrayList<>(Arrays.asList(convertSSVtoStringArray(ssv)));
    }
    
    public static String[] convertSeparatedValuestoStringArray(String separatedValues, String delimiter) {
        // delimiter is a regular expression for split; trailing empty fields are dropped but
        // interior ones kept, so "a,,b," gives [a, "", b], unlike extractValue.
        return isNotNullAndEmpty(separatedValues) ? separatedValues.split(delimiter) : new String[0];
    } 

    public static String extractPropertyWithSuffix(Map<String, String> props, String suffix) {
    	String value = null;
        for (Map.Entry<String, String> entry : props.entrySet()) {
            String strKey = entry.getKey();
            // The first key in the map's iteration order that ends with the suffix wins; null is
            // returned when none does.
            if (strKey.endsWith(suffix)) {
                value = entry.getValue();
                break;
            }
        }
    	return value;
    }

    /**
     * group is 1-based: "a/b/c" with 2 gives "b", a group past the last segment gives "", and 0
     * makes split[-1] throw.
     */
    public static String getGroup(String canonicalId, int group) {
        final String[] split = canonicalId.split("/");
        String result = "";
        if (split.length >= group) {
            result = split[group - 1];
        }

        return result;
    }

    /**
     * Return version string part from the build name string.
     * 
     * @param build build name string, e.g. IS_10.3.0.0
     * @param fullVersion whether to return the full version or only major.minor
     * @return version string like "10.3.0.0" or "10.3"
     */
    public static Optional<String> getVersionFromBuild (String build, boolean fullVersion)
    {
        // Text after the last '_' is the version; a build name without '_' is used whole.
        int verIdx = build.lastIndexOf ('_');
        if (verIdx > -1)
        {
            build = build.substring (verIdx + 1);
        }
        Optional<String> result;
        if (fullVersion)
        {
            result = Optional.of (build);
        }
        else
        {
            String[] ver = build.split ("\\.");
            if (ver.length >= 2)
            {
                result = Optional.of (ver[0] + '.' + ver[1]);
            }
            else
            {
                result = Optional.ofNullable (null);
            }
        }
        return result;
    }

    public static void removeLastComma(StringBuilder sb) {
        int idx1 = sb.lastIndexOf(",");
        int idx2 = sb.length() - 1;
        // Deletes only a comma that is the final character: "a,b," becomes "a,b", and "a,b" or an
        // empty builder is left alone.
        if (idx1 != -1 && idx1 == idx2) {
            sb.deleteCharAt(idx2);
        }
    }

    /**
     * extract locale information from the given string: the value following
     * the last "locale=" up to the next ',' or the end of the string
     */
    public static Optional<String> getLocale(String flags) {
        Optional<String> result = Optional.ofNullable (null);
        if (flags != null)
        {
            // lastIndexOf returns -1 when "locale=" is absent, which makes iPos 6 and fails the
            // check below.
            int iPos = flags.lastIndexOf("locale=") + "locale=".length();
            if (iPos >= "locale=".length())
            {
                // Example: "x,locale=de,y" gives "de"; "locale=" at the very end gives an empty
                // string.
                if (flags.indexOf(',', iPos) > 0)
                {
                    result = Optional.of (flags.substring(iPos, flags.indexOf(',', iPos)));
                }
                else
                {
                    result = Optional.of (flags.substring(iPos));
                }
            }
        }
        return result;
    }
    
    
    public static boolean isLanguagePack(String flags) {
    	boolean isLP = false;
    	// Plain case-sensitive substring test; null gives false.
    	if (flags != null && flags.contains("LanguagePackType")) {
    		isLP = true;
    	}
    	return isLP;
    }


    public static String extractRegExp(final String strFullPropFileName, Pattern patt) {
        final Matcher matcher = patt.matcher(strFullPropFileName);
        boolean booFind = matcher.find();
        if (!booFind) {
            return null;
        }

        final int iGroupCount = matcher.groupCount();
        // Returns group 1 of the first match, or null when nothing matches or the pattern has no
        // groups.
        if (iGroupCount > 0) {
            return matcher.group(1);
        }
        return null;
    }

    public static String extractBuildNameVer(String strFullPropFileName) {
        return extractRegExp(strFullPropFileName, BUILD_NAME_VER_PATTERN);
    }
    
    public static String padString(String sourceString, int targetLength, char padCharacter, boolean prepend) {
        if (sourceString == null) {
            return sourceString;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(sourceString);
        // Pads at the front or back until targetLength is reached; a string already that long or
        // longer is returned unchanged, never cut.
        while (sb.length() < targetLength) {
            if (prepend) {
                sb.insert(0, padCharacter);
            } else {
                sb.append(padCharacter);
            }
        }
        return sb.toString();
    }
    
    /**
     * Left-pads with '0': "7" with length 4 gives "0007".
     */
    public static String padString(String hexString, int targetLength) {
        return padString(hexString, targetLength, '0', true);
    }
    
    /**
     * extracts substring from string
     * until last index of character 
     * @param string the content string
     * @param character the character
     * @return the substring, or the whole string if the character is not found
     */
    public static String getSubstringFromStringFromStartToLastIndexOfByGivenCharacter(String string, Character character){
        final int lastIndexOfCharacter=string.lastIndexOf(character);
        // The character itself is excluded: "a/b/c" with '/' gives "a/b".
        return lastIndexOfCharacter!=-1?string.substring(0, lastIndexOfCharacter):string;
    }
    
    
    /**
     * removes dot jar string from string if exists
     * @param string the string we like to remove dot jar from
     * @return the string without .jar if exists
     */
    public static String removeDotJar(String string){
        // The endsWith test only decides whether to act; replace then removes every ".jar" in the
        // string, so "a.jar.jar" gives "a".
        return (isNotNullAndEmpty(string) && string.endsWith(DOT_JAR))?string.replace(DOT_JAR, ""):string;
    }
    
    /**
     * @param string the string for encoding
     * @param encoding the encoding type
     * @return url-encoded string
     * @throws UnsupportedEncodingException the exception,thrown by 
     * {@link URLEncoder#encode(String, String)}
     */
    public static String getUrlEncodedString(String string,String encoding) throws UnsupportedEncodingException{
        // Null and empty strings are returned unchanged; URLEncoder writes spaces as '+'.
        return isNullOrEmpty(string)?string:URLEncoder.encode(string, encoding);
    }
    
    public static String inputStreamToString(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Bytes are decoded as UTF-8, and closing the reader also closes the given stream.
        try (InputStreamReader in = new InputStreamReader(inputStream, Charset.forName(StandardCharsets.UTF_8.name())); Reader reader = new BufferedReader(in);) {
            int c=0;
            while ((c = reader.read()) != -1) {
                sb.append((char) c);
            }
            return sb.toString();
        } catch (IOException e) {
            // The exception is logged and then rethrown, so callers still see it.
            Utils.logException (e.getMessage(), e);
            throw e;
        }
    }
    
}
