// Stand-in for the platform's river API (com.ge.dspmicro.river.api), written from its callers in this project.
package com.ge.dspmicro.river.api;

public class RiverException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RiverException(String message)
	{
		super(message);
	}

	public RiverException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
