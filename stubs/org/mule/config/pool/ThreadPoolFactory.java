// JDK 17 shim for Mule 3.4.0: replaces mule-core's ThreadPoolFactory (earlier on the classpath), whose lookup uses javax.imageio's ServiceRegistry, limited to image-IO classes since Java 9.
package org.mule.config.pool;

import java.util.ServiceLoader;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.MuleContextAware;
import org.mule.config.PreferredObjectSelector;
import org.mule.config.i18n.MessageFactory;

/**
 * Same-named replacement of the Mule class: newInstance finds the implementations with
 * java.util.ServiceLoader and picks one with Mule's own PreferredObjectSelector, as before.
 */
public abstract class ThreadPoolFactory implements MuleContextAware {

  protected MuleContext muleContext;

  public static ThreadPoolFactory newInstance() {
    ThreadPoolFactory factory = new PreferredObjectSelector<ThreadPoolFactory>()
        .select(ServiceLoader.load(ThreadPoolFactory.class).iterator());
    if (factory == null) {
      throw new MuleRuntimeException(MessageFactory.createStaticMessage(
          "Couldn't find config via SPI mechanism. Corrupted Mule core jar?"));
    }
    return factory;
  }

  @Override
  public void setMuleContext(MuleContext inContext) {
    muleContext = inContext;
  }

  public abstract ThreadPoolExecutor createPool(String inName, ThreadingProfile inTp);

  public abstract ScheduledThreadPoolExecutor createScheduledPool(String inName, ThreadingProfile inTp);
}
