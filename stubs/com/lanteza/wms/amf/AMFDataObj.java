package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the media server's API: an AMF0 object (0x03), its properties in the order put.
 */
public class AMFDataObj extends AMFData
{
	protected Map<String, AMFData> properties = new LinkedHashMap<String, AMFData>();

	public void put(String name, AMFData value)
	{
		properties.put(name, value);
	}

	protected void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(0x03);
		serializeProperties(out);
	}

	protected void serializeProperties(DataOutputStream out) throws IOException
	{
		for (Map.Entry<String, AMFData> property : properties.entrySet())
		{
			writeString(out, property.getKey());
			property.getValue().serialize(out);
		}
		// object end marker
		out.writeShort(0);
		out.writeByte(0x09);
	}
}
