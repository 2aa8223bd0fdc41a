package com.zallador.plm.sd.provision.app.commands;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.app.messages.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.osgi.util.NLS;

/**
 * Parameters used on a command. An utility class that provides an abstraction
 * for setting and retrieving parameter values. Within a single command each
 * parameter has a distinct name which forms the base of this abstraction.
 * 
 */
public class Parameters {

    /**
     * Replaces the values of the password keys in the log output.
     */
    private static final String MASK = "******";

    /** Whether the command can be used from the command line. */
    private boolean commandLineUsage;

    /** The command parameters. */
    private List<Parameter> parameters;

    /** The command arguments. */
    private String[] values;

    /** A logger. */
    private static final Logger logger = LoggerFactory.getLogger(Parameters.class);

    /**
     * Signals a missing value for the required command parameter requested.
     * 
     * @param argumentName
     *            the name of the missing parameter
     * @throws CoreException
     */
    private void missingArgument(String argumentName) throws CoreException {
        throw new ProvisionException(NLS.bind(Messages.Missing_Required_Parameter, argumentName));
    }

    /**
     * Creates a new instance of this class.
     * 
     * @param commandLineUsage
     *            indicates if a command can work with command line
     * @param parameters
     *            the array with parameters to be set
     */
    public Parameters(boolean commandLineUsage, Parameter... parameters) {
        // The list is a fixed-size view over the array passed in, so add and remove are not
        // supported.
        this.parameters = Arrays.asList(parameters);
        this.commandLineUsage = commandLineUsage;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder message = new StringBuilder();
        // Command-line usage adds a second listing with "--" prefixes ahead of the plain listing.
        if (this.commandLineUsage) {
            message.append("\t    ").append(Messages.Parameters_cmd_title);
            appendParameters(true, message);
        }
        message.append("\t    ").append(Messages.Parameters_title);
        appendParameters(false, message);
        return message.toString();
    }

    /**
     * Append parameters.
     * 
     * @param addDash
     *            the add dash
     * @param message
     *            the message
     */
    private void appendParameters(final boolean addDash, final StringBuilder message) {
        for (Parameter parameter : this.parameters) {
            message.append("\t\t");
            if (addDash) {
                message.append("--");
            }
            message.append(parameter.toString()).append('\n');
        }
    }

    /**
     * Has params.
     * 
     * @return true, if successful
     */
    public boolean hasParams() {
        return this.parameters != null && !this.parameters.isEmpty();
    }

    /**
     * Checks for command line support.
     * 
     * @return true, if successful
     */
    public boolean hasCommandLineSupport() {
        return this.commandLineUsage;
    }

    /**
     * Sets all parameters' values from the props object.
     * 
     * @param props
     *            the props
     * @return true, if successful
     * @throws CoreException
     *             the exception
     */
    public boolean setValues(Properties props) throws CoreException {
        boolean shouldFormatOutput = false;

        logger.info("Input values...");
        // The casts assume string keys and values; a non-string entry throws ClassCastException.
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            logParameters((String) entry.getKey(), (String) entry.getValue());
        }
        logger.info("-----------------------------------------------------");

        // The values are collected in the order of the parameters, not the order of the
        // properties, and blank ones are skipped.
        List<String> list = new ArrayList<String>(this.parameters.size());

        logger.info("Adding values for command parameters...");
        for (Parameter parameter : this.parameters) {
            String paramName = parameter.getName();
            String value = props.getProperty(paramName);

            logParameters(paramName, value);

            // Blank or whitespace-only values are treated as absent and leave the previous value
            // in place.
            if (value != null && !value.trim().isEmpty()) {
                parameter.setValue(value);
            }

            // The format-output parameter is never added to the values and never reported as
            // missing, even when it is marked required.
            if (Messages.Param_FORMATOUTPUT.equals(paramName)) {
                shouldFormatOutput = Boolean.parseBoolean(props.getProperty(paramName));
            } else if (value != null && !value.trim().isEmpty()) {
                list.add(value);
            } else if (parameter.isRequired()) {
                // The first missing required parameter throws, so the values array is not updated
                // for this call.
                this.missingArgument(paramName);
            }
        }

        this.values = list.toArray(new String[list.size()]);

        return shouldFormatOutput;
    }

    /**
     * Log parameters.
     * 
     * @param key
     *            the key
     * @param value
     *            the value
     */
    private void logParameters(String key, String value) {
        // Only these two exact key names are masked; every other value is logged as given.
        if ("password".equals(key) || "proxyPassword".equals(key)) {
            value = Parameters.MASK;
        }
        logger.info("Key: " + key + " value: " + value);
    }

    /**
     * Gets the parameters' map with current values.
     * 
     * @return the parameters map
     */
    public final HashMap<String, String> getParamsMap() {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        for (Parameter param : this.parameters) {
            paramsMap.put(param.getName(), param.getValue());
        }
        return paramsMap;
    }

    /**
     * Gets the parameters.
     * 
     * @return the parameters
     */
    public final List<Parameter> getParams() {
        // A copy is returned, so callers cannot change the fixed list; a null list is returned as
        // null.
        return this.parameters != null ? new ArrayList<Parameter>(this.parameters) : this.parameters;
    }

    /**
     * Gets the values.
     * 
     * @return the values
     */
    public final List<String> getValues() {
        // This throws NullPointerException if setValues has not completed, because the values
        // array is still null then.
        return Collections.unmodifiableList(Arrays.asList(this.values));
    }

    /**
     * Gets the values as String.
     * 
     * @return the values String
     */
    public final String getValuesString() {
        StringBuilder sbValues = new StringBuilder();

        for (String value : this.values) {
            sbValues.append(value);
            sbValues.append(',');
        }
        // The trailing comma is removed, so "a,b," becomes "a,b"; an empty array gives "".
        if (sbValues.length() > 0) {
            sbValues.delete(sbValues.length() - 1, sbValues.length());
        }

        return sbValues.toString();
    }

}
