package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Stand-in for the media server's API: creates the named reader class and points it at the file
 * basePath/mediaName.
 */
public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		try
		{
			IRandomAccessReader reader = (IRandomAccessReader)Class.forName(className).getDeclaredConstructor().newInstance();
			reader.init(basePath, mediaName);
			return reader;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("Cannot create random access reader: " + className, e);
		}
	}
}
