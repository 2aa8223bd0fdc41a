/*
 * Records which control operation the launcher performs on an existing installation, taking the
 * first control argument or falling back to start. The chosen value is stored in the context as
 * the process argument for later steps to read.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.util.List;

public class SetProcess extends AbstractAction implements Constants {

    @Override
    public IStatus run() {

        List<String> controlArgs = context.getLauncherArgs().getControlArgs();

        String arg;
        // Only the first control argument counts; an empty list means start.
        if (controlArgs.isEmpty()) {
            arg = "start";
        } else {
            arg = controlArgs.get(0);
        }

        context.setProcessArg(arg);
        SUMLogger.logDebug("The process argument is: " + context.getProcessArg());

        SUMLogger.logDebug("");

        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    @Override
    public boolean toBeExecuted() {
        return "existing_installation".equals(context.getTypeOfProcess());
    }
}
