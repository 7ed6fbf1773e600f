package com.ge.dspmicro.opcuariver.send.api;

import java.util.UUID;

/**
 * Interface to the OpcuaRiverSend config
 *
 */
public interface IOpcuaRiverConfig
{
	/**
	 * Keys looked up in the configuration table. The river id value must parse as a UUID string.
	 */
	public final static String PROPKEY_RIVER_ID = "com.ge.dspmicro.opcuariver.send.river.uuid";
	public final static String PROPKEY_RIVER_NAME = "com.ge.dspmicro.opcuariver.send.river.name";
	public final static String PROPKEY_OPCUA_SERVER_NAME	= "com.ge.dspmicro.opcuariver.send.opcua.server.name";
    
	
	/**
	 * @return the riverId associated with this river
	 */
	public UUID getRiverId();
	
	/**
	 * @return the name of this river
	 */
	public String getName();
	
    /**
     * @return the OPC/UA server name that this river points to
     */
    public String getOpcuaServerName();
}
