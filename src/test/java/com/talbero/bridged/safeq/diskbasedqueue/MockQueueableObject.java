/*
 * Serves tests as both a queueable object and the factory that makes fresh instances of it,
 * carrying a text payload built from its name. writeToStream and readFromStream move that payload
 * as one writeUTF string, while the header fields come from the caller when reading.
 */
package com.talbero.bridged.safeq.diskbasedqueue;

import com.talbero.bridged.safeq.api.AbstractSafeQueueable;
import com.talbero.bridged.safeq.api.ISafeQueueable;
import com.talbero.bridged.safeq.api.ISafeQueueableFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MockQueueableObject extends AbstractSafeQueueable implements ISafeQueueableFactory
{
    public MockQueueableObject()
	{
		_sequenceNumber = -1;
		_timestamp = 0;
        _name = "uninitialized-name";
		_mockData = "MY-NAME-IS(" + _name + ")";
	}

	public String toString()
	{
		return (_name + " seq=" + _sequenceNumber + " data=" + _mockData);
	}
	
	@Override
	@NotNull
	public ISafeQueueable createObject()
	{
		return new MockQueueableObject();
	}
	
	public void setName(@NotNull String inName)
    {
        super.setName(inName);
        _mockData = "MY-NAME-IS(" + inName + ")";
    }

    @Override
	public void readFromStream(@NotNull DataInput inStream,
                               long inSequenceNumber, long inUTCTimeStamp,
                               @NotNull String inObjectName, long inDataLength,
                               @Nullable AtomicBoolean inOutTruncationDetected)
        throws IOException
	{
		_sequenceNumber = inSequenceNumber;
		_timestamp = inUTCTimeStamp;
        _name = inObjectName;
		// The payload is the single UTF string written by writeToStream; the header values are
		// taken as given.
		_mockData = inStream.readUTF();
	}

	@Override
	public void writeToStream(@NotNull DataOutput inStream)
        throws IOException
	{
		inStream.writeUTF(_mockData);
	}
	
	@Override
	public long getDataLength()
            throws IOException
    {
        // Counts the 2-byte length prefix written by writeUTF plus the string's bytes. For
        // example, MY-NAME-IS(a) gives 2 + 13 = 15, which equals the bytes actually written when
        // the name is ASCII.
        return 2 + (_mockData.getBytes()).length;
    }
	
	private String _mockData;
}
