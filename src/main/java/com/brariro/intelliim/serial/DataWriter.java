/*
 * Builds a byte array in the big-endian layout DataReader reads back, writing into an in-memory
 * buffer that toByteArray copies out. Nested entities are first written to a separate DataWriter
 * so their length can precede them. writeNamedEntity also prepends the simple class name that
 * readObject resolves.
 */
package com.brariro.intelliim.serial;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class DataWriter
{
	private ByteArrayOutputStream buffer;
	private DataOutputStream output;

	// Constructor
	public DataWriter()
	{
		buffer = new ByteArrayOutputStream();
		output = new DataOutputStream(buffer);
	}

	public void writeByte(int value) throws IOException
	{
		output.write(value);

	}

	public void writeByteArray(byte[] bytes) throws IOException
	{
		if (bytes == null)
		{
			// -1 marks null, which readByteArray turns back into its default.
			writeInt(-1);
		}
		else
		{
			output.writeInt(bytes.length);
			output.write(bytes);
		}
	}

	public void writeBoolean(boolean value) throws IOException
	{
		output.writeBoolean(value);
	}

	public void writeShort(int value) throws IOException
	{
		output.writeShort(value);

	}

	public void writeInt(int value) throws IOException
	{
		output.writeInt(value);
	}

	public void writeLong(long value) throws IOException
	{
		output.writeLong(value);
	}

	public void writeDate(Date date) throws IOException
	{
		// The date is stored as whole seconds in an int, so milliseconds are dropped; a null date
		// throws NullPointerException.
		output.writeInt((int) (date.getTime() / 1000L));
	}

	public void writeString(String str) throws IOException
	{
		if (str == null)
		{
			output.writeShort(-1);
			return;
		}
		if (str.length() == 0)
		{
			output.writeShort(0);
			return;
		}

		// Limit the string to 10000 characters.
		if (str.length() > 10000)
			str = str.substring(0, 10000);

		// The cap counts characters before encoding, while the short prefix holds the encoded byte
		// length, which can exceed the character count.
		byte[] utf8 = null;
		try
		{
			utf8 = str.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException ex)
		{
			utf8 = str.getBytes();
		}

		output.writeShort(utf8.length);
		output.write(utf8);
	}

	public void writeNamedEntity(Streamable entity) throws IOException
	{
		// The name is encoded with the platform default charset, and writeByte keeps only the low
		// 8 bits of its length.
		byte name[] = entity.getClass().getSimpleName().getBytes();
		writeByte(name.length);
		writeRaw(name);
		writeEntity(entity);
	}

	public void writeRaw(byte[] data) throws IOException
	{
		output.write(data);
	}

	public void writeEntity(Streamable entity) throws IOException
	{
		// Null entity.
		if (entity == null)
		{
			// readObjectInto turns this -1 into null, while an empty body of length 0 leaves the
			// target object unchanged.
			output.writeInt(-1);
		}
		else
		{
			// Write the entity into a separate buffer so we know its length.
			DataWriter nested = new DataWriter();
			entity.writeTo(nested);
			byte[] nestedData = nested.buffer.toByteArray();
			output.writeInt(nestedData.length);
			output.write(nestedData);
		}
	}

	public byte[] toByteArray()
	{
		return buffer.toByteArray();
	}
}
