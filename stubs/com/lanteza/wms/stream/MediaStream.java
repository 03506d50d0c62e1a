package com.lanteza.wms.stream;

import com.lanteza.wms.client.IClient;

/**
 * Stand-in for the media server's API: a plain stream for the example and tests.
 */
public class MediaStream implements IMediaStream
{
	private int clientId;
	private int src;
	private IClient client;
	private boolean receiveAudio = true;
	private boolean receiveVideo = true;

	public MediaStream(int clientId, int src, IClient client)
	{
		this.clientId = clientId;
		this.src = src;
		this.client = client;
	}

	public int getClientId()
	{
		return clientId;
	}

	public boolean isReceiveAudio()
	{
		return receiveAudio;
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		this.receiveAudio = receiveAudio;
	}

	public boolean isReceiveVideo()
	{
		return receiveVideo;
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		this.receiveVideo = receiveVideo;
	}

	public int getSrc()
	{
		return src;
	}

	public IClient getClient()
	{
		return client;
	}
}
