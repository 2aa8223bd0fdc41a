package com.zallador.plm.sd.provision.app.internal;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.ProductRepositoryDescriptor;
import com.zallador.plm.sd.repository.factories.ProductRepositoryFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Helpers for console output, repository naming and building repository descriptors.
 */
public class ConsoleUtils
{

    private static final String REPOSITORY = "repository"; //$NON-NLS-1$

    /**
     * Normalizes a URI.
     * 
     * @param strUri
     * @return a normalized URI
     * @throws IOException
     * @throws URISyntaxException
     */
    public static URI normalize(final String strUri) throws IOException, URISyntaxException
    {
        return Utils.normalizeAsUri(strUri);
    }

    /**
     * Creates a default repository name: hostName prepended to it when available, "local" otherwise.
     * NOTE: The "repository" path segment is not used; the last other non-empty segment is taken, minus
     * anything up to and including "dataserve", and the platform is appended.
     * 
     * @param strUri
     * @param platform
     * @return the name for the repository
     * @throws URISyntaxException
     * @throws IOException
     */
    public static String createRepoName(final String strUri, final String platform) throws URISyntaxException, IOException
    {
        // The path is split after normalization, so the name is based on the normalized URI and
        // not on the raw input string.
        final URI repoUri = normalize(strUri);
        final String hostName = StringUtils.getHostOfLocation(repoUri);
        final String strPath = repoUri.getPath();
        final String[] split = strPath.split("/"); //$NON-NLS-1$
        String fileName = ""; //$NON-NLS-1$
        // find the first repository token, working backwards
        for (int i = split.length; i > 0; i--) {
            fileName = split[i - 1];
            if (REPOSITORY.equals(fileName) || fileName.isEmpty())
                continue;
            // clean up a possible filename to an ID, minus the "dataserve" base
            final int index = fileName.indexOf("dataserve"); //$NON-NLS-1$
            // Only the text after "dataserve" is kept, so "xdataserve123" gives "123"; a segment
            // that ends in "dataserve" gives an empty name part.
            if (index >= 0)
                fileName = fileName.substring(index + "dataserve".length()); //$NON-NLS-1$
            break;
        }
        final String name = fileName + "-" + platform; //$NON-NLS-1$
        // For host "h", segment "abc" and platform "W64" this gives "h-abc-W64", or
        // "local-abc-W64" when there is no host.
        return StringUtils.isNullOrEmpty(hostName) ? "local-" + name : hostName + "-" + name; //$NON-NLS-1$//$NON-NLS-2$
    }

    /**
     * A null message prints nothing.
     */
    public void println(final String message)
    {
        if (message == null)
            return;
        // we need to support multiple-line messages
        final String[] lines = message.split("\n"); //$NON-NLS-1$
        for (final String line : lines) {
            System.out.println(line);
        }
    }

    /**
     * Creates the descriptor of a remote repository.
     * 
     * @param srcRepoUriHttp
     * @param platform
     * @return the descriptor, or null if it could not be created
     */
    public ProductRepositoryDescriptor getRemoteInstallationRepoDescriptor(final URI srcRepoUriHttp, final String platform)
    {
        // Cannot throw, because the URI overload falls back to a name built from the raw URI.
        final String repoName = createRepoName(srcRepoUriHttp, platform);
        try {
            // The true argument is passed where createRepoDescriptor passes !isLocal, so this
            // descriptor is built as not local, with the second-last flag set to false.
            return ProductRepositoryFactory.newProductRepositoryDescriptor(srcRepoUriHttp, repoName, platform, true, false, false);
        }
        catch (IOException | URISyntaxException e) {
            System.out.println("Cannot normalize URI for repository: " + srcRepoUriHttp); //$NON-NLS-1$
            e.printStackTrace();
        }
        // Null is returned when the descriptor cannot be created, so callers must check for it.
        return null;
    }

    public static String createRepoName(final URI srcRepoUriHttp, final String platform)
    {
        String repoName;
        try {
            repoName = createRepoName(srcRepoUriHttp.toString(), platform);
        }
        catch (URISyntaxException | IOException e) {
            // Falls back to the full URI text plus platform when normalization fails.
            repoName = srcRepoUriHttp.toString() + "-" + platform; //$NON-NLS-1$
        }
        return repoName;
    }

    public ProductRepositoryDescriptor createRepoDescriptor(final URI repoUri, final String name, final boolean isLocal,
            final boolean isProduction, final String platform)
    {
        try {
            // Returns null when creation fails, after the error is printed.
            return ProductRepositoryFactory.newProductRepositoryDescriptor(repoUri, name, platform, !isLocal, false, isProduction);
        }
        catch (IOException | URISyntaxException e) {
            System.out.println("Cannot normalize URI for repository: " + repoUri); //$NON-NLS-1$
            e.printStackTrace();
        }
        return null;
    }
}
