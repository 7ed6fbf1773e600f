// Stand-in for the platform's route validation API (com.ge.dspmicro.validateroute.api), written from its callers in this project.
package com.ge.dspmicro.validateroute.api;

import java.util.List;
import java.util.Map;

/**
 * A route that answers pings, each hop with a pong.
 */
public interface IValidateRoute
{
	public String getRouteName();

	public List<ParameterDescription> getParameterDescriptions();

	public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification);

	public void ping(IPingMessage pingMessage);
}
