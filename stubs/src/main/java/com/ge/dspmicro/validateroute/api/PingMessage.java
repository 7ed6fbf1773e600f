// Stand-in for the platform's route validation API (com.ge.dspmicro.validateroute.api), written from its callers in this project.
package com.ge.dspmicro.validateroute.api;

import java.util.Map;

public class PingMessage implements IPingMessage
{
	private final Map<String, Object> params;
	private final IPongNotification pongNotification;

	public PingMessage(Map<String, Object> params, IPongNotification pongNotification)
	{
		this.params = params;
		this.pongNotification = pongNotification;
	}

	public Map<String, Object> getParams()
	{
		return params;
	}

	public IPongNotification getPongNotification()
	{
		return pongNotification;
	}

	/**
	 * Hands the hop's pong to the notification.
	 */
	public void pong(String hopName, PongMessage.PongStatus status, String message)
	{
		pongNotification.pongReceived(new PongMessage(hopName, status, message));
	}
}
