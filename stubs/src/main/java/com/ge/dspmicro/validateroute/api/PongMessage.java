// Stand-in for the platform's route validation API (com.ge.dspmicro.validateroute.api), written from its callers in this project.
package com.ge.dspmicro.validateroute.api;

public class PongMessage
{
	public enum PongStatus
	{
		SUCCESSFUL, FAILED
	}

	private final String hopName;
	private final PongStatus status;
	private final String message;

	public PongMessage(String hopName, PongStatus status, String message)
	{
		this.hopName = hopName;
		this.status = status;
		this.message = message;
	}

	public String getHopName()
	{
		return hopName;
	}

	public PongStatus getStatus()
	{
		return status;
	}

	public String getMessage()
	{
		return message;
	}
}
