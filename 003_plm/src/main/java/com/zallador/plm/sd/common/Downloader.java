/*
 * Downloads an artifact from a URI into a caller's stream. It retries failed connection attempts,
 * can attach repository credentials and a POST body, and can verify a digest at the same time as
 * the download. Each attempt in download builds a fresh connection, applies credentials through
 * applyUserCredentials and setBasicAuthorization, sends any POST data, then opens the input
 * stream. Bytes are copied through a TeePipeOutputStream; when setDigestCalculater supplied both a
 * calculator and a non-empty digest, a piped copy is checked by ChecksumValidator on a
 * single-thread executor. The returned status is the download error if one occurred, otherwise the
 * digest result.
 */
package com.zallador.plm.sd.common;

import com.zallador.plm.sd.common.api.FunctionThrow;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.security.SdAuthenticator;
import com.zallador.plm.sd.security.SdLoginData;
import com.zallador.plm.sd.security.SdSecurityException;
import com.zallador.plm.sd.security.SdSecurityService;
import com.zallador.plm.sd.security.SecurityToken;
import com.zallador.plm.sd.security.UserCredentials;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Instances are created only through getInstance, one per call; the platform string is later
 * passed to session setup for matching repository URLs.
 */
public class Downloader implements ArtifactDownloader {
    /**
     * Marks the repository root inside a URL path; used both for the p2.index probe and for the
     * fallback security-token lookup.
     */
    private static final String REPOSITORY_PATH = "/repository/";
    /**
     * 16384 bytes, used for the buffered input, the copy buffer and the pipe capacity.
     */
    private static final int BUF_SIZE = 16 * 1024;
    /**
     * Reused by cpBytes on every download of this instance.
     */
    private byte[] buffer = new byte[BUF_SIZE];
    /**
     * Reset to zero at the start of each download and increased by every chunk that cpBytes
     * copies.
     */
    private int totalBytesRead;

    private URI baseLocation;
    private String platform;
    /**
     * When non-null, every attempt switches to POST and writes this body before reading the
     * response.
     */
    private SendData outputData;
    /**
     * Both this calculator and a non-empty sourceDigest are required before download creates the
     * pipe and the verification task.
     */
    private FunctionThrow<InputStream, String, IOException> digestCalculator;
    private String sourceDigest;

    private static Logger logger = LoggerFactory.getLogger(Downloader.class);

    /**
     * Writes a request body into the connection's output stream; it is called once per attempt, so
     * it must be able to write again when an attempt is retried.
     */
    @FunctionalInterface
    public interface SendData {
        public void send(OutputStream os) throws IOException;
    }

    private Downloader(String platform) {
        this.platform = platform;
    }

    public static Downloader getInstance(String platform) {
        return new Downloader(platform);
    }

    public int getTotalBytesRead() {
        return totalBytesRead;
    }

    public void setTotalBytesRead(int totalBytesRead) {
        this.totalBytesRead = totalBytesRead;
    }

    /**
     * Looked up on every call; download skips credentials entirely when this returns null.
     */
    private SdSecurityService getSecurity() {
        return ServiceAccess.instance().get(Downloader.class, SdSecurityService.class);
    }

