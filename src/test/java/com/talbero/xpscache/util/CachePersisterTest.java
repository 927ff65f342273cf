package com.talbero.xpscache.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CachePersisterTest {

  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  @Test
  public void binaryRoundTripKeepsKeysAndWholeObjects() throws IOException {
    assertRoundTrip(new BinaryCachePersisterFormat(), false);
  }

  @Test
  public void xmlRoundTripKeepsKeysAndWholeObjects() throws IOException {
    assertRoundTrip(new XmlCachePersisterFormat(), true);
  }

  @Test
  public void badXmlDumpLeavesMapUntouched() throws IOException {
    File file = _folder.newFile();
    Files.write(file.toPath(), ("<xpsObjects><xpsObject mapKey=\"34:A\" tableId=\"34\" key=\"A\" entityName=\"\" gkey=\"1\""
        + " originator=\"XPS\" originatorId=\"XPS\" timeStamp=\"0\" version=\"0\" deleted=\"false\">AAEC</xpsObject>"
        + "<xpsObject mapKey=\"34:B\">AAEC</xpsObject></xpsObjects>").getBytes(StandardCharsets.UTF_8));
    Map<String, XpsObject> read = new HashMap<>();
    new CachePersister().readCacheFromXmlDumpFile(read, file);
    assertTrue(read.isEmpty());
  }

  private void assertRoundTrip(CachePersisterFormat inFormat, boolean inXml) throws IOException {
    Map<String, XpsObject> written = new HashMap<>();
    written.put("yard.nyd", object(10000, "yard.nyd", 0L, "line1\nline2 <&>".getBytes(StandardCharsets.UTF_8), false));
    XpsObject container = object(34, "CONT1", 7L, new byte[] {0, -1, 42}, false);
    written.put(container.getCacheMapKey(), container);
    written.put("stale", object(34, "CONT2", Long.MAX_VALUE, new byte[0], true));
    File file = _folder.newFile();
    CachePersister persister = new CachePersister();
    persister.writeObjectCacheToFile(written, file, inFormat);

    Map<String, XpsObject> read = new HashMap<>();
    if (inXml) {
      persister.readCacheFromXmlDumpFile(read, file);
    }
    else {
      persister.readCacheFromFile(read, file);
    }
    assertEquals(written.keySet(), read.keySet());
    for (String key : written.keySet()) {
      assertArrayEquals(key, diskForm(written.get(key)), diskForm(read.get(key)));
    }
  }

  private static XpsObject object(int inTableId, String inKey, long inGkey, byte[] inPayload, boolean inDeleted) {
    XpsObjectMetadata meta = new XpsObjectMetadata(Originator.valueOf("BRIDGE.TEST"), "id-" + inKey, "name \"" + inKey + "\"",
        inGkey, inTableId, 1234567890123L + inGkey, inKey, 3);
    XpsObject object = new XpsObject(meta, 1);
    object.writeByteArray(inPayload);
    if (inDeleted) {
      object.markDeleted();
    }
    return object;
  }

  /** Every metadata field, the deleted flag and the payload. */
  private static byte[] diskForm(XpsObject inObject) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    inObject.writeExternal(new DataOutputStream(bytes));
    return bytes.toByteArray();
  }
}
