package com.zallador.plm.sd.provision.app.commands.impl;

import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.provision.app.commands.Command;
import com.zallador.plm.sd.provision.app.commands.Parameter;
import com.zallador.plm.sd.provision.app.commands.Parameters;
import com.zallador.plm.sd.provision.app.components.IComponent;
import com.zallador.plm.sd.provision.app.components.InstallerComponent;
import com.zallador.plm.sd.provision.app.components.ProductRepositoryManagementComponent;
import com.zallador.plm.sd.provision.app.components.ProvisioningAgentComponent;
import com.zallador.plm.sd.provision.app.components.ProvisioningComponent;
import com.zallador.plm.sd.provision.app.components.SdSecurityComponent;
import com.zallador.plm.sd.provision.app.messages.Messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.ProvisionException;

/**
 * <p>
 * The enum contains all the commands supported by the ProvisionApplication
 * </p>
 */
public enum Commands {
	/** Help command lists all the commands supported by the ProvisionApplication */
	HELP(new Help(), new Parameters(true), new Class[0], Messages.Command_Help_Description, "",
			"help", "-h", "-?"),
	/** Discover command runs repository discovery on the servers */
	DISCOVER(new Discover(), new Parameters(true, new Parameter(Messages.Param_FORMATOUTPUT,
			"true|false", "false"), new Parameter(Messages.Param_SERVER, Messages.Command_param_server,
					"false"), new Parameter(Messages.Param_PORT, Messages.Command_param_port, "false"), new Parameter(
							Messages.Param_PROXYURI, Messages.Command_param_proxyURI, "false"), new Parameter(
									Messages.Param_PROXYUSER, Messages.Command_param_proxyUser, "false"), new Parameter(
											Messages.Param_PROXYPASS, Messages.Command_param_proxyPassword, "false"),
			new Parameter(Messages.Param_USESOCKSPROXY, Messages.Command_param_useSocksProxy, "false")),
			new Class[] {ProductRepositoryManagementComponent.class}, Messages.Command_Discover_Description,
			Messages.Command_Discover_Error, "discover", "-d"),
	/** ContentURI command reads the content of a repository given by its URI */
	CONTENT_URI(new ContentURI(), new Parameters(true, new Parameter(Messages.Param_FORMATOUTPUT,
			"true|false", "false"), new Parameter(Messages.Param_URI, Messages.Command_param_URI, "true"), new Parameter(
					Messages.Param_PLATFORM, Messages.Command_param_platform, "false"), new Parameter(Messages.Param_USR,
							Messages.Command_param_user, "true"), new Parameter(Messages.Param_PASS,
									Messages.Command_param_password, "true"), new Parameter(Messages.Param_PROXYURI,
											Messages.Command_param_proxyURI, "false"), new Parameter(Messages.Param_PROXYUSER,
													Messages.Command_param_proxyUser, "false"),
					new Parameter(Messages.Param_PROXYPASS, Messages.Command_param_proxyPassword, "false"),
					new Parameter(Messages.Param_USESOCKSPROXY, Messages.Command_param_useSocksProxy,
							"false")),
					new Class[] {SdSecurityComponent.class, ProductRepositoryManagementComponent.class,
							InstallerComponent.class, ProvisioningComponent.class},
							Messages.Command_Content_URI_Description, Messages.Command_Content_URI_Error, "contentURI", "-cURI"),
							/** Content command discovers a repository by name and reads its content */
							CONTENT(new Content(), new Parameters(true, new Parameter(
									Messages.Param_FORMATOUTPUT, "true|false", "false"), new Parameter(
											Messages.Param_SERVER, Messages.Command_param_server, "true"), new Parameter(
													Messages.Param_PORT, Messages.Command_param_port, "false"), new Parameter(
															Messages.Param_REPOSITORY, Messages.Command_param_repository, "true"),
									new Parameter(Messages.Param_PLATFORM, Messages.Command_param_platform, "false"),
									new Parameter(Messages.Param_USR, Messages.Command_param_user, "true"),
									new Parameter(Messages.Param_PASS, Messages.Command_param_password, "true")),
									new Class[] {SdSecurityComponent.class, ProductRepositoryManagementComponent.class,
											InstallerComponent.class, ProvisioningComponent.class},
											Messages.Command_Content_Description, Messages.Command_Content_Error, "content", "-c"),
											/** Mirror command runs 'mirror' action on stored repositories by the ProvisionApplication */
											MIRROR(new Mirror(), new Parameters(true, new Parameter(Messages.Param_FORMATOUTPUT,
													"true|false", "false"), new Parameter(Messages.Param_SRC_REPOSITORY,
															Messages.Command_param_src_repo_URI, "true"), new Parameter(
																	Messages.Param_USR, Messages.Command_param_user, "true"), new Parameter(
																			Messages.Param_PASS, Messages.Command_param_password, "true"), new Parameter(
																					Messages.Param_DEST_REPOSITORY, Messages.Command_param_dest_repo_URI, "true"),
													new Parameter(Messages.Param_PRODUCT_LIST, Messages.Command_param_product_list,
															"false"), new Parameter(Messages.Param_PLATFORM,
																	Messages.Command_param_platform, "false")),
													new Class[] {SdSecurityComponent.class, ProductRepositoryManagementComponent.class,
															InstallerComponent.class, ProvisioningComponent.class},
															Messages.Command_Mirror_Description, Messages.Command_Mirror_Error, "mirrorRepository", "-mr"),
															/** Regenerate command runs 'regenerate' action on stored repositories by the ProvisionApplication */
															REGENERATE(new Regenerate(), new Parameters(true, new Parameter(Messages.Param_FORMATOUTPUT,
																	"true|false", "false"), new Parameter(Messages.Param_SRC_REPOSITORY,
																			Messages.Command_param_src_repo_URI, "true")),
																			new Class[] {SdSecurityComponent.class, ProductRepositoryManagementComponent.class,
																					InstallerComponent.class, ProvisioningComponent.class},
																					Messages.Command_Regenerate_Description, Messages.Command_Regenerate_Error, "regenerateRepository", "-rr"),
			/** Install command runs 'install' action on the ProvisionApplication */
			INSTALL(new Install(), new Parameters(true, new Parameter(Messages.Param_FORMATOUTPUT,
					"true|false", "false"), new Parameter(Messages.Param_SRC_REPOSITORY,
							Messages.Command_param_src_repo_URI, "true"), new Parameter(Messages.Param_USR,
									Messages.Command_param_user, "true"), new Parameter(Messages.Param_PASS,
											Messages.Command_param_password, "true"), new Parameter(Messages.Param_PRODUCT_LIST,
													Messages.Command_param_product_list, "true"), new Parameter(
															Messages.Param_FORCE_CLASSIC_INSTALL_MODE,
															Messages.Command_param_forceClassicInstallMode, "false"), new Parameter(Messages.Param_PLATFORM,
															Messages.Command_param_platform, "false"), new Parameter(Messages.Param_PROXYURI,
																	Messages.Command_param_proxyURI, "false"),
					new Parameter(Messages.Param_PROXYUSER, Messages.Command_param_proxyUser, "false"),
					new Parameter(Messages.Param_PROXYPASS, Messages.Command_param_proxyPassword, "false"),
					new Parameter(Messages.Param_USESOCKSPROXY, Messages.Command_param_useSocksProxy,
							"false")),
							new Class[] {SdSecurityComponent.class, ProductRepositoryManagementComponent.class,
									InstallerComponent.class, ProvisioningComponent.class},
									Messages.Command_Install_Description, Messages.Command_Install_Error, "install", "-ip"),
									/** UnInstall command runs 'uninstall' action on the ProvisionApplication */
									UNINSTALL(new UnInstall(), new Parameters(true, new Parameter(Messages.Param_FORMATOUTPUT,
											"true|false", "false"), new Parameter(Messages.Param_PRODUCT_LIST,
													Messages.Command_param_product_list, "true")),
													new Class[] {SdSecurityComponent.class, ProductRepositoryManagementComponent.class,
															InstallerComponent.class, ProvisioningComponent.class},
															Messages.Command_UnInstall_Description, Messages.Command_UnInstall_Error, "unInstall", "-uip"),
															/** Export command runs 'export' action on the ProvisionApplication */
															EXPORT(new Export(), new Parameters(true, new Parameter(Messages.Param_FORMATOUTPUT,
																	"true|false", "false"), new Parameter(Messages.Param_SRC_REPOSITORY,
																			Messages.Command_param_src_repo_URI, "true"),
																			new Parameter(Messages.Param_PRODUCT_LIST, Messages.Command_param_product_list, "false"),
																			new Parameter(Messages.Param_PLATFORM, Messages.Command_param_platform, "false"),
																			new Parameter(Messages.Param_IMAGE, Messages.Command_param_image, "true")),
																			new Class[] {SdSecurityComponent.class, ProductRepositoryManagementComponent.class,
																					InstallerComponent.class, ProvisioningComponent.class},
																					Messages.Command_Export_Description, Messages.Command_Export_Error, "export", "-exp"),
																					/** Import command runs 'import' action on the ProvisionApplication */
																					IMPORT(new Import(), new Parameters(true, new Parameter(Messages.Param_FORMATOUTPUT,
																							"true|false", "false"), new Parameter(Messages.Param_DEST_REPOSITORY,
																									Messages.Command_param_dest_repo_URI, "true"),
																									new Parameter(Messages.Param_PLATFORM, Messages.Command_param_platform, "false"),
																									new Parameter(Messages.Param_IMAGE, Messages.Command_param_image, "true")),
																									new Class[] {SdSecurityComponent.class, ProductRepositoryManagementComponent.class,
																											InstallerComponent.class, ProvisioningComponent.class},
																											Messages.Command_Import_Description, Messages.Command_Import_Error, "import", "-imp"),
																											/** CreateInstance command runs 'createInstance' action on the ProvisionApplication */
																											CREATEINSTANCE(new CreateInstance(), new Parameters(true, new Parameter(
																													Messages.Param_FORMATOUTPUT, "true|false", "false"), new Parameter(
																															Messages.Param_PRODUCT, Messages.Command_param_dest_repo_URI, "true"), new Parameter(
																																	Messages.Param_INSTANCE, Messages.Command_param_instance, "true")),
																																	new Class[] {SdSecurityComponent.class, ProductRepositoryManagementComponent.class,
																																			InstallerComponent.class, ProvisioningComponent.class},
																																			Messages.Command_CreateInstance_Description, Messages.Command_CreateInstance_Error, "createInstance", "-cri"),
																																			/** DeployFeaturesToProfile command runs 'deployFeaturesToProfile' action on the ProvisionApplication */
																																			DEPLOYFEATURESTOPROFILE(new DeployFeaturesToProfile(), new Parameters(true, new Parameter(
																																					Messages.Param_FORMATOUTPUT, "true|false", "false"), new Parameter(Messages.Param_SRC_REPOSITORY_LIST,
																																							Messages.Command_param_src_repo_URI_list, "true"), new Parameter(Messages.Param_FEATURE_LIST,
																																									Messages.Command_param_features_list, "true"), new Parameter(Messages.Param_INSTANCE,
																																											Messages.Command_param_instance, "true")), new Class[] {SdSecurityComponent.class,
																																													ProductRepositoryManagementComponent.class, InstallerComponent.class, ProvisioningComponent.class, ProvisioningAgentComponent.class},
																																													Messages.Command_DeployFeaturesToProfile_Description, Messages.Command_DeployFeaturesToProfile_Error,
																																													"deployFeaturesToProfile", "-dftp");
	/**
	 * Array containing all the command tags the user should type in order to execute command. All
	 * the members of the array are unique amongst the Commands enum.
	 */
	private final String[] commands;
	/** String with the description of the command */
	private final String description;
	/** Format string that might get used to output an error status */
	private final String errorFormat;
	/** Command action to perform when the command gets executed. */
	private final Command commandAction;
	/** Parameters to be used by the action */
	private final Parameters cmdParams;
	/** true if command was not recognized. */
	private boolean unknowCommand;
	/** Component classes needed to execute this command */
	private final Class<?>[] componentsType;

