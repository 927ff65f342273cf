package com.talbero.xpscache.cache;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class CacheVariantEnumTest {

  @Test
  public void parsesFourCoordinatesWithOrWithoutLeadingSlash() {
    String[] expected = {"OPR", "CPX", "FAC", "YRD"};
    assertArrayEquals(expected, CacheVariantEnum.parseNameOfCache("OPR/CPX/FAC/YRD"));
    assertArrayEquals(expected, CacheVariantEnum.parseNameOfCache("/OPR/CPX/FAC/YRD"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void rejectsAnEmptyPart() {
    CacheVariantEnum.parseNameOfCache("OPR//FAC/YRD");
  }

  @Test(expected = IllegalArgumentException.class)
  public void rejectsTooFewParts() {
    CacheVariantEnum.parseNameOfCache("OPR/CPX/FAC");
  }
}
