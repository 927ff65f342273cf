/*
 * Installer rule that installs its rule proxy, asks the security service whether the current user
 * is an administrator, and passes only on a true answer.
 */
package com.talbero.bridged.installer;

import com.installshield.wizard.service.security.SecurityService;
import com.zerog.ia.api.pub.CustomCodeRule;

import org.apache.log4j.Logger;

/**
 * Installer rule that passes only when the current user is an administrator.
 */
public class AdminRule extends CustomCodeRule {

    @Override
    public boolean evaluateRule() {
        CustomCodeRule.setCustomCodeRuleProxy(ruleProxy);
        SecurityService service = (SecurityService) ruleProxy.getService(SecurityService.class);
        boolean isAdmin = false;
        try {
            // Any exception from the check is logged, and the rule then evaluates to false.
            isAdmin = service.isCurrentUserAdmin();
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return isAdmin;
    }

    private static final Logger LOGGER = Logger.getLogger(AdminRule.class);
}
