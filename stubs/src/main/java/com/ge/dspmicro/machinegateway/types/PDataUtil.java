// Stand-in for the platform's machine gateway types (com.ge.dspmicro.machinegateway.types), written from their callers in this project.
package com.ge.dspmicro.machinegateway.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.List;

public class PDataUtil
{
	/**
	 * @return the list of data values that the stream holds in Java object serialization
	 * @throws IOException where the stream holds no such list
	 */
	@SuppressWarnings("unchecked")
	public static List<PDataValue> deserializeDataValue(InputStream stream) throws IOException
	{
		try
		{
			return (List<PDataValue>) new ObjectInputStream(stream).readObject();
		}
		catch (ClassNotFoundException | ClassCastException e)
		{
			throw new IOException("The stream holds no list of data values", e);
		}
	}
}
