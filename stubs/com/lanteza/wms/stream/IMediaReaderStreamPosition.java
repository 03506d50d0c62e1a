package com.lanteza.wms.stream;

/**
 * Stand-in for the media server's API: a reader's own record of a place in its file.
 */
public interface IMediaReaderStreamPosition
{
}
