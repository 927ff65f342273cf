// Plain stand-in for the installer host's service API: the checked failure of a wizard service call.
package com.installshield.wizard.service;

public class ServiceException extends Exception {

  public ServiceException(String inMessage, Throwable inCause) {
    super(inMessage, inCause);
  }

  private static final long serialVersionUID = 1L;
}
