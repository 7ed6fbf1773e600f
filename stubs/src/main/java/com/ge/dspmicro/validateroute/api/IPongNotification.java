// Stand-in for the platform's route validation API (com.ge.dspmicro.validateroute.api), written from its callers in this project.
package com.ge.dspmicro.validateroute.api;

/**
 * The caller's callback that receives the pongs of its ping.
 */
public interface IPongNotification
{
	public void pongReceived(PongMessage pongMessage);
}
