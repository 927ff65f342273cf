/*
 * Exercises a disk-backed queue in a fresh temporary directory per test. Each test opens the queue
 * through open(), which records the toString of every restored object in _restored, then posts,
 * acknowledges, closes and reopens to see what comes back. The tests check three things:
 * acknowledged objects are not restored and sequence numbers carry on across a reopen; a data file
 * with its last bytes cut loses only the last object; and an index file cut short makes the open
 * throw EOFException.
 */
package com.talbero.bridged.safeq.diskbasedqueue;

import static org.junit.Assert.assertEquals;

import com.talbero.bridged.safeq.api.ISafeQueueable;
import com.talbero.bridged.safeq.api.ISafeQueueableRestorer;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Post, acknowledge, restore after reopening, and a truncated queue or index file. */
public class DiskBasedQueueTest {

  private File _dir;
  /**
   * Collects restored objects across every open within one test; JUnit 4 builds a new instance per
   * test method, so each test starts with it empty.
   */
  private final List<String> _restored = new ArrayList<>();

  @Before
  public void createDirectory() throws IOException {
    _dir = Files.createTempDirectory("diskbasedqueue").toFile();
  }

  @After
  public void deleteDirectory() {
    SuiteUtils.recursiveDelete(_dir);
  }

  @Test
  public void unacknowledgedObjectsAreRestoredInOrderUntilAcknowledged() throws IOException {
    DiskBasedQueue queue = open();
    post(queue, "a", "b", "c");
    // Acknowledging 1 removes only a, so the reopen restores b and c with their original sequence
    // numbers 2 and 3.
    queue.acknowledge(1);
    queue.close();
    queue = open();
    assertEquals(Arrays.asList("b seq=2 data=MY-NAME-IS(b)", "c seq=3 data=MY-NAME-IS(c)"), _restored);
    // Numbering carries on after the highest restored number, 3, rather than starting over.
    assertEquals(4, queue.getNextSequenceNumber());
    post(queue, "d");
    queue.acknowledge(4);
    queue.close();
    // The reopen above already added b and c, so the list is cleared; the check below expects
    // acknowledge(4) to leave nothing to restore, b and c included.
    _restored.clear();
    open().close();
    assertEquals(Collections.emptyList(), _restored);
  }

  @Test
  public void aTruncatedLastObjectIsNotRestored() throws IOException {
    DiskBasedQueue queue = open();
    post(queue, "a", "b");
    queue.close();
    // Takes the first file inside the first subdirectory whose name ends in .qdir, which holds the
    // posted objects' data.
    File data = _dir.listFiles((d, n) -> n.endsWith(".qdir"))[0].listFiles()[0];
    try (RandomAccessFile file = new RandomAccessFile(data, "rw")) {
      // Cutting the last three bytes leaves the record of b incomplete.
      file.setLength(file.length() - 3);
    }
    open().close();
    assertEquals(Collections.singletonList("a seq=1 data=MY-NAME-IS(a)"), _restored);
  }

  @Test(expected = EOFException.class)
  public void aTruncatedIndexFileFailsTheOpen() throws IOException {
    DiskBasedQueue queue = open();
    post(queue, "a", "b");
    queue.close();
    try (RandomAccessFile file = new RandomAccessFile(new File(_dir, "qindex.data"), "rw")) {
      // Keeps only the first 12 bytes of the index, so reading it on open runs past the end.
      file.setLength(12);
    }
    open();
  }

  private DiskBasedQueue open() throws IOException {
    DiskBasedQueue queue = new DiskBasedQueue(_dir, new MockQueueableObject());
    queue.initialize(new ISafeQueueableRestorer() {
      @Override
      public boolean objectRestored(ISafeQueueable inQueueable) {
        _restored.add(inQueueable.toString());
        return true;
      }

      @Override
      public void allObjectsRestored(List<ISafeQueueable> inQueueables) {
      }
    });
    return queue;
  }

  /**
   * Posts one new mock object per name in argument order, so a, b, c get sequence numbers 1, 2, 3.
   */
  private static void post(DiskBasedQueue inQueue, String... inNames) throws IOException {
    for (String name : inNames) {
      MockQueueableObject object = new MockQueueableObject();
      object.setName(name);
      inQueue.post(object);
    }
  }
}
