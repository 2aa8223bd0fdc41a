/*
 * Exposes provisioning operations as the Equinox console command sagprov, registered as a
 * declarative-services CommandProvider. The console calls _sagprov, which reads the action and its
 * arguments, looks the action up in the Commands table, and checks the minimum argument count. It
 * then forwards the call to the bound ProvisioningAgent service. Metadata repositories that were
 * added successfully are remembered here and reused as sources by every later install. Because the
 * agent reference is optional and dynamic, the agent field may be null, and commands then only
 * print help.
 */
package com.zallador.plm.sd.agent;

import com.zallador.plm.sd.agent.unit.FeatureFactory;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(service = CommandProvider.class)
public class ServiceComponent implements CommandProvider {
	/**
	 * Bound and cleared by setAgent and unsetAgent; _sagprov reads it on each command.
	 */
	protected ProvisioningAgent agent;
	/**
	 * Console of the command currently running, set at the start of each _sagprov call so the
	 * println methods can write to it.
	 */
	private CommandInterpreter ci;
	// the metadata repositories added with -addMetaRepo, which -install installs from
	private final List<URI> repositories = new ArrayList<URI>();

	/**
	 * Describes a command's parameters: how many are required and the names shown in help. Names
	 * beyond minCount are optional.
	 */
	private static class Params {
		int minCount;
		String[] paramNames;

		public Params(int minCount, String... paramNames) {
			this.minCount = minCount;
			this.paramNames = paramNames;
		}

		@Override
		public String toString() {

			StringBuilder message = new StringBuilder();
			// Each name is written as <name> followed by a space, and the final space is cut off,
			// so {"id","version"} gives "<id> <version>" and no names give an empty string.
			for (int i = 0; i < paramNames.length; i++) {
				message.append('<').append(paramNames[i]).append('>')
						.append(' ');
			}
			if (message.length() > 0) {
				message.setLength(message.length() - 1);
			}

			return message.toString();
		}

		/**
		 * Only the lower bound is checked; extra arguments are accepted, and the commands ignore
		 * them.
		 */
		public String validate(String[] args) {
			if (args.length < this.minCount) {
				return "Not enogh parameters.";
			}

			return null;
		}

		public String[] getNames() {
			return paramNames;
		}
	}

	/**
	 * Each constant holds its long and short names, its parameters, a help text whose numbered
	 * placeholders are filled with the parameter names, and an error format that is filled with
	 * the actual arguments.
	 */
	public static enum Commands {

		HELP("-help", "-h", new Params(0),
			"print help message", ""),

		CREATE_AGENT("-createAgent", "-ca", new Params(2, "metadata", "repository"),
			"create provisioning agent with metadata at %1$s and repository at %2$s",
			"Failed to create agent"),

		/**
		 * The location is optional; when it is omitted, selectProfile receives null as its second
		 * argument.
		 */
		SELECT_PROFILE(
			"-selectProfile", "-profile", new Params(1, "profile", "location"),
			"select %1$s", "Failed to select %1$s"),
		ADD_META_REPO(
			"-addMetaRepo", "-amr", new Params(1, "repository"),
			"add metadata repository at %1$s", "Failed to add repository %1$s"),
		ADD_ARTI_REPO(
			"-addArtiRepo", "-aar", new Params(1, "repository"),
			"add artifacts repository at %1$s", "Failed to add repository %1$s"),

		/**
		 * The id and version name one feature, and the profile is passed to install as its
		 * destination.
		 */
		INSTALL("-install", "-i", new Params(3, "id", "version", "profile"),
			"install IU with given %1$s and %2$s into %3$s", "Failed to install %1$s/%2$s into profile %3$s"),
		UNINSTALL("-uninstall",	"-u", new Params(3, "id", "version", "profile"),
			"uninstall IU with given %1$s and %2$s from %3$s", "Failed to uninstall %1$s/%2$s prom profile %3$s");
		


		private final String command;
		private final String shortCommand;
		private final Params paramNames;
		private final String description;
		private final String errorFormat;

		Commands(String strCmd, String strShortCmd, Params paramNames,
				 String description, String errorFormat) {
			this.command = strCmd;
			this.shortCommand = strShortCmd;
			this.paramNames = paramNames;
			this.description = description;
			this.errorFormat = errorFormat;
		}

		/**
		 * An out-of-range index falls back to HELP rather than throwing.
		 */
		public static Commands get(int id) {
			Commands[] all = Commands.values();
			if (id < 0 || id >= Commands.values().length) {
				return HELP;
			}

			return all[id];
		}

		/**
		 * Matches the long or short name, ignoring case. A null, empty or unknown action yields
		 * HELP, whose zero-parameter check always passes, so the caller ends up printing help.
		 */
		public static Commands get(String command) {
			if ((command == null) || (command.equals("")))
				return HELP;

			Commands[] all = Commands.values();
			for (int i = 0; i < all.length; i++) {
				if ((all[i].command.equalsIgnoreCase(command))
						|| (all[i].shortCommand.equalsIgnoreCase(command))) {
					return all[i];
				}
			}

			return HELP;
		}