	/**
	 * Monitor for getComponents; it is waited on with a one-second timeout, so lookups for every
	 * command of this enum are serialized through one lock per constant.
	 */
	private Object synchObject = new Object();

	/**
	 * Constructor of a command
	 * 
	 * @param action
	 *          Action to be taken for the command
	 * @param paramNames
	 *          All the parameters supported if run as interactive CLI
	 * @param componentsTypes
	 *          Components the command action needs
	 * @param description
	 *          Short description of the command, should be shown as help
	 * @param errorFormat
	 *          Format string that might get used to output an error status
	 * @param commands
	 *          all the command tags the user should type in order to execute command
	 */
	Commands(Command action, Parameters paramNames, Class<?>[] componentsTypes, String description,
			String errorFormat, String... commands) {
		// The tag array is copied so later changes to the caller's varargs array cannot change
		// which tags get matches for this command.
		this.commands = CollectionUtils.getCopyOfArray(commands);

		this.cmdParams = paramNames;
		// Copied for the same reason; the order of this array is the order in which components are
		// resolved and passed to init.
		this.componentsType = CollectionUtils.getCopyOfArray(componentsTypes);
		this.description = description;
		this.errorFormat = errorFormat;
		commandAction = action;

	}

	/**
	 * Return the command corresponding to the argument tag.
	 * 
	 * @param command
	 *          command name to return
	 * @return command for coresponding command string. If command is unkown returns {@link #HELP}
	 */
	public static Commands get(String command) throws ProvisionException {
		// A null, empty or blank tag never matches and falls through to HELP without marking it
		// unknown, so the help text is shown without an error.
		if (command != null && !command.trim().isEmpty()) {
			Commands[] all = values();
			for (Commands element : all) {
				// Matching is exact and case-sensitive: "Help" does not match "help". The first
				// constant in declaration order wins, so tags must stay unique across the enum.
				if (Arrays.asList(element.commands).contains(command)) {
					// Components are resolved, and init is called on the action before the
					// constant is returned; this can block until every component is active.
					element.commandAction.init(element.getComponents());
					// unknowCommand lives on the shared HELP constant, so each lookup resets or
					// sets it; the last call to get decides what isUnknowCommand reports.
					HELP.unknowCommand = false;
					return element;
				}
			}
			// Set only when a non-blank tag matched nothing, so callers can tell a typo from an
			// explicit help request.
			HELP.unknowCommand = true;
		}
		// Reached for blank input and for unknown tags; HELP declares no components, so init
		// receives an empty array.
		HELP.commandAction.init(HELP.getComponents());
		return HELP;
	}

