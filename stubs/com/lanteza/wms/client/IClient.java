package com.lanteza.wms.client;

import com.lanteza.wms.vhost.IVHost;

/**
 * Stand-in for the media server's API: the player a stream plays to.
 */
public interface IClient
{
	/**
	 * Compares the player's version with the one given: 0 or more when it is at least that one.
	 */
	public int testFlashVersion(int[] version);

	public IVHost getVHost();
}
