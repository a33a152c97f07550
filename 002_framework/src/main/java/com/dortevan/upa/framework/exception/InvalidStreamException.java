package com.dortevan.upa.framework.exception;

/**
 * An exception thrown when an invalid stream id is specified.
 */
public class InvalidStreamException extends FrameworkException
{
	/**
	 * Instantiates a new invalid stream exception.
	 */
	public InvalidStreamException()
	{
		super("Invalid stream id passed to API. Stream is closed?");
	}

	/**
	 * Instantiates a new invalid stream exception.
	 *
	 * @param message the exception notice message
	 */
	public InvalidStreamException(String message)
	{
		super(message);
	}

}
