package com.zallador.plm.sd.provision;

import com.wm.distman.install.ProvisioningException;

/**
 * <p>
 * Base class for Provisioning actions. It's recommended for implementors of any
 * {@link ProvisioningAction} to derive from this class.
 * </p>
 *
 */
public abstract class ProvisioningActionBase implements ProvisioningAction {

	/** last error during processing this action */
	protected ProvisioningException lastError;
	
	/** action context */
	protected ProvisioningActionContext context;

	/**
	 * Runs <code>doRun()</code> and keeps a thrown ProvisioningException as the last error.
	 */
	@Override
	public void run() {
		try {
			doRun();
		} catch (ProvisioningException ex) {
			// lastError is only overwritten on a later failure, never cleared after a success.
			this.lastError = ex;
		}
	}

	@Override
	public ProvisioningException lastError() {
		return lastError;
	}

	/**
	 * Initialize action
	 */
	@Override
	public void init(ProvisioningActionContext context) throws ProvisioningException {
		// A null context fails immediately with IllegalArgumentException, so later accessors can
		// rely on assertInitialized.
		if (context == null) {
			throw new IllegalArgumentException("session cannot be null");
		}

		this.context = context;
	}

	/**
	 * @return action execution context
	 */
	public ProvisioningActionContext getContext() { return this.context; }
	
	/**
	 * @return current Provisioning session.
	 */
	public ProvisioningSession getSession() {
		assertInitialized();
		ProvisioningActionContext ctx = this.getContext();
		if (ctx == null) {
			throw new IllegalStateException("context is null");
		}

		return ctx.getSession();
	}

	/**
	 * Executes an action.
	 * 
	 * @throws ProvisioningException
	 */
	protected abstract void doRun() throws ProvisioningException;

	/**
	 * @return current Provisioning connection.
	 */
	public ProvisioningConnection getConnection() {
		assertInitialized();
		ProvisioningSession session = this.getSession();
		if (session == null) {
			throw new IllegalStateException("session is null");
		}

		return session.getConnection();
	}

	/**
	 * @return action target endpoint.
	 */
	public ProvisioningEndpoint getTarget() {
		assertInitialized();
		ProvisioningConnection cnn = this.getConnection();
		if (cnn == null) {
			throw new IllegalStateException("connection is null");
		}

		return cnn.getTarget();
	}

	/**
	 * @return action source endpoint.
	 */
	public ProvisioningEndpoint getSource() {
		assertInitialized();
		ProvisioningConnection cnn = this.getConnection();
		if (cnn == null) {
			throw new IllegalStateException("connection is null");
		}

		return cnn.getSource();
	}

	/**
	 * Gets the action input argument as specified class.
	 * 
	 * @param type class of returned argument
	 * @return argument as object of provided type
	 * @throws ProvisioningException
	 */
	public <T> T getInput(Class<T> type) throws ProvisioningException {
		ProvisioningActionContext ctx = this.getContext();
		if (ctx == null) {
			throw new IllegalStateException("context is null");
		}

		// The final flag is passed through to the context lookup unchanged.
		Object val = ctx.getProperty(ProvisioningAction.PARAM_INPUT, type, true);
		// A null type or a missing value returns null, and a value of the wrong type throws
		// IllegalArgumentException.
		if (type != null && val != null) {
			if (type.isAssignableFrom(val.getClass())) {
				return (T) val;
			}
			throw new IllegalArgumentException(String.format(
					"input is of type %s, but %s is being required",
					type.getName(), val.getClass().getName()));
		}
		return null;
	}

	/**
	 * Assigns result object. Result object is returned by action execution.
	 * 
	 * @param result object to serve as result.
	 */
	protected void assignResult(Object result) {
		// Results can be assigned only after init. This also applies on the empty product path in
		// doRun.
		assertInitialized();
		ProvisioningActionContext ctx = this.getContext();
		if (ctx == null) {
			throw new IllegalStateException("context is null");
		}

		ctx.setProperty(ProvisioningAction.PARAM_RESULT, result);
	}

	/**
	 * Checks wether action context is initialized
	 */
	public void assertInitialized() {
		if (this.context == null) {
			throw new IllegalStateException("context is not initialized");
		}
	}
}
