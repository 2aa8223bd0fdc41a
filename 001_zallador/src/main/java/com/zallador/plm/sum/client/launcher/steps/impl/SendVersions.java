/*
 * Builds the JSON body that reports the local java, equinox, core and launcher versions and the
 * platform to the update server. The connection handling lives in AbstractConnectionAction. The
 * step runs either for a normal "start" server update or for intermediate update runs that have no
 * mapper yet.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractConnectionAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

/**
 * Sends local versions of java, launcher, osgi and SUM.
 */
public class SendVersions extends AbstractConnectionAction implements Constants {

    @Override
    protected String getInput() {
        StringBuilder request = new StringBuilder();

        // Values are inserted as they stand. A null version appears as the text null inside
        // quotes, for example "java": "null".
        request.append("{ ")
            .append("\"java\": \"").append(context.getLocalJVMVersion()).append("\" ").append(",")
            .append("\"equinox\": \"").append(context.getLocalOsgiVersion()).append("\" ").append(",")
            .append("\"core\": \"").append(context.getLocalSUMVersion()).append("\" ").append(",")
            .append("\"launcher\": \"").append(context.getLocalLauncherVersion()).append("\" ").append(",")
            .append("\"platform\": \"").append(context.getOSString()).append("\" ");
        // The "version" key is added only when a local feature version exists. Its leading comma
        // keeps the list well-formed after "platform".
        if(context.getLocalFeatureVersion() != null) {
            request.append(",").append("\"version\": \"").append(context.getLocalFeatureVersion()).append("\" ");
        }
        request.append(" }");
        return request.toString();
    }
    
    @Override
    public boolean toBeExecuted() {
        // This is two alternatives joined by ||. The first is a "start" server update of an
        // existing installation while up and not skipped. The second is a non-skipped server
        // update in one of four intermediate process arguments with a null mapper, and it does not
        // check isUp or the process type.
        return    "existing_installation".equals(context.getTypeOfProcess()) 
               && "start".equals(context.getProcessArg())
               && "server_update".equals(context.getUpdateMethod())
               && context.isUp()
               && !context.skipUpdate()
               // also run during intermediate update steps while no mapper is available yet
               || !context.skipUpdate()
               && "server_update".equals(context.getUpdateMethod())
               && ( 
                    "switchJVM".equals(context.getProcessArg())
                    || "other_launcher".equals(context.getProcessArg())
                    || "updated_launcher".equals(context.getProcessArg())
                    || "deleteJVM".equals(context.getProcessArg())
                  )
               && context.getMapper() == null;
    }

}
