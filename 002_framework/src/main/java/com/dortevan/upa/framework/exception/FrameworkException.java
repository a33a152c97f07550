package com.dortevan.upa.framework.exception;

/**
 * A class used to represent an exception raised by the framework 
 * This class extends {@link java.lang.Exception} and contains 
 * an error code identifying the error.
 */
public class FrameworkException 
extends Exception
{
	public static final int NO_BUFFERS = -3;
	public static final int INVALID_USAGE = -6;
	public static final int UNKNOWN_TUNNELSTREAM = -1024;
	public static final int MISSING_REQUIRED_CONFIG = -1023;
	public static final int INVALID_ARGUMENT = -1022;
	public static final int SERVICE_UNAVAILABLE = -1021;
	public static final int SUBMIT_FAILED = -1020;
	public static final int DUPLICATE_STREAM = -1019;
	public static final int ENCODE_FAILED = -1018;
	public static final int RUNTIME_ERROR = -1017;

	private int errorCode = 0;
	
	/**
	 * Instantiates a new framework exception.
	 *
	 * @param message the message
	 */
	public FrameworkException(String message)
	{
		super(message);
	}
	
	/**
	 * Instantiates a new framework exception.
	 *
	 * @param message the message
	 * @param errorCode the error code
	 */
	public FrameworkException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Instantiates a new framework exception.
	 *
	 * @param throwable the throwable
	 */
	public FrameworkException(Throwable throwable)
	{
		super(throwable.getMessage(), throwable);
	}
	
	/**
	 * Returns error code of the exception.
	 *
	 * @return error code
	 */
	public int getErrorCode()
	{
		return errorCode;
	}	

	/**
	 * Sets the error code of the exception.
	 *
	 * @param errorCode the error code
	 */
	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}
}
