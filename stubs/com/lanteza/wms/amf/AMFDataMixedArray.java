package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for the media server's API: an AMF0 ECMA array (0x08).
 */
public class AMFDataMixedArray extends AMFDataObj
{
	protected void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(0x08);
		out.writeInt(properties.size());
		serializeProperties(out);
	}
}
