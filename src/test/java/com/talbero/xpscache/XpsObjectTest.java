package com.talbero.xpscache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class XpsObjectTest {

  private static XpsObject newObject(String inKey, int inTableId) {
    XpsObjectMetadata meta = new XpsObjectMetadata(Originator.valueOf("XPS"), "XPS", "Entity " + inKey, 77L, inTableId,
                                                   1234L, inKey, 3);
    XpsObject obj = new XpsObject(meta, 1);
    obj.writeByteArray(new byte[]{1, 2});
    obj.writeByteArray(new byte[]{3});
    return obj;
  }

  private static byte[] disk(XpsObject inObj) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    inObj.writeExternal(new DataOutputStream(bytes));
    return bytes.toByteArray();
  }

  private static DataInputStream in(byte[] inBytes) {
    return new DataInputStream(new ByteArrayInputStream(inBytes));
  }

  @Test
  public void diskFormRoundTripsObjectAndMetadata() throws IOException {
    XpsObject obj = newObject("C1", 34);
    obj.markDeleted();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    obj.writeExternal(out);
    obj.meta().writeExternal(out);

    DataInputStream in = in(bytes.toByteArray());
    XpsObject read = XpsObject.newFromReadExternal(in);
    assertArrayEquals(disk(obj), disk(read));
    assertArrayEquals(new byte[]{1, 2, 3}, read.getReader().readByteArray());
    assertEquals("34:C1", read.getCacheMapKey());
    assertEquals(obj.meta().toString(), XpsObjectMetadata.newFromReadExternal(in).toString());
  }

  @Test
  public void clientStreamHoldsObjectsBackToBack() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    newObject("A", 5).writeExternalClientStream(out);
    newObject("yard.nyd", 10000).writeExternalClientStream(out);
    newObject("B", 6).meta().writeExternalClientStream(out);

    DataInputStream in = in(bytes.toByteArray());
    assertEquals("5:A", XpsObject.newFromReadExternalClientStream(in).getCacheMapKey());
    XpsObject misc = XpsObject.newFromReadExternalClientStream(in);
    assertEquals("yard.nyd", misc.getCacheMapKey());
    assertArrayEquals(new byte[]{1, 2, 3}, misc.getReader().readByteArray());
    assertEquals("6:B", XpsObjectMetadata.newFromReadExternalClientStream(in).getCacheMapKey());
  }

  @Test(expected = EOFException.class)
  public void truncatedRecordGivesEof() throws IOException {
    byte[] whole = disk(newObject("A", 5));
    XpsObject.newFromReadExternal(in(Arrays.copyOf(whole, whole.length - 1)));
  }

  @Test
  public void cloneChangesLeaveOriginalUntouched() throws IOException {
    XpsObject original = newObject("A", 5);
    byte[] before = disk(original);
    XpsObject clone = original.cloneXpsObject();
    clone.setOriginator(Originator.valueOf("BRIDGE.XPS"));
    clone.writeByteArray(new byte[]{9});
    clone.setMeta(newObject("B", 6).meta());
    clone.markDeleted();
    assertFalse(original.isDeleted());
    assertArrayEquals(before, disk(original));
  }
}
