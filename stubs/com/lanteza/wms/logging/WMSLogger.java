package com.lanteza.wms.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Stand-in for the media server's API: a logger that writes through log4j.
 */
public class WMSLogger
{
	private Logger logger;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public boolean isDebugEnabled()
	{
		return logger.isDebugEnabled();
	}

	public void debug(String message)
	{
		logger.debug(message);
	}

	public void info(String message)
	{
		logger.info(message);
	}

	public void warn(String message)
	{
		logger.warn(message);
	}

	public void error(String message)
	{
		logger.error(message);
	}

	/**
	 * Logs the message with its category, event, status and context, for example
	 * "[server/comment/404 sample.mp4] ...".
	 */
	public void log(Level level, String message, Object data, String category, String event, int status, String context)
	{
		logger.log(level, "[" + category + "/" + event + "/" + status + " " + context + "] " + message);
	}
}
