package com.lanteza.wms.application;

import java.util.Properties;

/**
 * Stand-in for the media server's API: settings by name, each read with a default.
 */
public class WMSProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	public int getPropertyInt(String name, int defaultValue)
	{
		String value = getProperty(name);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		String value = getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		return getProperty(name, defaultValue);
	}
}
