package com.lanteza.wms.vhost;

/**
 * Stand-in for the media server's API: a plain virtual host for the example and tests.
 */
public class VHost implements IVHost
{
	private IOScheduler ioScheduler;

	public VHost(IOScheduler ioScheduler)
	{
		this.ioScheduler = ioScheduler;
	}

	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}
}
