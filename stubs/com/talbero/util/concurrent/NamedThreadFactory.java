// Stub of the outside com.talbero.util concurrency library: a thread factory that names its threads, written from its callers.
package com.talbero.util.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Lets the delegate create each thread and names it {@code <prefix>-<n>}, n counting from 1. */
public class NamedThreadFactory implements ThreadFactory {

  public NamedThreadFactory(String inNamePrefix) {
    this(Executors.defaultThreadFactory(), inNamePrefix);
  }

  public NamedThreadFactory(ThreadFactory inDelegate, String inNamePrefix) {
    _delegate = inDelegate;
    _namePrefix = inNamePrefix;
  }

  @Override
  public Thread newThread(Runnable inRunnable) {
    Thread thread = _delegate.newThread(inRunnable);
    thread.setName(_namePrefix + "-" + _count.incrementAndGet());
    return thread;
  }

  private final ThreadFactory _delegate;
  private final String _namePrefix;
  private final AtomicInteger _count = new AtomicInteger();
}
