package com.zallador.plm.sum.client.launcher.installer.cli.pages;

import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.cli.AppAction;
import com.zallador.plm.sum.client.launcher.installer.cli.InvokeUpdateManager;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.IRenderer;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.ListBoxRender;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.NavBarRender;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.RenderFlowControl;
import com.zallador.plm.sum.client.launcher.installer.cli.resources.CLIMessages;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.CoreUtil;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

public class AdvancedOptionsPage extends AbstractFixPage {

	private static final String RENDER_LISTBOX_ADVANCED_OPTIONS = "RENDER_LISTBOX_ADVANCED_OPTIONS";
	public static final String RENDER_NAVBAR_BIDIRECTION = "bidir_navbar";
	public static final String RENDER_ERROR_MESSAGE = "error_implementation";
	public static final String RENDER_EXIT = "exit_render";
	boolean onDemandActivated = false;

	public AdvancedOptionsPage(boolean silent) {
		super(silent);
	}

	@Override
	public void buildPage() {
		SUMLogger.logDebug("->buildPage");
		// The list box is added first, so rendering starts there; the navigation bar follows as
		// its next renderer.
		addRenderer(buildAdvancedOptionsRenderer(), RENDER_LISTBOX_ADVANCED_OPTIONS);
		addRenderer(new NavBarRender("backward"), RENDER_EXIT);
		SUMLogger.logDebug("<-buildPage");
	}

