// Stub of the outside com.talbero.xpscache library: XPS table-id registry, written from its callers.
package com.talbero.xpscache;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the XPS tables: domain tables 0..123, the journal-only table 1000 and misc files 10000..10002;
 * journal Bento objects carry the table id {@link #BENTO_TABLE_ID}, named "BENTO".
 */
public final class XpsDbManagerId {

  public static final int BENTO_TABLE_ID = -1;

  private static final Map<Integer, String> NAMES = new HashMap<>();
  private static final Map<String, Integer> IDS = new HashMap<>();

  static {
    for (int id = 0; id <= 123; id++) {
      NAMES.put(id, "Table" + id);
    }
    NAMES.put(34, "CONTAINER");
    NAMES.put(56, "CHE_EC_EVENT");
    NAMES.put(99, "UNIT_EC_EVENT");
    NAMES.put(100, "OBJECT_CACHE_ONLY");
    NAMES.put(122, "XPS_EC_EVENT");
    NAMES.put(123, "EC_EVENT");
    NAMES.put(1000, "JOURNAL_EVENT");
    for (Map.Entry<Integer, String> entry : NAMES.entrySet()) {
      IDS.put(entry.getValue(), entry.getKey());
    }
  }

  private XpsDbManagerId() {
  }

  /** @return the table's name, "BENTO" for {@link #BENTO_TABLE_ID}, or "UNKNOWN(id)" for an id that is no table */
  public static String getTableName(int inTableId) {
    if (inTableId == BENTO_TABLE_ID) {
      return "BENTO";
    }
    String name = NAMES.get(inTableId);
    return name == null ? "UNKNOWN(" + inTableId + ")" : name;
  }

  /** @return the id of a table name, -1 when unknown */
  public static int getTableId(String inTableName) {
    Integer id = IDS.get(inTableName);
    return id == null ? -1 : id;
  }

  public static boolean isMiscCacheTableId(int inTableId) {
    return inTableId >= 10000 && inTableId <= 10002;
  }

  /** N4 stores the named tables (0..123, 1000); misc files and unknown ids are not written to it. */
  public static boolean isTableImplementedInN4(int inTableId) {
    return NAMES.containsKey(inTableId);
  }
}
