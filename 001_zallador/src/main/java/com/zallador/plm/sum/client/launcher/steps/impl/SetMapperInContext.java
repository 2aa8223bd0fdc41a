/*
 * Loads the components/response.json descriptor from the chosen install source and passes its
 * content to the inherited mapper setters. run checks the sources in a fixed order:
 * -installFromImage, then -installFromRepo, then -createImage when called from the SUM API, then
 * -installFromSourceDir, so only the first matching source is read. Read failures for images and
 * repositories are only logged and the step continues. A repository trust failure or a source
 * directory failure ends the step with its status.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.Downloader;
import com.zallador.plm.sum.client.launcher.utils.LocalWebRepository;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

public class SetMapperInContext extends AbstractAction implements Constants {

    @Override
    public IStatus run() {

        if (context.getLauncherArgs().getImageArgs().containsKey("-installFromImage")) {

            String imagePath = context.getLauncherArgs().getImageArgs().get("-installFromImage");

            try {
                // The descriptor is read from inside the image zip at the path
                // components/response.json.
                String response = Utils.getContentFromFileInZip(imagePath, "components/response.json");

                setMapper("image", response);

            } catch (IOException e) {
                SUMLogger.logDebug("Cannot read image " + imagePath + " properly");
            }

        } else if (context.getLauncherArgs().getConfigArgs().containsKey("-installFromRepo")) {

            String repo = context.getLocalWebRepo();

            try {

                String username = context.getProvidedCredentials().get("username");
                String password = context.getProvidedCredentials().get("password");

                // The credentials are read before modifyWebRepo rewrites the URL; the descriptor
                // URL is built from the rewritten value, so a repo R becomes
                // R/components/response.json.
                repo = Utils.modifyWebRepo(repo, context);

                String responsePath = new StringBuilder().append(repo).append("/").append("components").append("/")
                        .append("response.json").toString();

                LocalWebRepository localWebRepo = new LocalWebRepository(Utils.getSPMSessionID());
                // Trust is set up against the unmodified local web repo URL from the context, and
                // the download is attempted only when that call returns null.
                IStatus s = trustAuthentication(localWebRepo);

                if (s == null) {
                    String response = Downloader.getFileContent(responsePath, username, password);
                    setMapper("repo", response);
                }else {
                    return createStatus(s);
                }

            } catch (IOException e) {
                // Download failures are only logged, so run still reaches the final return null.
                SUMLogger.logDebug("Cannot read mirror " + repo + " properly");
            }

        } else if (context.getLauncherArgs().getImageArgs().containsKey("-createImage")
                && StepContext.isCallFromSUMAPI()) {
            String imagePath = context.getLauncherArgs().getImageArgs().get("-createImage");

            try {
                String response = Utils.getContentFromFileInZip(imagePath, "components/response.json");

                setMapperForImage("image", response);

            } catch (IOException e) {
                SUMLogger.logDebug("Cannot read image " + imagePath + " properly");
            }

        } else if (context.getLauncherArgs().getImageArgs().containsKey("-installFromSourceDir")) {

            String sourceDirPath = context.getLauncherArgs().getImageArgs().get("-installFromSourceDir");
            File responseFile = new File(sourceDirPath + File.separator + "components" + File.separator
                    + "response.json");
            SUMLogger.logDebug("File with components versions from source directory: " + responseFile);

            // getResponseString fills this.response, which setMapper reads next; a non-null status
            // from either call ends the step.
            IStatus s = getResponseString(responseFile.getAbsolutePath());
            if (s != null) {
                return createStatus(s);
            }

            SUMLogger.logDebug("Mapper json from source directroy: " + this.response);

            s = setMapper("source", this.response);
            
            if (s != null) {
                return createStatus(s);
            }

        }

        // null is returned when no source matched, when a source was read, or when a failure was
        // only logged.
        return null;
    }

    @Override
    public boolean toBeExecuted() {
        return true;
    }

    /**
     * Auth as trusted to get web repo response
     */
    public IStatus trustAuthentication(LocalWebRepository localWebRepo) {
        // Returns null on success, or an ERROR_WITH_URL status when the context URL cannot be
        // parsed, cannot be turned into a URI, or trust setup throws an IOException.
        try {
            localWebRepo.setTrustedAuthentication(new URL(context.getLocalWebRepo()).toURI());
        } catch (IOException | URISyntaxException e) {
            return new Status(getClass().getSimpleName(), Code.ERROR_WITH_URL, e.getMessage(), e);
        }

        return null;

    }

}
