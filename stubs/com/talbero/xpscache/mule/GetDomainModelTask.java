// Stub of the outside com.talbero.xpscache library: fetches the domain model of a batch of tables, written from its callers.
package com.talbero.xpscache.mule;

import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.esb.message.ClientHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.mule.api.MuleException;
import org.mule.api.client.MuleClient;

/** The objects of every table of the batch, asked from N4 one table after the other. */
public class GetDomainModelTask implements Callable<Collection<XpsObject>> {

  public GetDomainModelTask(Integer[] inTableIds, ClientHelper inClientHelper, MuleClient inMuleClient) {
    _tableIds = inTableIds.clone();
    _clientHelper = inClientHelper;
    _muleClient = inMuleClient;
  }

  @Override
  public Collection<XpsObject> call() throws MuleException {
    Collection<XpsObject> objects = new ArrayList<>();
    for (Integer tableId : _tableIds) {
      objects.addAll(_clientHelper.syncCallToN4GetDomainModel(_muleClient, tableId));
    }
    return objects;
  }

  private final Integer[] _tableIds;
  private final ClientHelper _clientHelper;
  private final MuleClient _muleClient;
}
