// Plain stand-in for the installer host's security service interface.
package com.installshield.wizard.service.security;

import com.installshield.wizard.service.ServiceException;

public interface SecurityService {

  boolean isCurrentUserAdmin() throws ServiceException;
}
