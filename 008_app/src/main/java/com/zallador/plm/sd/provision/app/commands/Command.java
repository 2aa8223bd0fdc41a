package com.zallador.plm.sd.provision.app.commands;

import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.provision.app.components.IComponent;
import com.zallador.plm.sd.provision.app.internal.ConsoleUtils;

import org.eclipse.core.runtime.IStatus;

/**
 * An abstract implementation of a (console) command.
 * 
 */
public abstract class Command {

	/** The components. */
	private IComponent[] components;
	
	/** The consoleUtils. */
	private ConsoleUtils consoleUtils;
	
	/** The result. */
	private StringBuilder result;
	
	/** Should format output */
	private boolean shouldFormatOutput;

	
	/**
	 * This operation is invoked by init(IComponent...); specific commands
	 * implement it to execute their own initialization.
	 * 
	 * @return 'true' if initialization succeeded and 'false' otherwise
	 */
	protected abstract boolean init();

	
	/**
	 * Gets the component from the list
	 * 
	 * @param clazz
	 * @return the component
	 */
	protected IComponent getComponent(Class<?> clazz) {
		// The first component whose class is the requested type or a subtype wins, so the order of
		// the components passed to init matters; the result is null when nothing matches or init
		// has not run.
		IComponent result = null;
		
		if ( this.components != null ) {
			for ( IComponent component : this.components ) {
				if ( clazz.isAssignableFrom(component.getClass()) ) {
					result = component;
					break;
				}
			}			
		}
		
		return result;		
	}	
	
	
	/**
	 * Gets the plugin id.
	 *
	 * @return the plugin id
	 */
	protected String getPluginId() {
		return "com.zallador.plm.sd.provision.app";
	}
	
	
	/**
	 * Should format output.
	 *
	 * @return true, if successful
	 */
	protected boolean shouldFormatOutput() {
		return this.shouldFormatOutput;
	}
	
	
	/**
	 * Gets the console utils.
	 *
	 * @return the console utils
	 */
	protected ConsoleUtils getConsoleUtils() {
		return this.consoleUtils;
	}
	
	
	/**
	 * Append result.
	 *
	 * @param string the string
	 */
	protected void appendResult(String string) {
		this.result.append(string);
	}
	
	
	
	/**
	 * Append result.
	 *
	 * @param symbol the symbol
	 */
	protected void appendResult(final char symbol) {
		this.result.append(symbol);
	}
	
	
	/**
	 * Gets the result builder.
	 *
	 * @return the result builder
	 */
	protected StringBuilder getResultBuilder() {
		return this.result;
	}
	
	
	/**
	 * Gets the result.
	 *
	 * @return the result
	 */
	protected String getResult(){
		return this.result.toString();
	}
	
	/**
	 * This operation contains the business logic of the command.
	 * 
	 * @param parameters
	 *            - the parameters to execute the command
	 * @return an IStatus instance indicating success/failure
	 */
	public abstract IStatus execute(Parameters parameters);

	
	
	/**
	 * Executes the initialization (internal) for the command along any
	 * initialization (external) as defined by subclasses.
	 * 
	 * @param components
	 *            the components
	 * @return the result of the subclass initialization
	 */
	public boolean init(final IComponent... components) {
		// The array is stored as a copy, so later changes to the caller's array are not seen here.
		this.components = CollectionUtils.getCopyOfArray(components);
		
		// The utilities and the result buffer are reset on every init, before the subclass init
		// runs, so subclasses can already use them.
		this.consoleUtils = new ConsoleUtils();
		this.result = new StringBuilder();
		
		return this.init();
	}


	/**
	 * Sets the format output.
	 *
	 * @param formatOutput the new format output
	 */
	public void setFormatOutput(final boolean formatOutput) {
		this.shouldFormatOutput = formatOutput;		
	}
	
}