		public String checkArgs(String[] args) {
			return paramNames.validate(args);
		}

		/**
		 * Returns an empty string for a null or OK status. Otherwise it returns the status text
		 * and the formatted error on separate lines, which println later splits.
		 */
		public String statusToString(IStatus status, String... args) {
			if ((status == null) || (status.isOK())) {
				return "";
			}

			return status.toString() + '\n' + String.format(errorFormat, (Object[])args) + '\n';
		}

		/**
		 * Used for help lines; INSTALL, for example, renders as "-install|-i <id> <version>
		 * <profile> - install IU with given id and version into profile".
		 */
		public String toString() {
			return command + "|" + shortCommand
					+ " " + paramNames.toString() + " - "
					+ String.format(description, (Object[])paramNames.getNames());
		}
	}

	/**
	 * The Equinox console calls public methods named with an underscore and the command name on a
	 * CommandProvider, so this method serves sagprov. Its first argument is the action and the
	 * rest are that action's parameters.
	 */
	public void _sagprov(CommandInterpreter ci) {

		this.ci = ci;

		String action = ci.nextArgument();
		ArrayList<String> params = new ArrayList<String>();
		for (String param = ci.nextArgument(); param != null; param = ci
				.nextArgument()) {
			params.add(param);
		}

		String[] args = params.toArray(new String[params.size()]);
		// Positions that are absent become null, so commands with an optional second parameter
		// receive null.
		String strFirstParam = args.length > 0 ? args[0] : null;
		String strSecondParam = args.length > 1 ? args[1] : null;

		Commands command = Commands.get(action);
		String message = command.checkArgs(args);

		// A too-short argument list prints the reason and the help text without contacting the
		// agent.
		if (message != null) {
			println(message);
			println(getHelp());
			return;
		}

		IStatus status = null;
		
		// With no agent service bound, every command, including a valid one, only prints help.
		if(agent == null){
			println(getHelp());
			return;
		}

		switch (command) {
		case CREATE_AGENT:				
			status = agent.createAgent(new File(strFirstParam), new File(strSecondParam));
			break;
		case SELECT_PROFILE:			
			status = agent.selectProfile(strFirstParam, strSecondParam);
			break;
		case ADD_META_REPO:
			status = agent.addMetadataRepo(strFirstParam);
			// The URI is recorded only after the agent accepts the repository. Duplicates are not
			// filtered, and URI.create throws IllegalArgumentException for text that is not a
			// valid URI.
			if (status.isOK())
				repositories.add(URI.create(strFirstParam));
			break;
		case ADD_ARTI_REPO:				
			status = agent.addArtifactsRepo(strFirstParam);
			break;			
		case INSTALL:
			status = agent.install(Arrays.asList(FeatureFactory.createFeature(strFirstParam, strSecondParam)),
					new ArrayList<URI>(repositories), args[2], new NullProgressMonitor());
			break;
		case UNINSTALL:
			// The third argument's profile is selected first, with no location, and uninstall runs
			// only if that selection succeeds.
			status = agent.selectProfile(args[2], null);
			if (status.isOK())
				status = agent.uninstall(strFirstParam, strSecondParam);
			break;
		// Reached for HELP, which has no agent operation.
		default:
			println(getHelp());
			return;
		}
		
		// Only failures are reported; a successful command prints nothing.
		if(!status.isOK()){
			println(command.statusToString(status, args));
		}
	}

	public String getHelp() {
		StringBuilder builder = new StringBuilder(52);
		builder.append("--- Software AG Provisioning Commands ---").append(
				System.getProperty("line.separator"));
		Commands[] commands = Commands.values();
		for (int i = 0; i < commands.length; i++) {
			builder.append("\tsagprov ").append(commands[i].toString()).append(
					System.getProperty("line.separator"));
		}

		return builder.toString();
	}

	/**
	 * Splits on newline so each line of a multi-line message, such as statusToString output, is
	 * written as its own console line.
	 */
	public void println(String message) {
		if (message == null) {
			return;
		}

		String[] lines = message.split("\n");
		for (int i = 0; i < lines.length; i++) {
			ci.println(lines[i]);
		}
	}

	/**
	 * Prints to standard error, not to the console interpreter.
	 */
	public void println(Throwable t) {
		if (t != null) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Optional cardinality with a dynamic policy lets the component stay active without an agent
	 * and updates the field as the service comes and goes.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	public void setAgent(ProvisioningAgent agent) {
		this.agent = agent;
	}
	
	/**
	 * Clears the field whatever instance is passed, so after an unbind commands fall back to help
	 * until the next setAgent.
	 */
	public void unsetAgent(ProvisioningAgent agent) {
		this.agent = null;
	}
}
