package com.lanteza.wms.vhost;

/**
 * Stand-in for the media server's API: the virtual host a client is connected to.
 */
public interface IVHost
{
	public IOScheduler getIOScheduler();
}
