package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the media server's API: a value that serializes itself as AMF0.
 */
public abstract class AMFData
{
	protected abstract void serialize(DataOutputStream out) throws IOException;

	protected static void writeString(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
