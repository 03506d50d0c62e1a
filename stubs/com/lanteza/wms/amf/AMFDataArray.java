package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media server's API: an AMF0 strict array (0x0A).
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> values = new ArrayList<AMFData>();

	public void add(AMFData value)
	{
		values.add(value);
	}

	protected void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(0x0A);
		out.writeInt(values.size());
		for (AMFData value : values)
			value.serialize(out);
	}
}
