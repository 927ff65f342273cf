/*
 * Checks AdminRule.evaluateRule against a stub security service. A replacement CustomCodeRuleProxy
 * hands out the given service, and the rule must be true only when the service reports an
 * administrator, and false when it reports otherwise or throws ServiceException.
 */
package com.talbero.bridged.installer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.security.SecurityService;
import com.zerog.ia.api.pub.CustomCodeRule;
import com.zerog.ia.api.pub.CustomCodeRuleProxy;

import org.junit.After;
import org.junit.Test;

/** Job 20: the installer evaluates the rule with the security service its proxy hands out. */
public class AdminRuleTest {

  @After
  public void restoreProxy() {
    // The proxy is set statically, so a default one is put back after each test.
    CustomCodeRule.setCustomCodeRuleProxy(new CustomCodeRuleProxy());
  }

  @Test
  public void trueOnlyForAnAdministrator() {
    assertTrue(evaluateWith(() -> true));
    assertFalse(evaluateWith(() -> false));
  }

  @Test
  public void falseWhenTheServiceFails() {
    assertFalse(evaluateWith(() -> {
      throw new ServiceException("no answer", null);
    }));
  }

  private static boolean evaluateWith(SecurityService inService) {
    // The lambda supplies the service's only answer, and getService ignores the type that is asked
    // for.
    CustomCodeRule.setCustomCodeRuleProxy(new CustomCodeRuleProxy() {
      @Override
      public Object getService(Class<?> inServiceType) {
        return inService;
      }
    });
    return new AdminRule().evaluateRule();
  }
}
