package com.lanteza.wms.stream;

import com.lanteza.wms.client.IClient;

/**
 * Stand-in for the media server's API: the stream a reader plays into.
 */
public interface IMediaStream
{
	public int getClientId();

	public boolean isReceiveAudio();

	public boolean isReceiveVideo();

	/**
	 * The RTMP message stream id.
	 */
	public int getSrc();

	public IClient getClient();
}
