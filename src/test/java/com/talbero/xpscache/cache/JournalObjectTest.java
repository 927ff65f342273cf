package com.talbero.xpscache.cache;

import com.talbero.community.bento.BentoNode;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class JournalObjectTest {

  @Test
  public void bentoRoundTripsThroughBentoData() throws Exception {
    BentoNode bento = new BentoNode("ec-event");
    bento.addString("_cheName", "CHE1");
    JournalObject journal = JournalObject.newJournalBentoObject(bento);
    assertEquals(2, journal.getAction());
    BentoNode back = new BentoNode(new DataInputStream(new ByteArrayInputStream(journal.getBentoData())));
    assertEquals(bento.writeToBentoTextString(), back.writeToBentoTextString());
  }

  @Test
  public void removeTakesTableAndEntityFromTheMetadata() {
    XpsObjectMetadata meta = new XpsObjectMetadata(Originator.valueOf("XPS"), "XPS", "CTR1", 7L, 34, 0L, "k", 0);
    JournalObject journal = JournalObject.newJournalRemoveOperation(meta);
    assertEquals(1, journal.getAction());
    assertEquals(34, journal.getXpsTableId());
    assertEquals("CTR1", journal.getEntityName());
    assertEquals(7L, journal.getGkey());
    assertNull(journal.getObject());
  }
}
