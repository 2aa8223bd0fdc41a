package com.zallador.plm.sum.client.launcher.status;

/**
 * Outcome of a launcher step: a Code, an optional exception, a message and the name of the class
 * that produced the status.
 */
public interface IStatus
{

    /**
     * Return the Code which this <code>IStatus</code> gives details for.
     *
     * @return the Code for this <code>IStatus</code> object
     */

    Code getCode();

    /**
     * Return the exception which this {@code IStatus} gives details for.
     *
     * @return the Throwable for this {@code IStatus} object or {@code null}
     * if no exception is associated with this status object.
     */
    Throwable getException();

    /**
     * Returns a message describing the outcome represented by this status.
     *
     * @return the message
     */

    String getMessage();

    /**
     * Name of the class that produced this status, which lets callers tell where it came from.
     */
    String getSourceClassName();

    /**
     * Returns whether this status indicates everything is okay.
     *
     * @return {@code true} if this status is OK, and {@code false} otherwise
     */

    boolean isOK();

}
