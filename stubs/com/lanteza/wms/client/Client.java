package com.lanteza.wms.client;

import com.lanteza.wms.vhost.IVHost;

/**
 * Stand-in for the media server's API: a plain client for the example and tests.
 */
public class Client implements IClient
{
	private IVHost vhost;
	private int[] flashVersion;

	public Client(IVHost vhost, int... flashVersion)
	{
		this.vhost = vhost;
		this.flashVersion = flashVersion;
	}

	public int testFlashVersion(int[] version)
	{
		for (int i = 0; i < version.length; i++)
		{
			int part = i < flashVersion.length ? flashVersion[i] : 0;
			if (part != version[i])
				return part < version[i] ? -1 : 1;
		}
		return 0;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
}
