/*
 * Runs one page of a console wizard: each render call rebuilds the page as a chain of renderers
 * and walks that chain, following the flow value each renderer returns, until a page-level result
 * comes back. Pages form a doubly linked list through their previous and next links, which
 * insertPage and removePage splice; an inserted page takes this page's step context if it has
 * none. showAppDialog prints OK, OK/Cancel or Yes/No prompts and reads the answer from one shared
 * stdin reader, or from an in-memory reader when the dialog carries a silent-mode response.
 * Invalid input recorded through setInvalidInput turns the render result into EXIT.
 */
package com.zallador.plm.sum.client.launcher.installer.cli.pages;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.cli.IFixDialog;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.DialogRenderer;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.IRenderer;
import com.zallador.plm.sum.client.launcher.installer.cli.renderer.RenderFlowControl;
import com.zallador.plm.sum.client.launcher.installer.cli.resources.CLIMessages;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractFixPage implements IFixPage {

	public static final String DATA_PROVRESPONSE = "data_provResponse";
	protected List<IRenderer> renderers = new ArrayList<>();
	protected Map<String, IRenderer> rendererByName = new HashMap<>();
	protected IFixPage previousPage = null;
	protected IFixPage nextPage = null;
	/**
	 * Set through setInvalidInput and checked once the render loop ends; invalidReason supplies
	 * the logged message.
	 */
	protected boolean invalidInput;
	protected String invalidReason;
	/**
	 * Target of a RENDER_NAME result; a renderer sets it through setNextRenderName before
	 * returning that value.
	 */
	protected String nextRenderName;
	protected boolean silent = false;
	protected StepContext application = null;
	/**
	 * One reader is shared by every page, because a BufferedReader reads ahead, so a second
	 * wrapper over System.in would miss bytes the first had already buffered.
	 */
	private static BufferedReader stdinReader = null;

	public AbstractFixPage(boolean silent) {
		this.silent = silent;
	}

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/**
	 * Static, so one map is shared by all page instances rather than held per page.
	 */
	protected static final Map<String, Object> data = new HashMap<String, Object>();

	public RenderFlowControl render() {
		SUMLogger.logDebug("->render");
		// A fresh list means buildPage registers its renderers from scratch on each render;
		// rendererByName is kept, and re-registering a name replaces its entry.
		renderers = new ArrayList<IRenderer>();
		buildPage();
		if (!renderers.isEmpty()) {
			IRenderer bootstrap = renderers.get(0);
			IRenderer current = bootstrap;
			RenderFlowControl nextFlow;
			boolean stop;
			// Example: renderer A returns RENDER_NEXT and has next B, so B becomes current; B
			// returns RENDER_NEXT with no next renderer, so the flow becomes PAGE_NEXT and the
			// loop stops.
			do {
				nextFlow = current.render();
				if (nextFlow == RenderFlowControl.RENDER_NEXT) {
					if (current.getNextRenderer() != null) {
						current = current.getNextRenderer();
					} else {
						nextFlow = RenderFlowControl.PAGE_NEXT;
					}
				} else if (nextFlow == RenderFlowControl.RENDER_BACK) {
					// Moves along the previous link that addRenderer set.
					current = current.getPreviousRenderer();
				} else if (nextFlow == RenderFlowControl.RENDER_INVALID) {
					nextFlow = RenderFlowControl.RENDER_INVALID;
				} else if (nextFlow == RenderFlowControl.RENDER_NAME) {
					nextFlow = RenderFlowControl.RENDER_NAME;
					// Jumps to whichever renderer was registered under nextRenderName, so a
					// renderer can skip ahead or back in the chain.
					current = rendererByName.get(nextRenderName);
				}
				// Only page-level values end the loop; RENDER_INVALID and other renderer-level
				// values leave current unchanged, so the same renderer is rendered again.
				stop = (nextFlow == RenderFlowControl.PAGE_NEXT || nextFlow == RenderFlowControl.PAGE_PREVIOUS
						|| nextFlow == RenderFlowControl.PAGE_INVALID || nextFlow == RenderFlowControl.EXIT
						|| nextFlow == RenderFlowControl.PAGE_HOME);
				// continue while the rendering result stays on renderer level
			} while (!stop);
			// validate runs only when moving forward, so a subclass can veto or redirect the step
			// to the next page.
			if (nextFlow == RenderFlowControl.PAGE_NEXT) {
				nextFlow = validate(nextFlow);
			}
			// The flag is cleared before returning EXIT, so a later render of this page does not
			// inherit the failure.
			if (invalidInput) {
				// something went wrong. Stop processing.
				String msg = invalidReason != null ? invalidReason : "Something went wrong.";
				SUMLogger.error(getClass(), msg);
				invalidInput = false;
				invalidReason = null;
				return RenderFlowControl.EXIT;
			}
			SUMLogger.logDebug("<-render");
			return nextFlow;
		} else
			SUMLogger.logDebug("<-render");
		// A page that adds no renderers is passed over with PAGE_NEXT.
		return RenderFlowControl.PAGE_NEXT;
	};

	/**
	 * Appends the renderer and links it both ways to the previous tail, so the order of
	 * addRenderer calls sets the navigation order; the first renderer gets a null previous link.
	 */
	protected void addRenderer(IRenderer renderer, String name) {
		SUMLogger.logDebug("->addRenderer");
		if (renderers.isEmpty()) {
			renderer.setPreviousRenderer(null);
		} else {
			renderer.setPreviousRenderer(renderers.get(renderers.size() - 1));
			renderers.get(renderers.size() - 1).setNextRenderer(renderer);
		}
		renderer.setPage(this);
		renderer.setName(name);
		renderers.add(renderer);
		rendererByName.put(name, renderer);
		SUMLogger.logDebug("<-addRenderer");
	}

	public IFixPage getPreviousPage() {
		return previousPage;
	}

	public void setPreviousPage(IFixPage previousPage) {
		this.previousPage = previousPage;
	}

	public IFixPage getNextPage() {
		return nextPage;
	}

	public void setNextPage(IFixPage nextPage) {
		this.nextPage = nextPage;
	}

	public IRenderer getRenderer(String name) {
		return rendererByName.get(name);
	}

	public boolean isInvalidInput() {
		return invalidInput;
	}

	public void setInvalidInput(boolean invalid, String reason) {
		this.invalidInput = invalid;
		this.invalidReason = reason;
	}

	public String getInvalidInputReason() {
		return this.invalidReason;
	}

	public String getNextRenderName() {
		return nextRenderName;
	}

	public void setNextRenderName(String nextRenderName) {
		this.nextRenderName = nextRenderName;
	}

	/**
	 * Subclasses add their renderers here through addRenderer; the first one added is where
	 * rendering starts.
	 */
	protected abstract void buildPage();

	@Override
	public RenderFlowControl postPageRendering(RenderFlowControl nextFlow) {
		// default is do nothing
		return nextFlow;
	}

	@Override
	public RenderFlowControl validate(RenderFlowControl nextFlow) {
		// default do nothing
		return nextFlow;
	}

	/**
	 * Example: with pages A and C linked, A.insertPage(B) gives A.next = B, B.next = C, C.previous
	 * = B and B.previous = A.
	 */
	@Override
	public void insertPage(IFixPage pageToInsert) {
		SUMLogger.logDebug("->insertPage");
		IFixPage origNextPage = getNextPage();
		setNextPage(pageToInsert);
		if (origNextPage != null) {
			// from origNext --> new page
			origNextPage.setPreviousPage(pageToInsert);
		}
		// from the new page --> orig next
		pageToInsert.setNextPage(origNextPage);
		// from the new page --> this page
		pageToInsert.setPreviousPage(this);
		if (pageToInsert.getApplication() == null) {
			// take the same application context
			pageToInsert.setApplication(this.getApplication());
		}
		SUMLogger.logDebug("<-insertPage");
	}

	/**
	 * Joins the neighbours of toRemove to each other; the page this is called on plays no part,
	 * and toRemove must have a previous page.
	 */
	public void removePage(IFixPage toRemove) {
		SUMLogger.logDebug("->removePage");
		IFixPage prevPage = toRemove.getPreviousPage();
		IFixPage nextPage = toRemove.getNextPage();
		prevPage.setNextPage(nextPage);
		if (nextPage != null) {
			nextPage.setPreviousPage(prevPage);
		}
		SUMLogger.logDebug("<-removePage");
	}

	public IFixDialog.Response showAppDialog(IFixDialog dialog) {
		return showAppDialog(dialog, null);
	}

	/**
	 * Dispatches on the dialog type; an OK dialog is the only one that prints the label, and any
	 * type without a branch throws.
	 */
	public IFixDialog.Response showAppDialog(IFixDialog dialog, String label) {
		SUMLogger.logDebug("->showAppDialog");
		// write to console
		if (dialog.getType() == IFixDialog.Type.OK) {
			DialogRenderer renderer = new DialogRenderer(dialog.getMessage(), DialogRenderer.Type.OK);
			StringBuilder message = new StringBuilder();
			if (label != null) {
				message.append(label).append('\n');
			}
			message.append(renderer.getRenderMessage());
			// The OK message goes to System.out like the other types, and to the debug log.
			System.out.print(message.toString());
			SUMLogger.logDebug(message.toString());
			// wait for user confirmation and return
			BufferedReader reader = null;
			// The line read is discarded, so any input, end of input or a read error all confirm
			// the dialog.
			reader = getSilentDialogReader(dialog);
			try {
				if (reader == null) {
					reader = getStdinReader();
				}
				reader.readLine();
			} catch (Exception e) {
				SUMLogger.error(getClass(), e.getMessage(), e);
			}
			SUMLogger.logDebug("<-showAppDialog");
			// always return OK
			return IFixDialog.Response.OK;
		} else if (dialog.getType() == IFixDialog.Type.OK_CANCEL) {
			DialogRenderer renderer = new DialogRenderer(dialog.getMessage(), DialogRenderer.Type.OK_CANCEL);
			System.out.print(renderer.getRenderMessage());
			// wait for user confirmation and return
			BufferedReader reader = null;
			reader = getSilentDialogReader(dialog);
			String response = null;
			try {
				if (reader == null) {
					reader = getStdinReader();
				}
				response = reader.readLine();
				if (response != null) {
					response = response.trim();
					// for C as any one response use cancel
					if ((response.length() == 1) && (response.charAt(0) == 'c' || response.charAt(0) == 'C')) {
						SUMLogger.logDebug("<-showAppDialog");
						return IFixDialog.Response.CANCEL;
					}
				}
			} catch (Exception e) {
				SUMLogger.error(getClass(), e.getMessage(), e);
			}
			SUMLogger.logDebug("<-showAppDialog");
			return IFixDialog.Response.OK;
		} else if (dialog.getType() == IFixDialog.Type.YES_NO) {
			IFixDialog.Response dialogRes = null;
			// Loops until a single Y or N is read; end of input answers NO, and a read error
			// re-prompts.
			while (true) {
				DialogRenderer renderer = new DialogRenderer(dialog.getMessage(), DialogRenderer.Type.YES_NO);
				System.out.print(renderer.getRenderMessage());
				// wait for user confirmation and return
				BufferedReader reader = null;
				reader = getSilentDialogReader(dialog);
				String response = null;
				try {
					if (reader == null) {
						reader = getStdinReader();
					}
					response = reader.readLine();
					if (response != null) {
						response = response.trim();
						if ((response.length() == 1) && (response.charAt(0) == 'Y' || response.charAt(0) == 'y')) {
							dialogRes = IFixDialog.Response.YES;
						} else if ((response.length() == 1) && (response.charAt(0) == 'N' || response.charAt(0) == 'n')) {
							dialogRes = IFixDialog.Response.NO;
						} else {
							// Any other answer prints the prompt again; in silent mode the
							// in-memory reader holds Y or N, so the loop ends on its first pass.
							continue;
						}
					} else {
						SUMLogger.logDebug("<-showAppDialog");
						return IFixDialog.Response.NO;
					}
				} catch (Exception e) {
					SUMLogger.error(getClass(), e.getMessage(), e);
					// we need to re-try the request as there is an exception
					continue;
				}
				SUMLogger.logDebug("<-showAppDialog");
				return dialogRes;
			}
		}
		throw new RuntimeException(CLIMessages.getResource("NOT_SUPPORTED"));
	}

	/**
	 * Returns a reader holding the text that the matching branch of showAppDialog parses into the
	 * configured response; YES gives "Y", CANCEL gives "C", and OK gives "OK", which has two
	 * characters and so is never read as a cancel. Returns null when no response is set or the
	 * response does not fit the dialog type, such as YES on an OK dialog.
	 */
	private BufferedReader getSilentDialogReader(IFixDialog dialog) {
		IFixDialog.Response response = dialog.getSilentModeResponse();
		if (dialog.getType() == IFixDialog.Type.OK) {
			// will use to provide OK as response
			if (response != null && response == IFixDialog.Response.OK) {
				// prompt OK is any buffer
				return new BufferedReader(new CharArrayReader("OK".toCharArray()));
			}
		} else if (dialog.getType() == IFixDialog.Type.OK_CANCEL) {
			if (response != null && response == IFixDialog.Response.CANCEL) {
				return new BufferedReader(new CharArrayReader("C".toCharArray()));
			} else if (response != null && response == IFixDialog.Response.OK) {
				return new BufferedReader(new CharArrayReader("OK".toCharArray()));
			}
		} else if (dialog.getType() == IFixDialog.Type.YES_NO) {
			if (response != null && response == IFixDialog.Response.YES) {
				return new BufferedReader(new CharArrayReader("Y".toCharArray()));
			} else if (response != null && response == IFixDialog.Response.NO) {
				return new BufferedReader(new CharArrayReader("N".toCharArray()));
			}
		}
		return null;
	}

	/**
	 * Synchronized so concurrent first callers still create only one reader; input is decoded as
	 * UTF-8.
	 */
	private static synchronized BufferedReader getStdinReader() throws UnsupportedEncodingException {
		if (stdinReader == null) {
			stdinReader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		}
		return stdinReader;
	}

	@Override
	public void setApplication(StepContext application) {
		this.application = application;
	}

	@Override
	public StepContext getApplication() {
		return this.application;
	}

}
