/*
 * Writes a put element and a remove element for the same object back to back into one in-memory
 * stream, then reads them back in that order with newFromSafeQueueStream. The put must come back
 * as action kind 0 carrying BOX1, and the remove as ACTION_DELETE. The final check that no bytes
 * remain shows that each element reads exactly what was written.
 */
package com.talbero.bridged.bridgedaemon.messages;

import static org.junit.Assert.assertEquals;

import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Elements written to the safe queue stream read back the same. */
public class TransactionElementTest {

  @Test
  public void aPutElementAndTheNextElementReadBack() throws IOException {
    XpsObject object = new XpsObject(new XpsObjectMetadata(Originator.valueOf("XPS"), "1", "box", 7, 34, 0, "BOX1", 0), 0);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    TransactionElement.newPutElement(object).writeToSafeqStream(out);
    // The remove element is built from the object's metadata only.
    TransactionElement.newRemoveElement(object.meta()).writeToSafeqStream(out);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    TransactionElement put = TransactionElement.newFromSafeQueueStream(in);
    assertEquals(0, put.getActionKind());
    assertEquals("BOX1", put.getPutXpsObject().getSparcsKey());
    assertEquals(TransactionElement.ACTION_DELETE, TransactionElement.newFromSafeQueueStream(in).getActionKind());
    assertEquals(0, in.available());
  }
}
