package com.lanteza.wms.amf;

/**
 * Stand-in for the media server's API: the state of one RTMP chunk stream, the header fields of
 * the last message written on it.
 */
public class AMFObj
{
	private int id;
	private boolean isNew = true;
	private int src = 0;
	private int size = 0;
	private int type = 0;
	private long timecode = 0;

	public AMFObj(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
