// Stub of the outside com.talbero.xpscache library: parser of the cache (scope) name given with -n, written from its callers.
package com.talbero.xpscache.cache;

import java.util.Arrays;

/** Holds only the cache-name parser; the name syntax implies no variants, so there are no constants. */
public enum CacheVariantEnum {
  ;

  /**
   * Splits a cache name "OPR/CPX/FAC/YRD" (a leading "/" is allowed, as in the scope name
   * "/OPR/CPX/FAC/YRD") into its four scope coordinates.
   *
   * @throws IllegalArgumentException unless the name has exactly four non-empty parts
   */
  public static String[] parseNameOfCache(String inName) {
    String name = inName.startsWith("/") ? inName.substring(1) : inName;
    String[] parts = name.split("/", -1);
    if (parts.length != 4 || Arrays.asList(parts).contains("")) {
      throw new IllegalArgumentException("Cache name '" + inName + "' is not of the form OPR/CPX/FAC/YRD");
    }
    return parts;
  }
}