	@Override
	public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow) {
		// Only the list box's input is handled here; any other renderer's flow passes through
		// unchanged.
		if (renderer.getName().equals(RENDER_LISTBOX_ADVANCED_OPTIONS)) {
			ListBoxRender listbox = (ListBoxRender) renderer;
			String value = null;
			// Numeric input is looked up through getOptionNameById and anything else is taken as
			// the name itself; a null result marks the input invalid.
			if (CoreUtil.isNumeric(renderer.getInputValue()))
				value = listbox.getOptionNameById(renderer.getInputValue());
			else
				value = renderer.getInputValue();
			if (value == null) {
				renderer.setInvalidInput(true, "This action is not implemented yet...");
				return RenderFlowControl.RENDER_INVALID;
			} else {
				// Writes the option name back, so the action input holds the name rather than the
				// number typed.
				renderer.getInput().setValue(value);
				if ("Delete Backup".equals(value)) {
					Utils.getParams().setAction(AppAction.DELETE_BACKUP);
					// Delete Backup stores its own action key; the other two actions store the
					// label itself.
					application.getUserInput("action").setValue("fixBackupCleanup");
					return InvokeUpdateManager.invokeUpdateManager(application);
				} else if ("Revert".equals(value)) {
					Utils.getParams().setAction(AppAction.REVERT);
					application.getUserInput("action").setValue(value);
					return InvokeUpdateManager.invokeUpdateManager(application);
				} else if ("Encrypt password".equals(value)) {
					Utils.getParams().setAction(AppAction.UTILITY_PASSWORD_ENCRYPTION);
					application.getUserInput("action").setValue(value);
					return InvokeUpdateManager.invokeUpdateManager(application);
				} else if ("About".equals(value)) {
					// About only prints and falls through to return nextFlow, so navigation
					// carries on.
					System.out.println(buildAboutInfoCMD());
				}
			}
		}
		return nextFlow;
	}

	private String buildAboutInfoCMD() {
		StringBuilder builder = new StringBuilder(300);
		builder.append(System.lineSeparator());
		builder.append(Utils.getParams().isLauncher() ? Utils.getResource("AboutDialog.launcherTitle")
				: Utils.getResource("AboutDialog.title")).append(' ')
				.append(Utils.getResource("AboutDialog.version")).append(System.lineSeparator())
				.append(System.lineSeparator());
		if (Utils.getParams().isLauncher()) {
			String sumClientTitle = "IBM webMethods Update Manager";
			try {
				Properties configProperties = Utils.loadProperties(
						new File(Utils.getParams().getInstallDir() + Constants.CONFIG_PROPERTIES_FILE));
				// Prefers the sumUpdate value; otherwise it keeps the text after the last
				// underscore of the sum value, so "x_y_123" gives "123", and a value with no
				// underscore is kept whole because lastIndexOf returns -1.
				String version = (String) configProperties.getOrDefault("sumUpdate", "");
				// find the build number
				if (version.isEmpty()) {
					version = (String) configProperties.getOrDefault("sum", "");
					version = version.substring(version.lastIndexOf('_') + 1);
				}
				// The build line appears only when a version was found; its year-month comes from
				// the current clock. A failed properties load prints the stack trace and leaves
				// the line out.
				if (!version.isEmpty()) {
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM");
					String yearMonth = LocalDateTime.now().format(formatter);
					builder.append(sumClientTitle).append(" ").append(yearMonth).append(" ").append("(build ")
							.append(version).append(")").append(System.lineSeparator())
							.append(System.lineSeparator());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Takes the first non-empty of three system properties; if all three are missing,
		// StringBuilder appends the text "null".
		String javaVersion = System.getProperty("java.fullversion");
		if (javaVersion == null || javaVersion.equals("")) {
			javaVersion = System.getProperty("java.runtime.version");
		}
		if (javaVersion == null || javaVersion.equals("")) {
			javaVersion = System.getProperty("java.version");
		}
		builder.append(Utils.getResource("AboutDialog.jvmVersionLabel")).append(' ').append(javaVersion)
				.append(System.lineSeparator()).append(System.lineSeparator());
		builder.append(Utils.getResource("AboutDialog.jvmHomeLabel")).append(' ').append(System.getProperty("java.home"))
				.append(System.lineSeparator()).append(System.lineSeparator());
		builder.append(Utils.getResource("AboutDialog.copyright1.1")).append(System.lineSeparator())
				.append(System.lineSeparator());
		return builder.toString();
	}

	/**
	 * The option order fixes the menu numbers 1 to 4, and binding the input to the "action" user
	 * input puts the choice in the shared step context, so the context must be set before
	 * buildPage runs.
	 */
	private IRenderer buildAdvancedOptionsRenderer() {
		SUMLogger.logDebug("->buildAdvancedOptionsRenderer");
		AdvancedOptionsListBox renderer = new AdvancedOptionsListBox();
		renderer.setLabel(CLIMessages.getResource("CmdLine_Navigation_Advanced_Options"));
		renderer.setOptions(new String[] { "Delete Backup", "Encrypt password", "Revert", "About",  } );
		renderer.setInput(getApplication().getUserInput("action"));
		SUMLogger.logDebug("<-buildAdvancedOptionsRenderer");
		return renderer;
	}

	public void setOnDemandActivated() {
		this.onDemandActivated = true;
	}

	// for better modifying list options
	class AdvancedOptionsListBox extends ListBoxRender {

		public AdvancedOptionsListBox() {
			super();
		}

		/**
		 * Produces a numbered menu such as "1) Delete Backup" through "4) About", then the
		 * back/exit prompt, adding the default in brackets only when it is non-blank.
		 */
		public String getRenderMessage() {
			StringBuilder buf = new StringBuilder(18);
			buf.append("\n\n").append(label).append('\n').append('\n');
			for (int i = 0; i < optionsName.length; i++) {
				buf.append(i + 1).append(") ").append(optionsName[i]).append('\n');
			}
			buf.append("\n\n").append(CLIMessages.getResource("CmdLine_Navigation_Back_Exit_Prompt")).append("\n\n")
					.append(CLIMessages.getResource("CmdLine_ListBox_Prompt"));
			if (getDefaultValue() != null && !getDefaultValue().trim().equals(""))
				buf.append('[').append(getDefaultValue()).append("]?");
			return buf.toString();
		}

		/**
		 * Example: "2" returns RENDER_NEXT, "x" returns EXIT, and "5" marks the input invalid and
		 * returns renderFlow unchanged.
		 */
		@Override
		public RenderFlowControl validateInput(RenderFlowControl renderFlow) {
			SUMLogger.logDebug("->validateInput");
			String value = getInputValue();
			if (!CoreUtil.isNumeric(value)) {
				if ("X".equalsIgnoreCase(value)) {
					// exit
					return RenderFlowControl.EXIT;
				} else if ("B".equalsIgnoreCase(value)) {
					// back
					IFixPage prevPage = AdvancedOptionsPage.this.getPreviousPage();
					// After this, the previous page's next link skips this page and points to
					// whatever followed it.
					prevPage.removePage(page);
					return RenderFlowControl.PAGE_PREVIOUS;
				} else {
					boolean invalid = true;
					for (int i = 0; i < optionsName.length; i++) {
						// Names must match exactly, case included, unlike the single-letter X and
						// B commands.
						if (value.equals(optionsName[i])) {
							invalid = false;
							break;
						}
					}
					if (!invalid) {
						SUMLogger.logDebug("<-validateInput");
						return RenderFlowControl.RENDER_NEXT;
					}
					setInvalidInput(true, null);
				}
			} else {
				int selectedIndex = Integer.valueOf(value);
				if (selectedIndex > 0 && selectedIndex <= optionsName.length) {
					SUMLogger.logDebug("<-validateInput");
					return RenderFlowControl.RENDER_NEXT;
				}
				setInvalidInput(true, null);
			}
			SUMLogger.logDebug("<-validateInput");
			return renderFlow;
		}
	}

}
