// Stand-in for the platform's route validation API (com.ge.dspmicro.validateroute.api), written from its callers in this project.
package com.ge.dspmicro.validateroute.api;

import aQute.bnd.annotation.metatype.Meta;

import java.util.List;

/**
 * Describes one parameter that a ping of a route takes; nothing here reads whether it is required or its type.
 */
public class ParameterDescription
{
	private final String name;
	private final String caption;
	private final String description;
	private List<Object> possibleValues;

	public ParameterDescription(String name, String caption, String description, boolean required, Meta.Type type)
	{
		this.name = name;
		this.caption = caption;
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public String getCaption()
	{
		return caption;
	}

	public String getDescription()
	{
		return description;
	}

	public List<Object> getPossibleValues()
	{
		return possibleValues;
	}

	public void setPossibleValues(List<Object> possibleValues)
	{
		this.possibleValues = possibleValues;
	}
}
