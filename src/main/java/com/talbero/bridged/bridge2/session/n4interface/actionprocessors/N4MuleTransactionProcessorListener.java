/*
 * Listener for an N4TransactionProcessor that posts each journal transaction to N4 over the
 * session's Mule client, through a ClientHelper built from the session's scope name. The three
 * cache-write callbacks do nothing, so dispatchJournalTransactionToN4 is the only method with an
 * effect.
 */
package com.talbero.bridged.bridge2.session.n4interface.actionprocessors;

import com.talbero.bridged.bridge2.session.n4interface.N4CacheSession;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.cache.JournalTransaction;
import com.talbero.xpscache.esb.message.ClientHelper;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class N4MuleTransactionProcessorListener implements IN4TransactionProcessorListener {
    public N4MuleTransactionProcessorListener(@NotNull N4CacheSession inN4CacheSession) {
        _session = inN4CacheSession;
        // The helper is created once per listener and bound to the session's scope name at
        // construction.
        _clientHelper = new ClientHelper(inN4CacheSession.getScopeName());
    }


    @Override
    public void dispatchJournalTransactionToN4(@NotNull JournalTransaction inJournalTransaction) {
        try {
            // Any exception from the post is logged together with the transaction and then
            // swallowed, so the processor carries on to acknowledge the batch even when the post
            // fails.
            _clientHelper.postToN4JournalTransaction(_session.getMuleClient(), inJournalTransaction);
        } catch (Exception e) {
            LOGGER.error(BridgeUtil.fmt(_session,
                    "Exception thrown by postToN4JournalTransaction for " + inJournalTransaction), e);
        }
    }

    @Override
    public void onPutAllXpsObjectMapIntoCache(@NotNull Map<String, XpsObject> inPutAllMap) {
        // Nothing to do for this implementation
    }

    @Override
    public void onRemoveXpsObjectFromCache(@NotNull XpsObjectMetadata inMeta) {
        // Nothing to do for this implementation
    }

    @Override
    public void onPutXpsObjectIntoCache(@NotNull XpsObject inXpsObject) {
        // Nothing to do for this implementation
    }

    // -----------------------------------------------------------------
    // PRIVATE MEMBER VARIABLES AND DEFAULT CONSTANTS
    // -----------------------------------------------------------------
    private static final Logger LOGGER = Logger.getLogger(N4MuleTransactionProcessorListener.class);
    private ClientHelper _clientHelper;
    private N4CacheSession _session;
}
