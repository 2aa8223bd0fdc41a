package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.Downloader;

import java.net.URL;
import java.util.List;

/**
 * The Class CheckSUMServer.
 */
public class CheckSUMServer extends AbstractAction implements Constants {

	
	/**
	 * Separate hostname from port.
	 *
	 * @param server the hostname and port (optionally). <br/>
	 * 		ex: SUMServer:5555 <br/> or <br/>
	 * 			SUMServer
	 * @return the string: only the hostname (SUMServer), or an empty string if server is null
	 */
	public String separateHostnameFromPort(String server) {

		SUMLogger.logDebug("Checking for proper hostname and port...");
		String sumServer = "";
		if (server == null) {
			sumServer = "";
		} else {
			// if the server string contains a port; <servername>:<port>
			if (server.lastIndexOf(':') > -1) {
				// Everything after the last colon is dropped, so "SUMServer:5555" gives
				// "SUMServer" and "host:1:2" gives "host:1". A trailing colon, as in "SUMServer:",
				// also gives "SUMServer".
				sumServer = server.substring(0, server.lastIndexOf(':'));
			} else {
				// With no colon the input is returned unchanged, including an empty string.
				sumServer = server;
			}
		}

		return sumServer;
	}

	

	/**
	 * Pings the server and stores in the context whether it is up or down.
	 *
	 * @return always null
	 */
	public IStatus establishConnection() {
		boolean isUp = false;

		URL urlPing = Utils.getFixRepo().getPingUrl();
		SUMLogger.logDebug("The following URL is used: " + urlPing);
		// The ping goes to the URL of the fix repository, not to the value of context.getServer(),
		// which is used only in the log lines.
		isUp = Downloader.pingServer(urlPing);

		if (isUp) {
			SUMLogger.logDebug("");
			SUMLogger.logDebug(context.getServer() + " is up");
		} else {
			SUMLogger.logInfo("[WARNING] " + context.getServer() + " is NOT up");
			SUMLogger.logInfo("[WARNING] Update Manager will start without updating its components");
			SUMLogger.logInfo("");
		}

		SUMLogger.logDebug("");
		
		// Later steps read isUp to decide whether server work runs. A failed ping is logged only
		// as a warning and never stops the launcher.
		context.setIsUp(isUp);
		
		// Returning null means no error, so run() always reports OK after this method.
		return null;
	}
	
	
	
	/**
	 * Contact the SUM server.
	 */
	@Override
	public IStatus run() {
		String sumServer = context.getServer();
		SUMLogger.logDebug("The SUM server is " + sumServer + ". Checking if it is up...");

		// Check connectivity to the SUM Server first
		SUMLogger.logDebug("Checking connectivity to the SUM server: " + sumServer);
		// A non-null status would be passed on as the step result. As written, establishConnection
		// never returns one.
		IStatus s = establishConnection();
		if (s != null) {
			return createStatus(s);
		}
		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
	}
	
	
	
    /**
     * This step will be executed if we are installing or updating with connection to the server. If
     * we are installing a new version without connection to the server, we don't need to check if
     * server is up.
     *
     * @return if it should be executed
     */
    @Override
    public boolean toBeExecuted() {
        List<String> controlArgs = context.getLauncherArgs().getControlArgs();
        String arg;
        // With no control arguments the action is treated as "start".
        if (controlArgs.isEmpty()) {
            arg = "start";
        } else {
            arg = controlArgs.get(0);
        }
            //no updates if switchJVM or other_launcher
        boolean notFromServer = context.isInstallFromSourceDir() || context.isInstallImage() || context.isInstallFromRepo();
        // A switchJVM or other_launcher action skips the server check.
        boolean middleUpdateAction = ("switchJVM".equals(arg) || "other_launcher".equals(arg));
        SUMLogger.logDebug("Checking CheckSUMServer notFromServer = " + notFromServer 
            + ", middleUpdateAction = " + middleUpdateAction
            + ", context.skipUpdate() = " + context.skipUpdate());
        // The check runs only when installing from the server, outside a middle update action, and
        // when updates are not skipped.
        return !notFromServer && !middleUpdateAction && !context.skipUpdate();
    }

}
