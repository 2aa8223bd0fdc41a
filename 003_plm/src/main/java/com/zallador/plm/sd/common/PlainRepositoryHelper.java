package com.zallador.plm.sd.common;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.regex.Matcher;

/**
 * <code>
 * PlainRepositoryHelper - derives the host and repository information
 * from a repository location.
 * </code>
 */
public class PlainRepositoryHelper {

    private URI location;
    private String repository;
    private String host;
    private String gSpotURL;
    private TYPE type = TYPE.UNKNOWN;
    private String statisticUrl;

    /**
     * UNKNOWN remains for URIs that are not file, not SDC and not http or https.
     */
    public enum TYPE {
        SDC_REPOSITORY, WEB_REPOSITORY, LOCAL_REPOSITORY, UNKNOWN;
    }

    public PlainRepositoryHelper(final URI uri) {
        location = uri;

        init();
    }

    /**
     * Order matters: file is checked first, then the SDC pattern, and only then generic http(s),
     * since SDC URLs are also http(s).
     */
    private void init() {
        Matcher matcher = Patterns.SDC_REPO_PATTERN.matcher(location.toString());
        String scheme = location.getScheme();

        if ("file".equals(scheme)) { //$NON-NLS-1$
            type = TYPE.LOCAL_REPOSITORY;
        } else if (matcher.find()) {
            // HOST based repository pattern will always match at least 3 groups.
            // 0 - the complete url pattern as found in the text.
            // 1 - the host name, matching the repository location
            // 2 - the repository itself.
            type = TYPE.SDC_REPOSITORY;
            repository = matcher.group(2);
            host = matcher.group(1);
            String legacyUrl = scheme + "://" + host + "/cgi-bin/dataserve" + repository + ".cgi?"; //$NON-NLS-1$ //$NON-NLS-2$

            gSpotURL = legacyUrl + "G"; //$NON-NLS-1$
            statisticUrl = legacyUrl + "F"; //$NON-NLS-1$
        } else if ("http".equals(scheme) || "https".equals(scheme)) { //$NON-NLS-1$ //$NON-NLS-2$
            type = TYPE.WEB_REPOSITORY;
            repository = calculateRepositoryName(location);
            try {
                // When conversion fails host stays null and only a warning is logged.
                host = location.toURL().getHost();
            } catch (MalformedURLException e) {
                Utils.logWarn("Cannot convert url: " + location.toString() + "Reason: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

    }

    private String calculateRepositoryName(URI location) {
        String path = location.getPath();

        if (path != null) { // choose the last part of path. USUALLY: http://host:port/repo
            // A trailing slash yields no empty last part, so "/a/repo/" gives "repo"; a path of
            // just "/" splits to nothing and stays "/".
            String[] splitted = path.split("/"); //$NON-NLS-1$
            if (splitted.length > 0) {
                path = splitted[splitted.length - 1];
            }
        }

        return path;
    }

    /**
     * @return the location
     */
    public URI getLocation() {
        return location;
    }

    /**
     * @return the repository
     */
    public String getRepository() {
        return repository;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the gSpotURL
     */
    public String getGSpotURL() {
        return gSpotURL;
    }

    /**
     * @return the statisticUrl
     */
    public String getStatisticUrl() {
        return statisticUrl;
    }

    /**
     * @return the type
     */
    public TYPE getType() {
        return type;
    }

}
