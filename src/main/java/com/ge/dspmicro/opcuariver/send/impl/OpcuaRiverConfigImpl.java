/*
 * Reads the river settings from a string table given to the constructor. The river id must be a
 * UUID string and the river name must be non-empty. If either is missing, the constructor logs and
 * throws a RiverException, so no half-built config is returned. The OPC/UA server name is
 * optional: when it is absent, a warning is logged and the value stays null.
 */
package com.ge.dspmicro.opcuariver.send.impl;

import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverConfig;
import com.ge.dspmicro.river.api.RiverException;

import java.util.Hashtable;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpcuaRiverConfigImpl implements IOpcuaRiverConfig
{
	protected static Logger _logger = LoggerFactory.getLogger(OpcuaRiverConfigImpl.class);
	private static OpcuaRiverResources _resources = OpcuaRiverResources.getInstance();

	private UUID riverId;
	private String riverName;
	private String opcuaServerName;
	
	public OpcuaRiverConfigImpl(Hashtable<String, String> config)
	{
		// The id is checked before the name, so when both are missing only the id error is
		// reported.
		setRiverId(config.get(IOpcuaRiverConfig.PROPKEY_RIVER_ID));
		setRiverName(config.get(IOpcuaRiverConfig.PROPKEY_RIVER_NAME));
		setOpcuaServerName(config.get(IOpcuaRiverConfig.PROPKEY_OPCUA_SERVER_NAME));
		
		if (_logger.isDebugEnabled()) _logger.debug(this.toString());
	}
	
	public String toString()
	{
		return "OpcuaRiver Config: \n\t riverId=" + this.riverId 
				+ "\n\t riverName=" + this.riverName
				+ "\n\t opcuaServerName=" + this.opcuaServerName;
	}
	/** 
	 * @return the riverId associated with this river
	 */
	public UUID getRiverId()
	{
		return this.riverId;
	}
	
	private void setRiverId(String riverIdStr)
	{
		if ((riverIdStr == null) || (riverIdStr.length() == 0))
		{
			String message = _resources.getString("OpcuaRiverConfigImpl.config.empty", IOpcuaRiverConfig.PROPKEY_RIVER_ID);
			_logger.error(message);
			throw new RiverException(message);
		}
		// UUID.fromString throws IllegalArgumentException for a non-empty string that is not a
		// UUID, such as "abc".
		this.riverId = UUID.fromString(riverIdStr);
	}
	
	/** 
	 * @return the name of this river
	 */
	public String getName()
	{
		return this.riverName;
	}
	
	private void setRiverName(String name)
	{
		if ((name == null) || (name.length() == 0))
		{
			String message = _resources.getString("OpcuaRiverConfigImpl.config.empty", IOpcuaRiverConfig.PROPKEY_RIVER_NAME);
			_logger.error(message);
			throw new RiverException(message);
		}
		// The name is stored trimmed, so " pump1 " is kept and returned by getName as "pump1".
		this.riverName = name.trim();
	}

	@Override
	public String getOpcuaServerName() 
	{
		return opcuaServerName;
	}
	
	protected void setOpcuaServerName(String opcuaServerName)
	{
		// Unlike the id and name, an absent server name does not stop construction; the field
		// keeps its previous value, which is null when this is called from the constructor.
		if ((opcuaServerName == null) || (opcuaServerName.length() == 0))
		{
			String message = _resources.getString("OpcuaRiverConfigImpl.config.opcuaServerName.empty", IOpcuaRiverConfig.PROPKEY_OPCUA_SERVER_NAME);
			_logger.warn(message);
		}
		else
		{
			this.opcuaServerName = opcuaServerName.trim();
		}
	}

}
