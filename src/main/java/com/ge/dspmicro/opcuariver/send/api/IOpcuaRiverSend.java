package com.ge.dspmicro.opcuariver.send.api;

import com.ge.dspmicro.river.api.IRiverSend;

import java.util.UUID;

/**
 * River sender that is addressed by name. OpcuaRiverPing picks an instance whose getRiverName
 * equals the ping's "river" parameter.
 */
public interface IOpcuaRiverSend extends IRiverSend
{
	public final static String SERVICE_PID = "com.ge.dspmicro.opcuariver.send";
	
	/**
	 * Send the specified request
	 * 
	 * @param request
	 * @return future transfer id
	 * @throws RiverException
	 */
	public UUID send(OpcuaRiverSendRequest request);

	/**
	 * @return the river config object associated with this river
	 */
	public IOpcuaRiverConfig getRiverConfig();
}
