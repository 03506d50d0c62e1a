package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for the media server's API: an AMF0 number (0x00) or string (0x02).
 */
public class AMFDataItem extends AMFData
{
	private Object value;

	public AMFDataItem(double value)
	{
		this.value = value;
	}

	public AMFDataItem(String value)
	{
		this.value = value;
	}

	protected void serialize(DataOutputStream out) throws IOException
	{
		if (value instanceof String)
		{
			out.writeByte(0x02);
			writeString(out, (String)value);
		}
		else
		{
			out.writeByte(0x00);
			out.writeDouble((Double)value);
		}
	}
}
