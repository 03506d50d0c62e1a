package com.lanteza.wms.amf;

/**
 * Stand-in for the media server's API: a queued media packet, only named by the reader.
 */
public class AMFPacket
{
}