    @Override
    public IStatus download(final URI uriToDownload, int iExpectedSize, OutputStream target, IProgressMonitor monitor) {
        IProgressMonitor progressMonitor = monitor;

        asserts(uriToDownload, target);

        logger.trace("Authorize repo security for URI: " + uriToDownload);

        if (progressMonitor == null) {
            progressMonitor = new NullProgressMonitor();
        }

        // A URI with no scheme or the file scheme counts as local: it gets no credentials, no HTTP
        // response-code handling and no retry.
        boolean isLocalRepository = uriToDownload.getScheme() == null || "file".equalsIgnoreCase(uriToDownload.getScheme());

        String uriPath = uriToDownload.toString();
        // The expected size is the total work, and cpBytes reports one unit per byte read.
        SubMonitor subMonitor = SubMonitor.convert(progressMonitor,
                String.format("Start downloading file %s with size %d", uriPath, iExpectedSize),
                iExpectedSize);

        if (subMonitor.isCanceled()) {
            throw new OperationCanceledException("Download operation is canceled");
        }

        BufferedInputStream in = null;

        IStatus status = Status.OK_STATUS;
        totalBytesRead = 0;
        URLConnection urlConnection = null;

        StringBuilder strAppendix = new StringBuilder("Not downloaded. Probably got error from server. ");

        // Up to 60 attempts, with a one-second sleep between retriable failures, gives roughly a
        // minute of retrying.
        int timesToTry = 60; // times to try downloading until give up

        // Created per call and shut down in the finally block.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<IStatus> futureResult = null;
        // Try with resources for downloading main content
        try (TeePipeOutputStream pipedStream = getOutputStream(target);) {

            // The loop ends either by the break after a successful open or by an exception, so the
            // input is set whenever the copy runs.
            while (timesToTry > 0) {
                timesToTry--;

                final URL url = uriToDownload.toURL();
                // A new connection is built on each pass because a URLConnection cannot be reused
                // after it has failed; output is always enabled so that a POST body can be
                // written.
                final DownloadConnection connection = new DownloadConnection(url).setDoOutput(true).setSSLSettings();

                urlConnection = connection.getUrlConnection();

                try {
                    // Credentials are applied only for remote URIs when a security service is
                    // available.
                    if (!isLocalRepository && getSecurity() != null) {
                        applyUserCredentials(uriToDownload, connection);
                    }

                    // The POST body must be written before getInputStream, because opening the
                    // input sends the request.
                    sendPostData(urlConnection, connection);

                    in = new BufferedInputStream(urlConnection.getInputStream(), BUF_SIZE);
                    // read connection is fine break the loop
                    break;

                    // Usually happens when http repo takes too long to respond. It could be either during connecting/read from input.
                } catch (SocketTimeoutException ste) {
                    // Rethrow SocketTimeoutExeption to be processed in the outer try block
                    throw ste;

                } catch (IOException e) {
                    // It could be an exception when reading from a local repo or exceptions thrown by Connection class(404,403,401,...)
                    shouldProceedWithRetry(url.toURI(), e);

                    // Tries are left: retry unless the failure is local or an authorization error
                    if (timesToTry != 0) {
                        // Local failures and 403 or 401 responses are rethrown at once, since
                        // waiting would not change the outcome.
                        if (isLocalRepository || connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN
                                || connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            throw e;
                        }

                        String urlPath = url.getPath();
                        // For example, a path "/a/repository/p/x.jar" finds the marker at index 2,
                        // so the probe is "<protocol>://<authority>/a/repository/p2.index".
                        int repositoryPathIndex = urlPath.indexOf(REPOSITORY_PATH);

                        if (repositoryPathIndex != -1 && urlPath.length() >= repositoryPathIndex) {
                            // If the repository itself answers, the artifact is really missing and retrying is useless
                            URL repositoryURL = new URL(url.getProtocol() + "://" + url.getAuthority() + urlPath.substring(0, repositoryPathIndex) + REPOSITORY_PATH
                                    + "p2.index");
                            // A HEAD request for the repository index; a 200 answer means the
                            // repository is reachable, so the artifact failure is real and is
                            // rethrown.
                            DownloadConnection headRequestConnection = new DownloadConnection(repositoryURL).setRequestMethod("HEAD");
                            if (headRequestConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                throw e;
                            }
                        }

                        // Before the next attempt, the failed connection's error stream is logged
                        // and any partly opened input is closed.
                        closeCon((HttpURLConnection) urlConnection);
                        FileUtils.safeClose(in);

                        // It is raw jar try again...
                        logger.warn("Cannot open connection to" + connection + ". Try " + timesToTry + " time");
                        // Only files outside these four metadata names are retried after a
                        // one-second pause; a metadata file fails at once after a warning.
                        if (!uriPath.endsWith("sagMetadata.jar") && !uriPath.endsWith("sagProducts.jar") &&
                                !uriPath.endsWith("sagMetadata.xml") && !uriPath.endsWith("sagProducts.xml")) {
                            Utils.safeSleep(1000);

                        } else {
                            logger.warn("Cannot load repository " + connection + ". Reason " + e.getMessage());
                            throw e;
                        }

                    } else {
                        // No tries left, rethrow the exception
                        throw e;
                    }
                }
            }

            // Calculate resource digest in a separate thread
            futureResult = executor.submit(ChecksumValidator.verifyDigest(getPipedInputStream(pipedStream.getSecondStream()),
                    sourceDigest, digestCalculator));

            // Download main content
            cpBytes(Objects.requireNonNull(in), pipedStream, iExpectedSize, subMonitor);
        } catch (Exception e) {
            // Every failure ends here, including timeouts, retry give-ups and errors raised while
            // setting up the digest pipe; the exception text is added to the message.
            strAppendix.append("Got Exception : ").append(e.toString());
            int responseCode = 0;
            // Remote connections are cast to HttpURLConnection here; local downloads keep code 0,
            // and getResponseCode gives -1 when no connection exists or the code cannot be read.
            if (!isLocalRepository) {
                addResponseCode((HttpURLConnection) urlConnection, strAppendix);
                responseCode = getResponseCode(urlConnection);
            }

            // The status code field carries the HTTP response code, so callers can tell 404 from
            // 500.
            status = new Status(IStatus.ERROR, getClass().getName(), responseCode, strAppendix.toString(), e);

            Utils.logStatus(status);
        } finally {
            // closeCon only reads and logs the error stream of a remote connection.
            if (!isLocalRepository) {
                closeCon((HttpURLConnection) urlConnection);
            }

            closeIn(in);

            // shutdown lets an already submitted digest task run to completion rather than
            // cancelling it.
            executor.shutdown();
        }

        // Get digest result
        IStatus digestStatus = getResultFromFuture(futureResult, uriPath);

        // A download error takes precedence; the digest status replaces the result only after a
        // successful copy.
        if (status.isOK()) {
            status = digestStatus;
        }

        return status;
    }

