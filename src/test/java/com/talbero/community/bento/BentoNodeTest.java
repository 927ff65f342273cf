package com.talbero.community.bento;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BentoNodeTest {

  private static final Date WHEN = new Date(1700000000123L);

  private static BentoNode sample() {
    BentoNode node = new BentoNode("control");
    node.addString("service-name", "xps-7");
    node.addBoolean("service-is-singleton", true);
    node.addInteger("port-number", -13005);
    node.addInstant("start-time", WHEN);
    node.addString("info", null);
    node.addInstant("shutdown-time", null);
    return node;
  }

  @Test
  public void twoNodesBackToBackRoundTripEveryKind() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    sample().writeToStream(out);
    new BentoNode("second").writeToStream(out);
    out.writeInt(42);

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    BentoNode first = new BentoNode(in);
    BentoNode second = new BentoNode(in);
    assertEquals(42, in.readInt());

    assertEquals("xps-7", first.getString("service-name"));
    assertTrue(first.getBoolean("service-is-singleton"));
    assertEquals(-13005, first.getInteger("port-number", 0));
    assertEquals(Long.valueOf(-13005), first.findAttribute("port-number").getValueAsObject());
    assertEquals(WHEN, first.getInstant("start-time", null));
    assertNull(first.getString("info", "dflt"));
    assertNull(first.getInstant("shutdown-time", WHEN));
    List<String> names = new ArrayList<>();
    first.getAttributes().forEach(a -> names.add(a.getName()));
    assertEquals("[service-name, service-is-singleton, port-number, start-time, info, shutdown-time]", names.toString());
    assertEquals(sample().writeToBentoTextString(), first.writeToBentoTextString());
    assertTrue(second.getAttributes().isEmpty());
  }

  @Test
  public void textFormHoldsNamesAndValuesVerbatim() {
    BentoNode node = sample();
    node.addString("_cheName", "[RTG 01]");
    String text = node.writeToBentoTextString();
    assertTrue(text, text.startsWith("control{service-name=xps-7, service-is-singleton=true, port-number=-13005, "));
    assertTrue(text, text.endsWith(", _cheName=[RTG 01]}"));
    assertTrue(text, text.contains("start-time=2023-11-14T22:13:20.123Z"));
  }

  @Test
  public void missingNamesThrowOrDefault() {
    BentoNode node = new BentoNode("empty");
    assertEquals("d", node.getString("state", "d"));
    assertEquals(-1, node.getInteger("port-number", -1));
    assertEquals(-1L, node.getLong("memory-used", -1L));
    assertNull(node.findAttribute("state"));
    try {
      node.getString("state");
      fail("no exception");
    }
    catch (NoSuchElementException expected) {
      assertTrue(expected.getMessage().contains("state"));
    }
  }
}
