// Stub of the outside com.talbero.xpscache library: compares two data sources table by table into a text report, written from its callers.
package com.talbero.xpscache.cache.verifier;

import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Verifies the domain tables 0..123: objects are matched by cache-map key, and two objects with the same key differ
 * when their payloads differ. The report is a text file in java.io.tmpdir with one line per difference and a summary
 * per table.
 */
public class VerifierReport {

  /**
   * @param inListMatches true to list the objects that match as well, not only the differences
   * @param inScope the scope named in the report
   */
  public VerifierReport(boolean inListMatches, String inScope, String inLeftLabel, String inRightLabel) {
    _listMatches = inListMatches;
    _scope = inScope;
    _leftLabel = inLeftLabel;
    _rightLabel = inRightLabel;
  }

  /** Writes the report; the progress callback gets the percentage after each table and can cancel before each table. */
  public void execute(IVerifierTableDataSource inLeft, IVerifierTableDataSource inRight,
                      IVerifierProgressCallback inProgress) throws IOException {
    File file = File.createTempFile("verifier_" + _scope.replaceAll("[^A-Za-z0-9]+", "_") + "_", ".txt");
    _outputItemName = file.getPath();
    int differences = 0;
    try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))) {
      out.println("Verification of scope " + _scope + " at " + new Date());
      out.println("Left:  " + _leftLabel + " (" + inLeft.getName() + ")");
      out.println("Right: " + _rightLabel + " (" + inRight.getName() + ")");
      for (int tableId = 0; tableId < TABLE_COUNT; tableId++) {
        if (!inProgress.shouldVerifierContinue()) {
          out.println("Cancelled before table " + XpsDbManagerId.getTableName(tableId) + ".");
          break;
        }
        differences += verifyTable(out, tableId, inLeft, inRight);
        inProgress.emitVerifierProgress((tableId + 1) * 100 / TABLE_COUNT);
      }
      out.println("Total differences: " + differences);
    }
    LOGGER.info("Verifier report with " + differences + " differences written to " + _outputItemName);
  }

  /** @return the path of the report file written by the last execute(), null before */
  public String getOutputItemName() {
    return _outputItemName;
  }

  private int verifyTable(PrintWriter inOut, int inTableId, IVerifierTableDataSource inLeft,
                          IVerifierTableDataSource inRight) {
    List<VerifierTableBehavior> tables = Collections.singletonList(new VerifierTableBehavior(inTableId));
    Map<String, XpsObject> left = byKey(inLeft.getObjects(tables));
    Map<String, XpsObject> right = byKey(inRight.getObjects(tables));
    String tableName = XpsDbManagerId.getTableName(inTableId);
    int differences = 0;
    TreeSet<String> keys = new TreeSet<>(left.keySet());
    keys.addAll(right.keySet());
    for (String key : keys) {
      XpsObject leftObject = left.get(key);
      XpsObject rightObject = right.get(key);
      String finding = rightObject == null ? "ONLY IN " + _leftLabel
          : leftObject == null ? "ONLY IN " + _rightLabel
          : Arrays.equals(leftObject.getReader().readByteArray(), rightObject.getReader().readByteArray()) ? null
          : "DIFFERENT";
      if (finding != null) {
        differences++;
        inOut.println("  " + tableName + " " + finding + " " + key);
      }
      else if (_listMatches) {
        inOut.println("  " + tableName + " SAME " + key);
      }
    }
    inOut.println("Table " + tableName + ": " + left.size() + " / " + right.size() + " objects, " + differences
        + " differences");
    return differences;
  }

  private static Map<String, XpsObject> byKey(Collection<XpsObject> inObjects) {
    Map<String, XpsObject> objects = new HashMap<>();
    for (XpsObject object : inObjects) {
      objects.put(object.getCacheMapKey(), object);
    }
    return objects;
  }

  private static final int TABLE_COUNT = 124;

  private final boolean _listMatches;
  private final String _scope;
  private final String _leftLabel;
  private final String _rightLabel;
  private String _outputItemName;
  private static final Logger LOGGER = Logger.getLogger(VerifierReport.class);
}
