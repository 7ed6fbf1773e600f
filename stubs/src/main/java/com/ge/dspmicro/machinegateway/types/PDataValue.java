// Stand-in for the platform's machine gateway types (com.ge.dspmicro.machinegateway.types), written from their callers in this project.
package com.ge.dspmicro.machinegateway.types;

import java.io.Serializable;

/**
 * One machine data value, as it travels in Java object serialization.
 */
public class PDataValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	private PDataCategory category;

	public PDataValue()
	{
	}

	public PDataCategory getCategory()
	{
		return category;
	}

	public void setCategory(PDataCategory category)
	{
		this.category = category;
	}
}
