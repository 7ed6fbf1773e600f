// Stand-in for the platform's route validation API (com.ge.dspmicro.validateroute.api), written from its callers in this project.
package com.ge.dspmicro.validateroute.api;

import java.util.Map;

public interface IPingMessage
{
	public Map<String, Object> getParams();

	public IPongNotification getPongNotification();

	public void pong(String hopName, PongMessage.PongStatus status, String message);
}
