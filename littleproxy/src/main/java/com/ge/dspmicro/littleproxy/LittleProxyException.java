package com.ge.dspmicro.littleproxy;

/**
 * Base Runtime Exception for the little proxy service.
 * 
 */
public class LittleProxyException extends RuntimeException {

	/**
	 * Default Constructor
	 */
	public LittleProxyException() {
		super();
	}

	/**
	 * Error Message Constructor
	 * @param message Error message
	 */
	public LittleProxyException(String message) {
		super(message);
	}

	/**
	 * Error Message and Cause Constructor
	 * @param message Error message
	 * @param cause Throwable
	 */
	public LittleProxyException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Cause Constructor
	 * @param cause Throwable
	 */
	public LittleProxyException(Throwable cause) {
		super(cause);
	}

	
	
	private static final long serialVersionUID = 1L;

}
