/*
 * Starts command-line mode. main sets up logging and switches the shared parameters to cmd mode;
 * if help arguments were given it prints usage and returns. Otherwise it builds a StepContext and
 * a welcome page and an input page, linked to each other in both directions. perform then runs a
 * loop in which each page's render result decides whether to move forward, back, home, stay or
 * exit. initialize must run before perform, since perform returns at once when no pages were
 * added.
 */
package com.zallador.plm.sum.client.launcher.installer.cli;

import com.zallador.plm.sum.client.launcher.LauncherArgs;
import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.cli.pages.IFixPage;
import com.zallador.plm.sum.client.launcher.installer.cli.pages.InputPage;
import com.zallador.plm.sum.client.launcher.installer.cli.pages.WelcomePage;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.RenderFlowControl;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CLIMainLand {

	List<IFixPage> pages = new ArrayList<>();
	StepContext application = null;

	public CLIMainLand(StepContext application) {
		this.application = application;
	}
	
	public static void main(String[] args) {

		try {
			SUMLogger.setupInitialLogger(args);
		} catch (IOException e) {
			e.printStackTrace();
		}
		SUMLogger.logDebug("[CLIMainLand] Update Manager started in CMD mode.");
		// An empty disabled-schemes list lets the JDK send Basic credentials when tunnelling HTTPS
		// through a proxy, which it blocks by default.
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
		SUMLogger.logDebug("[CLIMainLand] Set property: jdk.http.auth.tunneling.disabledSchemes=\"\"");

		// Set before LauncherArgs, the context and the pages are created, so all of them see cmd
		// mode through the shared parameters.
		Utils.getParams().setMode("cmd");

		LauncherArgs launcherArgs = new LauncherArgs(args);
		if (!launcherArgs.getHelpArgs().isEmpty()) {
			Utils.printHelp("UsageLinesCMD");
			return;
		}

		StepContext context = new StepContext(launcherArgs);
		CLIMainLand cli = new CLIMainLand(context);
		cli.initialize();
		cli.perform();

	}

	public void initialize() {

		boolean silent = application.isSilent();

		addPage(new WelcomePage(silent));
		addPage(new InputPage(silent));
	}

	public void perform() {
		if (pages.isEmpty()) {
			if (application != null) {
			}
			return;
		}

		// Rendering starts from the first added page, the welcome page.
		IFixPage bootstrap = pages.get(0);
		IFixPage current = bootstrap;

		boolean stop = true;
		RenderFlowControl nextFlow= RenderFlowControl.EXIT;
		do {

			nextFlow = current.render();

			// Moving forward from a page that has no next page turns the result into EXIT, which
			// ends the loop.
			if (nextFlow == RenderFlowControl.PAGE_NEXT) {

				if ((nextFlow != RenderFlowControl.PAGE_INVALID)) {

					if (current.getNextPage() != null) {
						current = current.getNextPage();
					} else {
						nextFlow = RenderFlowControl.EXIT;
					}
				}
			} else if (nextFlow == RenderFlowControl.PAGE_PREVIOUS) {

				if (current.getPreviousPage() != null) {
					current = current.getPreviousPage();
				}
			} else if (nextFlow == RenderFlowControl.PAGE_INVALID) {

				// A silent run cannot prompt again, so an invalid page ends the loop there;
				// interactively the same page is rendered again.
				if (application.isSilent()) {
					nextFlow = RenderFlowControl.EXIT;
				} else {
					nextFlow = RenderFlowControl.PAGE_INVALID;
				}

			} else if (nextFlow == RenderFlowControl.PAGE_HOME) {
				current = pages.get(1);
				current.getNextPage();
			}

			// Any result other than EXIT, including kinds not handled above, keeps the loop
			// running on the current page.
			stop = nextFlow == RenderFlowControl.EXIT;

		} while (!stop);

		return;
	}

	public StepContext getApplication() {
		return application;
	}

	/**
	 * Links the new page to the last added one in both directions and gives it the shared context,
	 * so the order of calls fixes the navigation order.
	 */
	private void addPage(IFixPage page) {
		if (pages.isEmpty()) {
			page.setPreviousPage(null);
		} else {
			page.setPreviousPage(pages.get(pages.size() - 1));
			pages.get(pages.size() - 1).setNextPage(page);
		}
		page.setApplication(application);
		pages.add(page);
	}

	public List<IFixPage> getPages() {
		return pages;
	}
	
}
