package com.zallador.plm.sd.provision.app.commands;

/**
 * An abstraction of {@link Command}'s parameter. Provides information about:
 * <ul>
 * <li>parameter's name</li>
 * <li>verbose description of parameter's use</li>
 * <li>value</li>
 * <li>whenever the parameter is required or not by the command</li>
 * </ul>
 * 
 */
public class Parameter {

	/** The name. */
	private String name;
	
	/** The description. */
	private String description;
	
	/** The value. */
	private String value;
	
	/** The required. */
	private boolean required = true;
	
	

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param paramData
	 *            the parameter data
	 */
	public Parameter(final String... paramData) {
		// The values are positional as name, description and required; any value left out stays
		// null, and required stays true.
		if ( paramData.length > 0 ) {
			this.name = paramData[0];
			
			if ( paramData.length > 1 ) {
				this.description = paramData[1];
				if ( paramData.length > 2 ) {
					// parseBoolean treats any text other than "true", ignoring case, as false, so
					// for example "yes" makes the parameter optional.
					this.required = Boolean.parseBoolean(paramData[2]);
				}
			}
		}
	}
	
	/**
	 * Gets the parameter's name.
	 * 
	 * @return name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Retrieve parameter's description.
	 * 
	 * @return description
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Returns whenever the parameter is required
	 * 
	 * @return true if parameter is required or false otherwise
	 */
	public boolean isRequired() {
		return this.required;
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            the value to be set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Gets the value.
	 * 
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder message = new StringBuilder();
		// A null name or description prints as "null".
		message.append(this.getName()).append(" <").append(this.getDescription()).append('>');
		if ( this.required ) {
			message.append(" - required.");
		} else {
			message.append(" - optional.");
		}
		return message.toString();
	}
	
}
