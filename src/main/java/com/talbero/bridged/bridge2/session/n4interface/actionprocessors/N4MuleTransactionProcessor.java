package com.talbero.bridged.bridge2.session.n4interface.actionprocessors;

import com.talbero.bridged.bridge2.session.n4interface.N4CacheSession;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * N4MuleTransactionProcessor Class is extend of N4TransactionProcessor Class
 * used to dispatch Journal Transaction to N4 server.
 */
public class N4MuleTransactionProcessor extends N4TransactionProcessor {


    /**
     * N4MuleTransactionProcessor Class Constructor
     * @param inSession Bridged server cache session
     */
    public N4MuleTransactionProcessor(@NotNull N4CacheSession inSession) {
        // The listener is built from the same session, so journal transactions are posted through
        // that session's client.
        super(inSession, new N4MuleTransactionProcessorListener(inSession));
    }

    // ----------------------------------------------------------------------
    // PRIVATE MEMBER VARIABLES AND DEFAULT CONSTANTS
    // ----------------------------------------------------------------------
    private static final Logger LOGGER = Logger.getLogger(N4MuleTransactionProcessor.class);
}
