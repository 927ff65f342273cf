// Plain stand-in for the installer host's security service: asks the operating system about the running user.
package com.installshield.wizard.service.security;

import com.installshield.wizard.service.ServiceException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Windows: the user is an administrator when {@code net session} succeeds. Elsewhere: when the effective uid
 * ({@code id -u}) is 0 or the user is in one of the groups root, wheel, admin, sudo ({@code id -Gn}).
 */
public class OsSecurityService implements SecurityService {

  @Override
  public boolean isCurrentUserAdmin() throws ServiceException {
    if (System.getProperty("os.name", "").startsWith("Windows")) {
      return run("net", "session") != null;
    }
    String uid = run("id", "-u");
    String groups = run("id", "-Gn");
    if (uid == null || groups == null) {
      throw new ServiceException("The id command failed", null);
    }
    return "0".equals(uid.trim()) || !Collections.disjoint(Arrays.asList(groups.trim().split("\\s+")), ADMIN_GROUPS);
  }

  /** The command's output, or null when it exits non-zero. */
  private static String run(String... inCommand) throws ServiceException {
    try {
      Process process = new ProcessBuilder(inCommand).redirectErrorStream(true).start();
      String output = IOUtils.toString(process.getInputStream());
      return process.waitFor() == 0 ? output : null;
    } catch (IOException e) {
      throw new ServiceException("Cannot run " + inCommand[0], e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ServiceException("Interrupted running " + inCommand[0], e);
    }
  }

  private static final List<String> ADMIN_GROUPS = Arrays.asList("root", "wheel", "admin", "sudo");
}
