/*
 * Appends a header block (separator, "Modify instance" line, separator) to the shared result
 * builder when formatted output is enabled. execute turns a RepositoryException from that step
 * into an ERROR status.
 */
package com.zallador.plm.sd.provision.app.commands.impl;

import com.zallador.plm.sd.provision.app.commands.AbstractRepositoryCommand;
import com.zallador.plm.sd.provision.app.commands.Parameters;
import com.zallador.plm.sd.provision.app.messages.Messages;
import com.zallador.plm.sd.repository.RepositoryException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ModifyInstance extends AbstractRepositoryCommand {

	private IStatus modifyInstance() throws RepositoryException {
		IStatus result = null;
		String header = "Modify instance";
		StringBuilder output = getResultBuilder();
		// Each appended line ends with a newline, so the header spans three lines of output.
		if (shouldFormatOutput()) {
			output.append(formatter.getSeparator()).append('\n');
			output.append(formatter.addLine(header)).append('\n');
			output.append(formatter.getSeparator()).append('\n');
		}

		return result;
	}

	@Override
	public IStatus execute(Parameters params) {
		try {
			return modifyInstance();
		} catch (RepositoryException e) {
			return new Status(IStatus.ERROR, getPluginId(), Messages.Could_not_discover, e);
		}
	}
}
