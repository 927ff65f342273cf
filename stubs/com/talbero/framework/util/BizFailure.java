// Stub of the outside com.talbero.framework util library: an unchecked business failure, written from its callers.
package com.talbero.framework.util;

public class BizFailure extends RuntimeException {

  public BizFailure(String inMessage) {
    super(inMessage);
  }

  private static final long serialVersionUID = 1L;
}
