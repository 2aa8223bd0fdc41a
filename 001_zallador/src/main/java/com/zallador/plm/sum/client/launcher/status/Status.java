package com.zallador.plm.sum.client.launcher.status;

/**
 * Plain {@link IStatus}: the code, message and exception a step reports, with the name of the
 * class that produced it. The status is OK only when its code is {@link Code#OK}.
 */
public class Status implements IStatus {

	private final String sourceClassName;
	private final Code code;
	private final String message;
	private final Throwable exception;

	public Status(String sourceClassName, Code code, String message, Throwable exception) {
		this.sourceClassName = sourceClassName;
		this.code = code;
		this.message = message;
		this.exception = exception;
	}

	public Status(String sourceClassName, Code code, String message) {
		// Without an exception, getException returns null.
		this(sourceClassName, code, message, null);
	}

	public Status(Class<?> sourceClass, Code code, String message, Throwable exception) {
		// Only the simple name is stored, so same-named classes of different packages report the
		// same source.
		this(sourceClass.getSimpleName(), code, message, exception);
	}

	@Override
	public Code getCode() {
		return code;
	}

	@Override
	public Throwable getException() {
		return exception;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getSourceClassName() {
		return sourceClassName;
	}

	@Override
	public boolean isOK() {
		// Any other code makes the status not OK, whatever its message.
		return code == Code.OK;
	}

	@Override
	public String toString() {
		return sourceClassName + ": " + code + " (" + code.getCodeID() + ") " + message;
	}
}
