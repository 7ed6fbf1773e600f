// Stand-in for the platform's OPC-UA server: an IDataManager of the name it is given that keeps in memory each value
// written to it.
package com.ge.dspmicro.host;

import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.opcua.server.api.IDataManager;

import java.util.ArrayList;
import java.util.List;

public class MemoryOpcuaServer implements IDataManager
{
	private final String name;
	private final List<PDataValue> values = new ArrayList<PDataValue>();

	public MemoryOpcuaServer(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return TRUE for each value kept, FALSE for an entry that it cannot keep (null)
	 */
	public synchronized List<Boolean> createDataValue(List<PDataValue> newValues)
	{
		List<Boolean> kept = new ArrayList<Boolean>();
		for (PDataValue value : newValues)
		{
			kept.add(value != null && values.add(value));
		}
		return kept;
	}

	public synchronized int size()
	{
		return values.size();
	}
}