    /**
     * Returns normally when retrying may still help and throws the original exception when it
     * cannot.
     */
    private static void shouldProceedWithRetry(URI uri, IOException e) throws IOException {
        // Retrying cannot succeed, so throw immediately when
        // 1. the file is not found inside a published platform
        if (e instanceof FileNotFoundException // file not found
                && Utils.isPublished(uri)) {
            throw e;
        }
        // 2. the call is a logout
        if (uri.getPath().endsWith("/logout")) {
            throw e;
        }
    }

    /**
     * Piping is turned off when either the calculator or the expected digest is missing, so only
     * the target stream receives bytes.
     */
    private TeePipeOutputStream getOutputStream(OutputStream os) {
        boolean pipe = true;
        if (digestCalculator == null || StringUtils.isNullOrEmpty(sourceDigest)) {
            pipe = false;
        }
        return new TeePipeOutputStream(os, pipe);
    }

    /**
     * The pipe holds up to BUF_SIZE bytes; once it is full, the downloading thread blocks until
     * the digest thread reads.
     */
    private static PipedInputStream getPipedInputStream(PipedOutputStream pos) throws IOException {
        if (pos == null) {
            return null;
        }

        return new PipedInputStream(pos, BUF_SIZE);
    }

    /**
     * Does nothing for plain GET downloads, that is, when no SendData was set.
     */
    private void sendPostData(URLConnection urlConnection, final DownloadConnection connection) throws ProtocolException, IOException {
        if (outputData != null) {
            connection.setRequestMethod("POST");
            OutputStream os = urlConnection.getOutputStream();
            outputData.send(os);
        }
    }

    private static void asserts(URI uriToDownload, OutputStream target) {
        if (uriToDownload == null) {
            throw new IllegalArgumentException("uriToDownload cannot be null");
        }

        if (target == null) {
            throw new IllegalArgumentException("target cannot be null");
        }
    }

    /**
     * futureResult.get blocks until the digest task ends, and the file path is appended to the
     * task's message. No future, for example after a failure before submission, gives OK, while an
     * interrupted or failed task gives ERROR.
     */
    private static IStatus getResultFromFuture(Future<IStatus> futureResult, String uriPath) {
        if (futureResult != null) {
            try {
                IStatus status = futureResult.get();
                return new Status(status.getSeverity(), status.getPlugin(), status.getMessage() + " File: " + uriPath);
            } catch (InterruptedException | ExecutionException e) {
                logger.warn("Cannot compute digest. Reason {}", e.getMessage());
                return new Status(IStatus.ERROR, Downloader.class.getName(), "Cannot compute digest. File: " + uriPath, e);
            }
        }

        return Status.OK_STATUS;
    }

    /**
     * Appends the code, the message and any Validation-Errors header; a failure to read them is
     * logged and leaves the text without them.
     */
    private static void addResponseCode(HttpURLConnection connection, StringBuilder strAppendix) {
        if (null != connection) {
            try {
                strAppendix.append("Response: ").append(connection.getResponseCode()).append(" ").append(connection.getResponseMessage());
                String strErr = connection.getHeaderField("Validation-Errors");
                if (strErr != null) {
                    strAppendix.append(strErr);
                }
            } catch (IOException e) {
                Utils.logException("Cannot get connection response code and message.", e);
            }
        }
    }

    /**
     * Returns -1 when there is no connection or the code cannot be read.
     */
    private static int getResponseCode(URLConnection urlConnection) {
        int responseCode = -1;
        if (urlConnection != null) {
            try {
                responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
            } catch (IOException e) {
                // Could do nothing
            }
        }

        return responseCode;
    }

    /**
     * Reads until end of stream, writing each chunk to out, adding it to totalBytesRead and
     * reporting it to the monitor; the buffer is cleared first.
     */
    private void cpBytes(BufferedInputStream in, OutputStream out, int iExpectedSize, SubMonitor mon) throws IOException {
        int iBytesRead = 0;
        boolean started = false;
        Arrays.fill(buffer, (byte) 0x0);
        while ((iBytesRead = in.read(buffer)) != -1) {
            if (!started) {
                started = true;
            }
            out.write(buffer, 0, iBytesRead);
            totalBytesRead += iBytesRead;
            mon.worked(iBytesRead);
        }
    }

