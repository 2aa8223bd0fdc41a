package com.zallador.plm.spm.install;

import com.wm.distman.install.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Callback surface for the object that owns the install steps; STEP handlers report through these
 * methods.
 */
public interface ISPMInstallSteps {
	
	void printError(String _message);

	void printWarning(String _message);

	void printInfo(String _message);

	void printDebug(String _message);

	void registerError(String _message);
	
	void registerErrorWithBundle(String _bundleKey, String[] params);

	public String getPanelID();

	/**
	 * Enumerator representing the method which handles installation step.
	 */
	public enum STEP {
		/**
		 * The first value is the label used in log messages and errors; the second names the
		 * owner's handler method.
		 */
		INIT_PROFILE("InitProfile", "initProfile"),
		CREATE_PROFILE("CreateProfile", "createProfile"),
		DELETE_PROFILE("DeleteProfile", "deleteProfile"),
		GET_INSTALLED_FEATURES("GetInstalledFeatures", "getInstalledFeatures"),
		INSTALL_SERVICE("InstallService", "installService"),
		UNINSTALL_SERVICE("UninstallService", "uninstallService"),
		STOP_PRODUCT("StopProduct", "stopProduct"),
		LOAD_CONFIG("LoadConfig", "loadConfig"),
		STORE_CONFIG("StoreConfig", "storeConfig"),
		CONFIGURE("Configure", "configure"),
		CONFIGURE_CUSTOM_JAVA_SETTINGS("ConfigureCustomJavaSettings", "configureCustomJavaSettings"),
		CONFIG_BUNDLES("ConfigBundles", "configBundles"),
		COPY_ADDITIONAL_FILES("CopyAdditionalFiles", "copyAdditionalFiles"),
		CREATE_SUDO_RC_SCRIPT("CreateSudoRcScript", "createSudoRcScript"),
		REGISTER_START_STOP("RegisterStartStop", "registerStartStop");

		private int id;
		private String method;
		private Object callObject;
		private Method callMethod;
		private String labelId;
		private boolean install;
		/**
		 * Both of these fields live on the enum constant, so they carry over from one run to the
		 * next and are shared by every Steps list that contains the constant.
		 */
		private Throwable invokationFailReason = null;
		private boolean isSkipped = false;

		STEP(String labelId, String method) {
			this.labelId = labelId;
			this.method = method;
		}

		/**
		 * @throws NoSuchMethodException
		 * @throws SecurityException 
		 * 
		 */
		public STEP init(int id, boolean install, Object callObject)
				throws SecurityException, NoSuchMethodException {
			this.id = id;
			this.install = install;
			this.callObject = callObject;
			try {
				// The handler must be a public method on the caller named after the step and
				// taking a single STEP argument; both lookup failures are logged here and passed
				// on to the caller, so the step is not added.
				this.callMethod = callObject.getClass().getMethod(method,
						new Class[] { this.getClass() });
			} catch (SecurityException e) {
				DebugLog.printStackTrace(e);
				throw e;
			} catch (NoSuchMethodException e) {
				DebugLog.printStackTrace(e);
				throw e;
			}
			return this;
		}

		/**
		 * Invokes step's method of the associated owner object. After the
		 * invokation checks whether step was skipped or not, and returns
		 * <code>true</code> if skipped, the method's result otherwise
		 * (<code>false</code> if the invocation failed).
		 * 
		 */
		public boolean invoke() {
			// The owner object must implement ISPMInstallSteps, or this cast throws
			// ClassCastException before the handler is called.
			ISPMInstallSteps callInstance = (ISPMInstallSteps) callObject;
			callInstance.printInfo(callObject.getClass().getSimpleName()
					+ "> Invoke step " + labelId);
			try {
				// The handler must return boolean or Boolean; a null return throws
				// NullPointerException here, which none of the catch clauses handle.
				boolean res = ((Boolean) callMethod.invoke(callObject,
						new Object[] { this })).booleanValue();
				// The handler runs first and may call skip() on itself; a skipped step reports
				// success whatever the handler returned.
				if (!isSkipped) {
					return res;
				} else {
					callInstance.printInfo(callObject.getClass()
							.getSimpleName()
							+ "> Step "
							+ labelId
							+ " is skipped.");
					return true;
				}
			} catch (IllegalArgumentException e) {
				callInstance.printError(callObject.getClass().getSimpleName() + "> IllegalArgumentException: " + e.getMessage());
				DebugLog.printStackTrace(e);
			} catch (IllegalAccessException e) {
				callInstance.printError(callObject.getClass().getSimpleName() + "> IllegalAccessException: " + e.getMessage());
				DebugLog.printStackTrace(e);
			} catch (InvocationTargetException e) {
				callInstance.printError(callObject.getClass().getSimpleName() + "> InvocationTargetException: " + e.getMessage());
				// Only a failure thrown inside the handler is kept as the fail reason; argument or
				// access errors return false with no reason recorded.
				invokationFailReason = e.getCause();
				DebugLog.printStackTrace(e);
				DebugLog.printStackTrace(e.getCause());
			}
			return false;
		}
		
		/**
		 * @return order (1-based) ID of the step.
		 */
		public int getId() {
			return id;
		}
		
		/**
		 * @return label ID of the step
		 */
		public String getLabelId() {
			return labelId;
		}

		/**
		 * @return install flag
		 */
		public boolean isInstall() {
			return install;
		}

		public void setFailReason(Throwable reason) {
			this.invokationFailReason = reason;
		}
		
		public Throwable getFailReason() {
			return this.invokationFailReason;
		}
		
		public boolean hasFailReason() {
			return this.invokationFailReason != null;
		}
		
		/**
		 * Mark the current step as skipped, i.e. its main body will not be
		 * executed.
		 */
		public void skip() {
			// Once set, the flag is never cleared, so later invocations of the same constant also
			// count as skipped.
			this.isSkipped = true;
		}
	}
	
	/**
	 * List of steps; elements are looked up by the number of work units left.
	 */
	public class Steps extends ArrayList<STEP> {
		private static final long serialVersionUID = 1244956179434370160L;

		private Object caller;

		private boolean install;

		public Steps(Object caller, boolean install) {
			this.caller = caller;
			this.install = install;
		}

		@Override
		public STEP get(int index) {
			// The index counts work units left, not position: with 5 steps, get(5) returns the
			// first added step and get(1) the last; get(0) or an index above size() throws
			// IndexOutOfBoundsException.
			return super.get(this.size() - index);
		}

		@Override
		public boolean add(STEP step) {
			ISPMInstallSteps callerInstance = (ISPMInstallSteps) caller;
			try {
				// The id is assigned before the element is added, so it is 1-based in insertion
				// order and matches the value get() expects when counting down from size().
				return super.add(step.init(this.size() + 1, this.install,
						this.caller));
			} catch (SecurityException e) {
				callerInstance.registerErrorWithBundle(
						"AddStepFailed.error",
						new String[] { step.getLabelId(),
								caller.getClass().getName(), e.getMessage() });
				DebugLog.printStackTrace(e);
				return false;
			} catch (NoSuchMethodException e) {
				callerInstance.registerErrorWithBundle(
						"AddStepFailed.error",
						new String[] { step.getLabelId(),
								caller.getClass().getName(), e.getMessage() });
				DebugLog.printStackTrace(e);
				return false;
			}
		}
	}

}
