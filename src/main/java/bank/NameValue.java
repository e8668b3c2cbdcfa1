/*
 * Holds one name and value pair that can be written to bytes and read back. toBytes writes the
 * name and then the value, and the byte-array constructor reads them in that same order.
 */
package bank;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import unnamed.ByteReader;
import unnamed.OutputBuffer;

public final class NameValue
{
	public String name;
	public String value;

	
	public NameValue(ParamStore store, String name, String value)
	{
		this.name = name;
		this.value = value;
		
		// Only this constructor turns a null value into an empty string. The byte constructor
		// keeps what readString returns.
		if (this.value == null)
			this.value = "";
	}
	
	
	public NameValue(ParamStore store, byte[] data)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		ByteReader reader = new ByteReader(in);
		name = reader.readString();
		value = reader.readString();
	}
	
	
	public String toString()
	{
		return value;
	}
	
	
	public byte[] toBytes()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputBuffer writer = new OutputBuffer(out);
	
		writer.writeText(name);
		writer.writeText(value);
		
		return out.toByteArray();
	}
}
