// Stand-in for the platform's OPC-UA server API (com.ge.dspmicro.opcua.server.api), written from its callers in this project.
package com.ge.dspmicro.opcua.server.api;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;

/**
 * The data interface of a named OPC-UA server.
 */
public interface IDataManager
{
	public String getName();

	/**
	 * @return one flag for each value, TRUE where it was written
	 */
	public List<Boolean> createDataValue(List<PDataValue> values);
}
