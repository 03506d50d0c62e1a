package com.lanteza.wms.logging;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Stand-in for the media server's API: loggers over log4j, with a console appender at INFO when
 * nothing else configured log4j.
 */
public class WMSLoggerFactory
{
	static
	{
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
		{
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
	}

	public static WMSLogger getLogger(Class<?> clazz)
	{
		return new WMSLogger(Logger.getLogger(clazz));
	}
}
