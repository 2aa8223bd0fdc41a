package com.zallador.plm.sd.security;

import com.zallador.plm.sd.common.PlainRepositoryHelper;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Retrieves generated credentials from the repository's G-spot URL.
 */
public class ProtocolG {

    static final Logger log = LoggerFactory.getLogger(ProtocolG.class);
    /**
     * Only the first response line starting with this prefix is parsed; earlier lines are skipped.
     */
    private static final String OK_PREFIX = "OK,a=";
    /**
     * Container class for passing login and pass.
     */
    public static class AuthToken {
        public String name;
        public String pass;
    }

    /*
     * Send request to the G-spot URL and retrieve the login/pass returned in the response.
     */
    public static AuthToken getSdAuth(final PlainRepositoryHelper repoHelper) throws IOException, IllegalAccessException {

        // Any failure to read or parse the response surfaces as an unchecked RuntimeException, not
        // just the declared exceptions.
        return processUrl(repoHelper.getGSpotURL());
    }

    /**
     * Process url using GET method for retrieving credentials.
     * @param strUrl
     * @return
     * @throws MalformedURLException
     * @throws IOException
     * @throws ProtocolException
     * @throws UnsupportedEncodingException
     */
    private static AuthToken processUrl(String strUrl) throws MalformedURLException, IOException, ProtocolException, UnsupportedEncodingException {
        URL url = new URL(strUrl);
        // The connection is never disconnected and the stream is not closed here.
        HttpURLConnection huc = (HttpURLConnection) url.openConnection();
        huc.setDoInput(true);
        huc.setRequestMethod("GET");

        return readHeader(huc.getInputStream());
    }

    /**
     * Retrieving header and extracting credentials from the string.
     * @param inputStream
     * @return
     * @throws IOException
     */
    private static AuthToken readHeader(InputStream inputStream) throws IOException {
        log.info("readHeader()BEGIN");

        String line;
        BufferedReader in = new BufferedReader(
                new InputStreamReader(inputStream, "UTF-8"));

        // Reads line by line until a matching line appears. If the stream ends first, a
        // RuntimeException is thrown.
        while (true) {
            line = in.readLine();

            if (line == null) {
                log.info("unable to extract auth string");
                throw new RuntimeException("unable to extract auth string");
            }
            // The match is case-sensitive and requires the prefix at the very start of the line.
            if (line.startsWith(OK_PREFIX)) {
                break;
            }
        }

        log.info("readHeader() processing OK response");
        AuthToken auth = extractString(line);
        log.info("auth extracted");
        return auth;
    }

    /**
     * Extract string with pattern  a=(\w+):(\w+) from the HTTP response.
     * @param line
     * @return
     */
    private static AuthToken extractString(String line) {
        // \w allows only letters, digits and underscore, so the captured user or pass stops at the
        // first other character, such as a "-". The pattern is found anywhere in the line.
        final Pattern authRE = Pattern.compile("a=(\\w+):(\\w+)");
        final Matcher m = authRE.matcher(line);
        if (m.find()) {
            String authUser = m.group(1);
            String authPass = m.group(2);
            final AuthToken auth = new AuthToken();
            auth.name = authUser;
            auth.pass = authPass;
            return auth;
        }

        // A prefix line without a parsable "user:pass" pair ends up here.
        throw new RuntimeException(String.format("unable to extract user/pass from the response (%s)", line));
    }
}
