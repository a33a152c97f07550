package com.dortevan.upa.framework.exception;

/**
 * The framework memory exception.
 */
public class FrameworkMemoryException extends FrameworkException
{
	/**
	 * Instantiates a new framework memory exception.
	 */
	public FrameworkMemoryException()
	{
		super("Unable to allocate memory for encoder.");
	}
	
	/**
	 * Instantiates a new framework memory exception.
	 *
	 * @param message the exception notice message
	 */
	public FrameworkMemoryException(String message)
	{
		super(message);
	}
	
	/**
	 * Instantiates a new framework memory exception.
	 *
	 * @param throwable the throwable
	 */
	public FrameworkMemoryException(Throwable throwable)
	{
		super(throwable);
	}

}
