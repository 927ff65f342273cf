/*
 * Registers objects as MBeans on the platform MBean server, with names parsed from strings, and
 * records each registration that succeeds. destroy later unregisters every recorded name. Both
 * methods share the recorded set. Every failure is logged and swallowed, so neither method throws
 * a checked JMX exception to its caller. destroy clears the set when it finishes, so the manager
 * can register beans again afterwards.
 */
package com.talbero.bridged.bridgedaemon.process;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class JmxManager {

    public void registerMBean(@NotNull Object inMBean, @NotNull String inMBeanName) {
        ObjectName name;
        try {
            name = new ObjectName(inMBeanName);
        } catch (MalformedObjectNameException ex) {
            // A malformed name is only logged, and nothing is registered.
            LOGGER.error(ex, ex);
            return;
        }
        // The local set is checked before the server, so a second call with the same name from
        // this manager is logged and rejected. A name registered on the server by other code is
        // not in the set; it fails below with InstanceAlreadyExistsException.
        if (_registeredMBean.contains(name)) {
            LOGGER.error(name + " is alrady registered.");
            return;
        }
        try {
            _mbeanServer.registerMBean(inMBean, name);
            // The name is added only after the server accepts the bean, so destroy tries only
            // names this manager actually registered.
            _registeredMBean.add(name);
        } catch (InstanceAlreadyExistsException ex) {
            LOGGER.error(ex, ex);
        } catch (MBeanRegistrationException ex) {
            LOGGER.error(ex, ex);
        } catch (NotCompliantMBeanException ex) {
            LOGGER.error(ex, ex);
        }
    }

    public void destroy() {
        // If unregistering one name fails, the failure is logged and the loop continues with the
        // remaining names.
        for (ObjectName objectName : _registeredMBean) {
            try {
                _mbeanServer.unregisterMBean(objectName);
            } catch (InstanceNotFoundException ex) {
                LOGGER.error(ex, ex);
            } catch (MBeanRegistrationException ex) {
                LOGGER.error(ex, ex);
            }
        }
        // The set is cleared even for names whose unregistration failed.
        _registeredMBean.clear();
    }

    private final Set<ObjectName> _registeredMBean = new CopyOnWriteArraySet<ObjectName>();
    private final MBeanServer _mbeanServer = ManagementFactory.getPlatformMBeanServer();
    private static final Logger LOGGER = Logger.getLogger(JmxManager.class);
}
