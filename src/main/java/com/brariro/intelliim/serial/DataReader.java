/*
 * Reads values from a region of a byte array in the big-endian layout DataWriter produces:
 * fixed-size numbers, length-prefixed byte arrays and strings, length-prefixed nested objects, and
 * objects preceded by their class name. Every reader except readObject returns its default, or 0,
 * when the data runs short instead of throwing, so callers carry on with defaults after truncated
 * input.
 */
package com.brariro.intelliim.serial;

import com.brariro.intelliim.msgs.MsgConfMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class DataReader
{
	/**
	 * Kept alongside the stream so readObjectInto can open a sub-reader over the same array at the
	 * current position.
	 */
	byte[] buffer;
	int offset, length;
	DataInputStream input;

	public DataReader(byte[] rawdata, int offset, int length)
	{
		this.buffer = rawdata;
		this.offset = offset;
		this.length = length;
		this.input = new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
	}

	// Primitive readers.
	public int readInt(int defvalue)
	{
		try
		{
			defvalue = input.readInt();
		}
		catch (IOException ex)
		{
		}
		return defvalue;
	}

	public int readBytes(byte[] buffer)
	{
		try
		{
			// Returns the full length only when one read fills the buffer; a short read returns 0,
			// and the bytes it took stay consumed.
			return ((input.read(buffer) >= buffer.length) ? buffer.length : 0);
		}
		catch (IOException ex)
		{
			return 0;
		}
	}

	public long readLong(long defvalue)
	{
		try
		{
			defvalue = input.readLong();
		}
		catch (IOException ex)
		{
		}
		return defvalue;
	}

	public byte[] readByteArray(byte[] defvalue)
	{
		try
		{
			// Read a byte array (length + data).
			int size = readInt(-1);
			// A length larger than what remains consumes the rest of the region and returns the
			// default; a negative length, as written for a null array, also returns the default.
			if (size > input.available())
			{
				input.skipBytes(input.available());
				return defvalue;
			}
			if (size >= 0)
			{
				byte[] holder = new byte[size];
				input.read(holder);
				defvalue = holder;
			}
		}
		catch (IOException ex)
		{
		}
		return defvalue;
	}

	public short readShort(int defvalue)
	{
		try
		{
			defvalue = input.readShort();
		}
		catch (IOException ex)
		{
		}
		return (short) defvalue;
	}

	public byte readByte(int defvalue)
	{
		try
		{
			defvalue = input.readByte();
		}
		catch (IOException ex)
		{
		}
		return (byte) defvalue;
	}

	public Date readDate()
	{
		long seconds = readInt(-1);
		// The value is widened to long before multiplying, so the millisecond product cannot
		// overflow int; -1 reads as null.
		return (seconds == -1) ? null : new Date(seconds * 1000);
	}

	public boolean readBoolean(boolean defvalue)
	{
		try
		{
			defvalue = input.readBoolean();
		}
		catch (IOException ex)
		{
		}
		return defvalue;
	}

	public String readString(String defvalue)
	{
		short bytelen = readShort(-1);
		if (bytelen >= 0)
		{
			// Allow empty strings.
			if (bytelen == 0)
				return "";

			byte[] buffer = new byte[bytelen];
			if (readBytes(buffer) != 0)
			{
				try
				{
					defvalue = new String(buffer, "UTF8");
				}
				catch (UnsupportedEncodingException ex)
				{
					defvalue = new String(buffer);
				}
			}
		}
		return defvalue;
	}

	public Object readObjectInto(Streamable obj)
	{
		try
		{
			// Get the size of the data to read.
			int dataSize = readInt(-1);
			// Example: in a reader over offset 10 and length 50, the stream has 46 bytes left
			// after the 4-byte size. The sub-reader therefore starts at 10 + 50 - 46 = 14 and
			// spans dataSize bytes. The parent then skips those bytes, whatever the object
			// consumed.
			if (dataSize < 0)
			{
				obj = null;
			}
			else if (dataSize == 0)
			{
				// Nothing to read, leave obj unchanged.
			}
			else if (dataSize > input.available())
			{
				input.skipBytes(input.available());
				obj = null;
			}
			else
			{
				// Read the object from a sub-reader positioned at the current offset.
				obj.readFrom(new DataReader(buffer, offset + length - input.available(), dataSize));
				// Skip past the data just read.
				input.skipBytes(dataSize);
			}
		}
		catch (IOException ex)
		{
		}
		return obj;
	}

	public Streamable readObject() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		// Read and resolve the object by name.
		byte length = input.readByte();
		// The name length is one signed byte, so a length of 128 to 255 reads as negative and
		// yields null. The name is resolved in the package of MsgConfMessage and instantiated
		// through its no-argument constructor.
		if (length > 0)
		{
			// Read the name and resolve.
			byte buffer[] = new byte[length];
			if (readBytes(buffer) > 0)
			{
				Class clazz = Class.forName(MsgConfMessage.class.getPackage().getName() + "." + new String(buffer));
				if (clazz != null)
				{
					Streamable obj = (Streamable) clazz.newInstance();
					if (obj != null)
					{
						return (Streamable) readObjectInto(obj);
					}
				}
			}
		}
		return null;
	}
}
