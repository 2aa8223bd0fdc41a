/*
 * Prints a help title followed by one tab-indented line for each constant of the Commands enum, in
 * declaration order, then reports OK.
 */
package com.zallador.plm.sd.provision.app.commands.impl;

import com.zallador.plm.sd.provision.app.commands.Command;
import com.zallador.plm.sd.provision.app.commands.Parameters;
import com.zallador.plm.sd.provision.app.messages.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class Help extends Command {

	@Override
	protected boolean init() {
		return true;
	}

	@Override
	public IStatus execute(Parameters params) {
		// Output goes straight to System.out rather than through the console utilities that
		// Discover uses.
		System.out.println(getHelp());
		return new Status(IStatus.OK, getClass().getName(), Messages.Command_completed);
	}

	public String getHelp() {
		StringBuilder builder = getResultBuilder();
		builder.append(Messages.Help_title).append('\n');
		Commands[] commands = Commands.values();
		for (Commands command : commands) {
			builder.append('\t').append(command.toString()).append('\n');
		}
		return getResult();
	}
}
