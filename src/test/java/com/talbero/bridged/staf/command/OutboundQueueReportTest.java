/*
 * Queues one journal transaction whose first put carries null and whose second carries a container
 * object. It then runs the Object report for CONTAINER and All, and checks that the report still
 * lists that container's originator.
 */
package com.talbero.bridged.staf.command;

import static org.junit.Assert.assertTrue;

import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.cache.JournalObject;
import com.talbero.xpscache.cache.JournalTransaction;

import java.util.Arrays;

import org.junit.Test;

/** The object cache report over the queued journal transactions. */
public class OutboundQueueReportTest {

  @Test
  public void objectReportSkipsAJournalObjectWithoutAnObject() {
    XpsObject box = new XpsObject(new XpsObjectMetadata(Originator.valueOf("XPS"), "1", "box", 7, 34, 0, "BOX1", 0), 0);
    // The null put comes first, so the report must pass over it to reach box.
    Ecn4StafQueueListener.addEcEvent(new JournalTransaction(1, new JournalObject[] {
        JournalObject.newJournalPutOperation(null), JournalObject.newJournalPutOperation(box)}));
    String report = OutboundQueueReport.createCommand(Arrays.asList("Object", "CONTAINER", "All"), null).execute();
    assertTrue(report, report.contains("CONTAINER originator >XPS<"));
  }
}
