package com.zallador.plm.sd.provision;

import com.wm.distman.install.ProvisioningException;

public class CompositeProvisioningAction extends ProvisioningActionBase {

	protected ProvisioningActionFlow actions = new ProvisioningActionFlow();
	
	@Override
	public void init(ProvisioningActionContext context) throws ProvisioningException {
		super.init(context);
		actions.setSession( getSession() );
	}
	
	/**
	 * Initializes sub-actions. Called from doRun() before validateState and runActions.
	 * 
	 * @throws ProvisioningException
	 */
	protected void initActions( ProvisioningActionFlow actions ) throws ProvisioningException {
		
	}
	
	@Override
	protected void doRun() throws ProvisioningException {
	// Sub-actions are added first so that validateState can check the flow they build.
	this.initActions( getActions() );
	try {
	    this.validateState();
	}catch (IllegalStateException e) {
	    // validateState signals a bad state with IllegalStateException; it is wrapped so that
	    // callers only have to handle ProvisioningException.
	    throw new ProvisioningException( "The action is not in valid state", e );
	}
	this.runActions();		
	}
	public ProvisioningActionFlow getActions() { return actions; }

	/**
	 * Runs the actions and throws up an exception of the run fails.
	 * 
	 * @throws ProvisioningException
	 */
	protected void runActions() throws ProvisioningException {
		this.actions.run();
		// The flow records a failure instead of throwing it, so the last error is checked and
		// rethrown here.
		if( actions.lastError() != null )
			throw new ProvisioningException(
					"ActionFlow's execution generated an error",
					actions.lastError());
	}

    /**
     * Clears the action flow and allows the action to be used again.
     */
	protected void resetFlow() throws ProvisioningException {
		actions.clear();
	}
	
	/**
	 * Checks the validity of the state needed to perform the actions of this flow.
	 * Called from {@link #doRun()}, before the actions are run. 
	 * 
	 * @throws {@link IllegalStateException} if the action is not in a valid state.
	 */
	protected void validateState() throws ProvisioningException {
	}

	protected void runActionsAndResetFlow() throws ProvisioningException {
        // The flow is cleared only if it ran without error, because runActions throws before the
        // reset.
        this.runActions();
        this.resetFlow();
    }

}
