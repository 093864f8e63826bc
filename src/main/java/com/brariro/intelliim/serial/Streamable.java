package com.brariro.intelliim.serial;

import java.io.IOException;

// Base class for objects that are serialized; it provides stubs for the two serialization functions.
// An implementation can choose not to implement the reading or writing, and then gets a runtime exception when that function is used.

public abstract class Streamable
{
	/**
	 * Override in subclasses that DataReader reads or DataWriter writes, because both defaults
	 * always throw.
	 */
	public void readFrom(DataReader input)
	{
		throw new RuntimeException(this.getClass().getName() + " has not implemented the readFrom method");
	}

	public void writeTo(DataWriter output) throws IOException
	{
		throw new RuntimeException(this.getClass().getName() + " has not implemented the writeTo method");
	}
}