    /**
     * Close failures are logged, never thrown, so cleanup in finally cannot mask the download
     * status.
     */
    private static void closeIn(InputStream in) {
        if (null != in) {
            try {
                in.close();
            } catch (IOException e) {
                Utils.logException("IOException during BufferedInputStream close, in Downloader:", e);
            }
        }
    }

    /**
     * Failures to read the error stream are logged and swallowed.
     */
    private static void closeCon(HttpURLConnection connection) {
        if (null != connection) {
            // log whatever the server sent on the error stream
            try {
                InputStream errorStream = connection.getErrorStream();
                Utils.logStream(errorStream);
            } catch (Exception e) {
                Utils.logException("Cannot get connection error stream.", e);
            }
        }
    }

    /**
     * Three URL patterns are tried in order and the first match wins; a URI matching none is sent
     * without credentials.
     */
    private void applyUserCredentials(URI uriToDownload, DownloadConnection connection) throws URISyntaxException, SdSecurityException {

        String strUri = uriToDownload.toString();
        // An SDC repository gets a session for the matched context, plus private-credential basic
        // authorization when the connection is HTTPS.
        Matcher matcher = Patterns.SDC_REPO_PATTERN.matcher(strUri);
        if (matcher.find()) {
            // SDC repo
            String strUriContext = matcher.group(0);
            URI uriContext = new URI(strUriContext);
            connection.setSession(uriContext, platform, getSecurity());

            // HTTPS connections also get basic authorization
            if (connection.isHttps()) {
                setBasicAuthorization(uriContext, connection, true);
            }
            return;
        }

        // A sandbox URL uses group 1 plus "/repository" as the token context and sends the private
        // credentials.
        matcher = Patterns.SDC_SANDBOX_PATTERN.matcher(strUri);
        if (matcher.find()) {

            String strBaseUrl = matcher.group(1) + "/repository";
            URI uri = new URI(strBaseUrl);
            setBasicAuthorization(uri, connection, true);
            return;
        }

        matcher = Patterns.CCE_REPO_PATTERN.matcher(strUri);
        if (matcher.find()) {

            String strBaseUrl = matcher.group(1);
            URI uri = new URI(strBaseUrl);
            if (!setBasicAuthorization(uri, connection, false) && strUri.contains(REPOSITORY_PATH)) {
                // Use common root repository url to retrieve the security token
                int indexRepoPath = strUri.indexOf(REPOSITORY_PATH);
                strBaseUrl = strUri.substring(0, indexRepoPath + REPOSITORY_PATH.length() - 1);
                uri = new URI(strBaseUrl);
                setBasicAuthorization(uri, connection, false);
            }
        }
    }

    /**
     * Returns false when no token is stored for the context or the token carries no public
     * credentials; otherwise it adds the header and returns true.
     */
    public boolean setBasicAuthorization(URI uriContext, DownloadConnection connection, boolean booIsSandboxUrl) throws SdSecurityException,
            URISyntaxException {
        SecurityToken securityToken = getSecurity().getSecurityToken(uriContext);
        if (securityToken == null) { // need to login
            Utils.trace("Downloader.setBasicAuthorization() NO SECURITY TOKEN");
            return false;
        } else { // we have a security Token : use it
            byte[] data = getSecurity().export(securityToken);
            SdLoginData login = SdAuthenticator.unpack(data, SdLoginData.class);
            UserCredentials publicCredentials = login.getPublic();
            if (publicCredentials == null) {
                return false;
            }

            UserCredentials credo;
            // The flag selects the private credentials, and public ones are used otherwise;
            // cookies come from the token's "Cookie" data.
            if (booIsSandboxUrl) {
                credo = login.getPrivate();
            } else {
                credo = login.getPublic();
            }

            try {
                connection.addAuthorizationHeader(credo.getUser(), new String(credo.getPass()))
                        .addCookies((String) getSecurity().getAssociatedData(securityToken, "Cookie"));

            } catch (UnsupportedEncodingException e) {
                // An encoding failure is rethrown as URISyntaxException with the original as its
                // cause, matching the declared throws clause.
                URISyntaxException exc = new URISyntaxException(connection.toString(), e.getMessage());
                exc.initCause(e);
                throw exc;
            }
        }

        return true;
    }

    @Override
    public void setBaseUriLocation(URI location) {
        baseLocation = location;
    }

    /**
     * Returns this so the call can be chained after getInstance.
     */
    public Downloader outputPostData(SendData os) {
        this.outputData = os;
        return this;
    }

    /**
     * Must be called before download, because getOutputStream decides at that point whether a
     * digest pipe is created.
     */
    @Override
    public void setDigestCalculater(FunctionThrow<InputStream, String, IOException> digestCalculator, String sourceDigest) {
        this.digestCalculator = digestCalculator;
        this.sourceDigest = sourceDigest;
    }
}
