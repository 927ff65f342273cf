/*
 * Answers a GET_ALL request on its own single-thread executor. It reads a table id, fetches that
 * table's objects from the N4 cache session, sends a PREPARE message (id 4) with the table id and
 * object count, then streams the objects in PUT_ALL messages (id 5) of at most BATCH_SIZE objects
 * each, all posted at priority to the requesting session. An empty table gets only the PREPARE
 * message. The errorStage string is updated before each risky step so an IOException can be
 * reported back with the stage it happened in, and the executor is shut down when run() finishes.
 */
package com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors;

import com.talbero.bridged.bridge2.actions.BridgeProtocolMessageAction;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.n4interface.N4CacheSession;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.framework.util.LogUtils;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class    BridgeProtocolGetAllProcessor
    extends     ActionProcessor
    implements  Runnable
{
    private BridgeProtocolMessageAction _messageAction;
    private BridgeRouterSession         _session;
    private N4CacheSession              _n4CacheSession;
    /**
     * Created in process() and shut down in run()'s finally block, so the worker thread ends after
     * its single task.
     */
    private ExecutorService             _service;

    /**
     * Upper bound on objects per PUT_ALL message; for example 1000 objects go out as batches of
     * 400, 400 and 200.
     */
    private static final int BATCH_SIZE = 400;

    public BridgeProtocolGetAllProcessor(
        @NotNull    BridgeProtocolMessageAction inAction,
        @NotNull    BridgeRouterSession         inSession,
        @NotNull    N4CacheSession              inN4CacheSession )
    {
        super( inAction );
        _messageAction = inAction;
        _session = inSession;
        _n4CacheSession = inN4CacheSession;
    }

    @Override
    public void process()
    {
        // process() returns right away; reading the cache and posting every reply happen on the
        // executor thread.
        _service = Executors.newSingleThreadExecutor();
        _service.execute( this );
    }
    
    @Override
    public void run()
    {
        AbstractSession client = _action.getSource();
        // Overwritten before each step; its value when an IOException is thrown becomes part of
        // the error reply.
        String errorStage = "Unknown error.";
        try
        {
            errorStage = "Error reading GET_ALL message.";
            int tableID = _messageAction.getMessage().readInt();
            String tableIdString = XpsDbManagerId.getTableName( tableID );
            Collection<XpsObject> objects = _n4CacheSession.getObjectsForTable( tableID );
            // The count is taken once and sent in PREPARE, so the client learns the total before
            // any PUT_ALL arrives.
            int numObjectsInTable = objects.size();

            BridgeProtocolMessage prepareMessage = BridgeProtocolMessage.newWithMessageId( 4 );
            errorStage = "Error writing PREPARE message.";
            prepareMessage.writeInt( tableID );
            prepareMessage.writeInt( numObjectsInTable );
            client.postPriority( new BridgeProtocolMessageAction( _session, prepareMessage ) );
            
            // The PREPARE with a zero count is the whole reply for an empty table; the finally
            // block still shuts the executor down.
            if ( numObjectsInTable == 0 )
            {
                LOGGER.debug( tableIdString + " table is empty. No need to return any objects." );
                return;
            }

            // Counts down as objects are serialized so each new PUT_ALL header can announce its
            // own size.
            int numObjectsRemaining = numObjectsInTable;
            BridgeProtocolMessage putAllMessage = null;
            int numObjectsInMessage = 0;
            if ( LOGGER.isDebugEnabled() )
                LOGGER.debug(BridgeUtil.fmt(_session, "BATCH_SIZE " + BATCH_SIZE));
            for ( XpsObject obj : objects )
            {
                // A new PUT_ALL message is started for the first object and again after each full
                // batch has been sent.
                if ( putAllMessage == null )
                {
                    putAllMessage = BridgeProtocolMessage.newWithMessageId( 5 );
                    errorStage = "Error writing PUT_ALL message summary.";
                    putAllMessage.writeInt( tableID );
                    // The header count is the smaller of what remains and BATCH_SIZE: with 1000
                    // objects the headers read 400, 400, then 200, matching the objects written as
                    // long as the collection yields exactly numObjectsInTable items.
                    putAllMessage.writeInt( Math.min( numObjectsRemaining, BATCH_SIZE ) );
                    numObjectsInMessage = 0;
                }

                errorStage = "Error serializing object to PUT_ALL message.";
                obj.writeExternalClientStream( putAllMessage );
                if ( LOGGER.isDebugEnabled() )
                    LOGGER.debug(BridgeUtil.fmt(_session, "serialized: " + obj));

                numObjectsInMessage += 1;
                numObjectsRemaining -= 1;
                // Full batch: send it and clear the reference so the next object starts a fresh
                // message.
                if ( numObjectsInMessage == BATCH_SIZE )
                {
                    LogUtils.forceLogAtInfo( LOGGER, "Sending <" + numObjectsInMessage + "> " + 
                                             tableIdString + " objects");
                    client.postPriority( new BridgeProtocolMessageAction( _session, putAllMessage ) );
                    putAllMessage = null;
                }
            }
            // Sends the trailing partial batch; when the total is an exact multiple of BATCH_SIZE
            // the reference is already null and nothing extra is sent.
            if ( putAllMessage != null )
            {
                LogUtils.forceLogAtInfo( LOGGER, "Sending <" + numObjectsInMessage + "> " + 
                                         tableIdString + " objects" );
                client.postPriority( new BridgeProtocolMessageAction( _session, putAllMessage ) );
            }

        }
        catch ( IOException e )
        {
            // Only IOException is caught; any other exception skips the error reply, though the
            // finally block still shuts the executor down.
            String fullErrorText = "Error in GET_ALL processing: " + errorStage;
            Action errorAction = client.formErrorMessageAction( _session, fullErrorText, e );
            if ( errorAction != null )
                client.postPriority( errorAction );
        }
        finally
        {
            // shutdown lets this running task complete and then lets the thread end; it is called
            // from inside the task itself.
            _service.shutdown();
        }
    }

    private static final    Logger      LOGGER  = Logger.getLogger( BridgeProtocolGetAllProcessor.class );
}