	/**
	 * Returns the component instances needed by this command, waiting until each of them is active
	 * 
	 * @return an array with the component instances
	 */
	private IComponent[] getComponents() throws ProvisionException {
		// Collected in componentsType order; a type without getInstance throws instead of being
		// skipped.
		List<IComponent> result = new ArrayList<IComponent>();

		for (Class<?> componentType : componentsType) {
			try {
				IComponent component;
				synchronized (synchObject) {
					// Each component class must declare a static no-argument getInstance; the
					// method is looked up by reflection and invoked with a null target.
					Method methodInstance = componentType.getDeclaredMethod("getInstance");

					// getDeclaredMethod throws rather than returning null, so this check always
					// passes once reached.
					if (methodInstance != null) {
						component = (IComponent) methodInstance.invoke(null, (Object[]) null);
						// Polls once per second until getInstance returns a non-null, active
						// instance. There is no upper bound, so an inactive component blocks the
						// caller indefinitely.
						while (component == null || !component.isActive()) {
							// wait releases synchObject while sleeping and needs the monitor held,
							// which is why the whole lookup sits inside the synchronized block.
							synchObject.wait(1000);
							component = ((IComponent) methodInstance.invoke(null, (Object[]) null));
						}

						result.add(component);
					}
				}
			} catch (NoSuchMethodException | SecurityException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException e) {
				// Reflection failures and exceptions thrown by getInstance are wrapped in a
				// ProvisionException with the cause kept.
				throw new ProvisionException("Could not get instance of IComponent", e);
			} catch (InterruptedException e) {
				// Interruption during the wait ends the lookup with a ProvisionException and the
				// interrupt flag is not restored.
				throw new ProvisionException("Could not get instance of IComponent", e);
			}
		}
		return result.toArray(new IComponent[result.size()]);
	}

