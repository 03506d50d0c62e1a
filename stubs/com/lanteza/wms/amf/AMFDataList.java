package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media server's API: the values of one AMF0 message, one after another.
 */
public class AMFDataList
{
	private List<AMFData> values = new ArrayList<AMFData>();

	public void add(AMFData value)
	{
		values.add(value);
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(bytes);
			for (AMFData value : values)
				value.serialize(out);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
