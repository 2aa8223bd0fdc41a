/*
 * Holds precompiled regular expressions for repository URLs, version strings and ${name}
 * placeholders, shared as constants.
 */
package com.zallador.plm.sd.common;

import java.util.regex.Pattern;

/**
 * <code>
 * Patterns - Contains all Regular expression patterns that
 * are used in application.
 * </code>
 */
@SuppressWarnings("javadoc")
public final class Patterns {

    public static final Pattern URI_HOSTNAME_PATTERN = Pattern.compile("http[s]?\\:\\/\\/([\\w\\.\\-_]+)"); //$NON-NLS-1$

    public static final Pattern SDC_REPO_PATTERN = Pattern.compile("http[s]?\\:\\/\\/([\\w\\.\\-_\\~]+)\\/dataserve([\\~\\w_\\-]+)\\/repository"); //$NON-NLS-1$

    public static final Pattern SDC_SANDBOX_PATTERN = Pattern.compile("(http[s]?\\:\\/\\/[\\w\\.\\-_\\~]+\\/dataserve[\\~\\w_\\-]+)\\/e2ei/11/"); //$NON-NLS-1$

    /**
     * Group 1 is the scheme, the host with an optional port, and the first path segment; the rest
     * of the path is matched but not captured.
     */
    public static final Pattern CCE_REPO_PATTERN = Pattern.compile("(http[s]?://[\\w\\-\\.:]*/[\\w-\\.~:\\|]+)[\\w-\\.~:/\\|]*"); //$NON-NLS-1$

    public static final Pattern SERVER_MATCH_PATTERN = Pattern.compile("http[s]?://([\\w|\\.:|-]+)"); //$NON-NLS-1$

    /**
     * Lookarounds return only the text between cgi-bin/ and .cgi, for example dataserve_x from
     * cgi-bin/dataserve_x.cgi.
     */
    public static final Pattern SANDBOX_CGI_MATCH_PATTERN = Pattern.compile("(?<=cgi-bin/).*(?=\\.cgi)"); //$NON-NLS-1$

    static final Pattern[] SANDBOX_REPO_MATCHES_PATTERNS = {
            Pattern.compile("(?<=http[s]?://(\\w|\\.|-).*/).*(?=/repository)"),//$NON-NLS-1$
            Pattern.compile("(?<=http[s]?://(\\w|\\.|-).*/).*(?=/e2ei)"), Pattern.compile("(?<=http[s]?://(\\w|\\.|-).*/cgi-bin/).*(?=\\.cgi)") //$NON-NLS-1$ //$NON-NLS-2$
    };
    public static final Pattern VER_REG_PATTERN = Pattern.compile("([\\d]+)\\.([\\d]+)\\.([\\d]+)[\\.]*([\\d]*)[\\.\\-]*([\\w\\d]*)"); //$NON-NLS-1$
    public static final Pattern VERSION_EXTRACT_REG_EXP_PATTERN = Pattern.compile("(([\\d]+)\\.([\\d]+)\\.([\\d]+)[\\.]*([\\d]*)[\\.\\-]*([\\w\\d]*))"); //$NON-NLS-1$

    public static final Pattern ARTIFACT_REPO_MAPPING_PATTERN = Pattern.compile("\\$\\{(\\w*)\\}"); //$NON-NLS-1$

    private Patterns() {
        super();
    }

}
