// Stub of the outside com.talbero.framework test library: a JUnit 3 test base, written from its callers.
package com.talbero.framework.test;

import junit.framework.TestCase;

public abstract class BaseTestCase extends TestCase {

  /**
   * The name is the test method that TestCase runs.
   */
  public BaseTestCase(String inName) {
    super(inName);
  }
}
