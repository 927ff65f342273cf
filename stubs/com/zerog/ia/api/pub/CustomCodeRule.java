// Plain stand-in for the installer host's custom rule base: a rule the installer evaluates to decide whether a step applies.
package com.zerog.ia.api.pub;

/** Each new rule gets the proxy last set through {@link #setCustomCodeRuleProxy}, at first the stand-in proxy. */
public abstract class CustomCodeRule {

  protected CustomCodeRule() {
    ruleProxy = sProxy;
  }

  public abstract boolean evaluateRule();

  public static void setCustomCodeRuleProxy(CustomCodeRuleProxy inProxy) {
    sProxy = inProxy;
  }

  protected CustomCodeRuleProxy ruleProxy;
  private static volatile CustomCodeRuleProxy sProxy = new CustomCodeRuleProxy();
}