	/**
	 * Set the values to use for executing the command
	 * 
	 * @param props
	 *          value all the values to the parameters of the action
	 * @throws CoreException
	 */
	public void setParams(Properties props) throws CoreException {
		// setValues fills in the parameter values and returns the format-output flag, which is
		// forwarded to the action.
		commandAction.setFormatOutput(cmdParams.setValues(props));
	}

	/**
	 * @return true if command entered was not recognized
	 */
	public boolean isUnknowCommand() {
		return unknowCommand;
	}

	/**
	 * Quires the command has parameters it must get
	 * 
	 * @return true if command has parameters
	 */
	public boolean hasParams() {
		return cmdParams.hasParams();
	}

	public boolean hasCommandLineSupport() {
		return cmdParams.hasCommandLineSupport();
	}

	/**
	 * Converts a {@link IStatus} object to a corresponding string message. It also transform the
	 * root cause if exists.
	 * 
	 * @param status
	 *          Status to be converted
	 * @param args
	 *          Arguments for the main error message.
	 * @return status transformed into a string
	 */
	public String statusToString(IStatus status, String... args) {
		// Null or OK statuses produce an empty string, so callers can print the result without
		// checking it.
		if (status != null && !status.isOK()) {
			// Only an initial capacity of 28 characters; the builder grows as needed.
			StringBuilder builder = new StringBuilder(4 * 7);
			// INFO statuses skip the command's error line; every other non-OK severity starts with
			// errorFormat filled from args.
			if (status.getSeverity() != IStatus.INFO) {
				// errorFormat is the empty string for HELP, which yields just a newline. Too few
				// args for the format's specifiers raise a formatting exception.
				builder.append(String.format(errorFormat, (Object[]) args)).append('\n');
			}
			builder.append("ProvisionApplication: ");
			switch (status.getSeverity()) {
			case IStatus.INFO:
				builder.append(Messages.Status_Info);
				break;
			case IStatus.WARNING:
				builder.append(Messages.Status_Warning);
				break;
			case IStatus.CANCEL:
				builder.append(Messages.Status_Cancel);
				break;
			case IStatus.ERROR:
				builder.append(Messages.Status_Error);
				break;
			default:
				builder.append(Messages.Status_Unknown);
				break;
			}
			builder.append(' ').append(status.getMessage());
			Throwable th = status.getException();
			// Only the top-level exception message is appended, not its cause chain; a null
			// message prints as "null".
			if (th != null) {
				builder.append('\n').append(Messages.Exception).append(th.getMessage());
			}
			builder.append('\n');
			return builder.toString();
		}
		return "";
	}

	@Override
	public String toString() {
		StringBuilder commandsBuff = new StringBuilder();
		for (int i = 0; i < commands.length; i++) {
			commandsBuff.append(commands[i]);
			// Tags are joined with '|', e.g. "help|-h|-?", with no trailing separator.
			if (i + 1 < commands.length) {
				commandsBuff.append('|');
			}
		}

		if (cmdParams.hasParams()) {
			commandsBuff.append(' ').append(Messages.Command_args1);
			// The second argument form is listed only when the parameters support the command
			// line.
			if (cmdParams.hasCommandLineSupport()) {
				commandsBuff.append('|').append(Messages.Command_args2);
			}
			commandsBuff.append(" - ").append(description).append('\n');
			commandsBuff.append(cmdParams.toString());
		} else {
			// Without parameters the description stays on the same line with no trailing newline.
			commandsBuff.append(" - ").append(description);
		}
		return commandsBuff.toString();
	}

	/**
	 * Executes the command action, with the parameters and components given to execute with.
	 */
	public IStatus execute() {
		// Runs with the parameter values from the last setParams call; the values are kept in this
		// constant and shared by every use of it.
		return commandAction.execute(cmdParams);
	}
}
