package com.ge.dspmicro.opcuariver.send.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OpcuaRiverResources class gets and returns resources from resource bundle
 */
public class OpcuaRiverResources
{

	/** The Constant BUNDLE. */
	private static final String BUNDLE = "OpcuaRiverResources";
	private static Logger _logger = LoggerFactory.getLogger(OpcuaRiverResources.class);
	private static OpcuaRiverResources _resource;
	private ResourceBundle resources;

	/**
	 * Instantiates a new resources wrapper.
	 */
	protected OpcuaRiverResources()
	{
		try
		{
			resources = ResourceBundle.getBundle(BUNDLE);
		}
		catch (MissingResourceException ee)
		{
			// A missing bundle is logged, not thrown. getString then returns keys as message text.
			_logger.error("Missing Resource Bundle "+BUNDLE, ee);
		}
	}

	/**
	 * Creates the shared instance lazily on the first call.
	 */
	public static OpcuaRiverResources getInstance()
	{
		if (_resource == null)
			_resource = new OpcuaRiverResources();
		return _resource;
	}

	/**
	 * Gets the resource bundle.
	 * 
	 * @return the resource bundle
	 */
	public ResourceBundle getResourceBundle()
	{
		return resources;
	}

	/**
	 * Gets the string.
	 * 
	 * @param key
	 *            the key
	 * @return the string
	 */
	public String getString(String key)
	{
		if (resources == null)
		{
			_logger.error("Missing Resource Bundle "+BUNDLE);
			// Falls back to the key itself so callers always get a non-null message.
			return key;
		}
		
		try
		{
			return resources.getString(key);
		}
		catch (MissingResourceException ee)
		{
			_logger.warn("Missing resource key=" + key);
			return key;
		}
	}

	/**
	 * Gets the string.
	 * 
	 * @param key
	 *            the key
	 * @param args
	 *            the args
	 * @return the string
	 */
	public String getString(String key, Object... args)
	{
		// Args fill MessageFormat placeholders, so "{0} failed" with "x" gives "x failed". Single
		// quotes in the pattern act as escapes. A missing key is used as the pattern itself.
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);
	}

}
