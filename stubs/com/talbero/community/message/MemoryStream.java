// Stub of the outside com.talbero.community.message library: growable in-memory byte stream, written from its callers.
package com.talbero.community.message;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A growable byte buffer that is both a {@link DataOutput} and a {@link DataInput} with the semantics of
 * {@link DataOutputStream}/{@link DataInputStream} (big-endian, modified UTF-8 in writeUTF/readUTF).
 * Writes append at the end; reads consume from a separate read position that starts at the first byte.
 * Reading past the written bytes throws {@link java.io.EOFException}. Not thread-safe.
 */
public class MemoryStream implements DataInput, DataOutput {

  private byte[] _buf = new byte[64];
  private int _count;
  private int _readPos;

  private final DataOutputStream _out = new DataOutputStream(new OutputStream() {
    @Override
    public void write(int inByte) {
      write(new byte[]{(byte) inByte}, 0, 1);
    }

    @Override
    public void write(byte[] inBytes, int inOff, int inLen) {
      if (_count + inLen > _buf.length) {
        _buf = Arrays.copyOf(_buf, Math.max(_buf.length * 2, _count + inLen));
      }
      System.arraycopy(inBytes, inOff, _buf, _count, inLen);
      _count += inLen;
    }
  });

  private final DataInputStream _in = new DataInputStream(new InputStream() {
    @Override
    public int read() {
      return _readPos < _count ? _buf[_readPos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] inBytes, int inOff, int inLen) {
      if (inLen == 0) {
        return 0;
      }
      int n = Math.min(inLen, _count - _readPos);
      if (n <= 0) {
        return -1;
      }
      System.arraycopy(_buf, _readPos, inBytes, inOff, n);
      _readPos += n;
      return n;
    }
  });

  /** @return a copy of all bytes written so far (independent of the read position) */
  public byte[] toByteArray() {
    return Arrays.copyOf(_buf, _count);
  }

  /** @return the number of bytes written so far */
  public int size() {
    return _count;
  }

  // DataOutput

  public void write(int inByte) throws IOException {
    _out.write(inByte);
  }

  public void write(byte[] inBytes) throws IOException {
    _out.write(inBytes);
  }

  public void write(byte[] inBytes, int inOff, int inLen) throws IOException {
    _out.write(inBytes, inOff, inLen);
  }

  public void writeBoolean(boolean inValue) throws IOException {
    _out.writeBoolean(inValue);
  }

  public void writeByte(int inValue) throws IOException {
    _out.writeByte(inValue);
  }

  public void writeShort(int inValue) throws IOException {
    _out.writeShort(inValue);
  }

  public void writeChar(int inValue) throws IOException {
    _out.writeChar(inValue);
  }

  public void writeInt(int inValue) throws IOException {
    _out.writeInt(inValue);
  }

  public void writeLong(long inValue) throws IOException {
    _out.writeLong(inValue);
  }

  public void writeFloat(float inValue) throws IOException {
    _out.writeFloat(inValue);
  }

  public void writeDouble(double inValue) throws IOException {
    _out.writeDouble(inValue);
  }

  public void writeBytes(String inValue) throws IOException {
    _out.writeBytes(inValue);
  }

  public void writeChars(String inValue) throws IOException {
    _out.writeChars(inValue);
  }

  public void writeUTF(String inValue) throws IOException {
    _out.writeUTF(inValue);
  }

  // DataInput

  public void readFully(byte[] outBytes) throws IOException {
    _in.readFully(outBytes);
  }

  public void readFully(byte[] outBytes, int inOff, int inLen) throws IOException {
    _in.readFully(outBytes, inOff, inLen);
  }

  public int skipBytes(int inCount) throws IOException {
    return _in.skipBytes(inCount);
  }

  public boolean readBoolean() throws IOException {
    return _in.readBoolean();
  }

  public byte readByte() throws IOException {
    return _in.readByte();
  }

  public int readUnsignedByte() throws IOException {
    return _in.readUnsignedByte();
  }

  public short readShort() throws IOException {
    return _in.readShort();
  }

  public int readUnsignedShort() throws IOException {
    return _in.readUnsignedShort();
  }

  public char readChar() throws IOException {
    return _in.readChar();
  }

  public int readInt() throws IOException {
    return _in.readInt();
  }

  public long readLong() throws IOException {
    return _in.readLong();
  }

  public float readFloat() throws IOException {
    return _in.readFloat();
  }

  public double readDouble() throws IOException {
    return _in.readDouble();
  }

  @SuppressWarnings("deprecation")
  public String readLine() throws IOException {
    return _in.readLine();
  }

  public String readUTF() throws IOException {
    return _in.readUTF();
  }
}
