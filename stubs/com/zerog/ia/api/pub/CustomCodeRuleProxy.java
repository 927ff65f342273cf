// Plain stand-in for the installer host's rule proxy: hands out the installer services a rule asks for.
package com.zerog.ia.api.pub;

import com.installshield.wizard.service.security.OsSecurityService;
import com.installshield.wizard.service.security.SecurityService;

public class CustomCodeRuleProxy {

  /** The service of that type: an OS-backed SecurityService for {@code SecurityService.class}, otherwise null. */
  public Object getService(Class<?> inServiceType) {
    return inServiceType == SecurityService.class ? new OsSecurityService() : null;
  }
}
