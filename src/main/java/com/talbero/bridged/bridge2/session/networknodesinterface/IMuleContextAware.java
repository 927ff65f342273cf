package com.talbero.bridged.bridge2.session.networknodesinterface;

import org.mule.api.MuleContext;

/**
 * Lets the session pass its Mule context to a data source after construction without adding it to
 * INetworkNodeDataSource.
 */
public interface IMuleContextAware
{
  /**
   * Set the Mule Context in our component so that we can create MuleClient, etc later
   *
   * @param inMuleContext MuleContext
   */
  void setMuleContext(MuleContext inMuleContext);
}
