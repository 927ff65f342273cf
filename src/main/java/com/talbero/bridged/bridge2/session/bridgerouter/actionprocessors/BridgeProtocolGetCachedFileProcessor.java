/*
 * Answers a GET_CACHED_FILE request on a throwaway single-thread executor. It reads a file id and
 * a 16-byte MD5 digest from the message, fetches the file's bytes from the N4 cache session's MISC
 * objects, and compares the MD5 of that cached copy with the received digest. The reply (message
 * id 20) carries 0 when the digests match, or 1 followed by the length and the full bytes when
 * they differ, so file bytes are sent only on a mismatch. An empty id or a file missing from the
 * cache yields an error action to the requester instead of a reply. Exceptions are reported back
 * with the current errorStage.
 */
package com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors;

import com.talbero.bridged.bridge2.actions.BridgeProtocolMessageAction;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.n4interface.N4CacheSession;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;
import com.talbero.xpscache.util.HexString;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class    BridgeProtocolGetCachedFileProcessor
    extends     ActionProcessor
    implements  Runnable
{
    private BridgeProtocolMessageAction _messageAction;
    private BridgeRouterSession         _session;
    private N4CacheSession              _n4CacheSession;

    public BridgeProtocolGetCachedFileProcessor(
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
        // Shut down once the task is handed over, so its thread ends when the reply is sent.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute( this );
        service.shutdown();
    }
    
    @Override
    public void run()
    {
        AbstractSession client = _action.getSource();
        // Overwritten before each step; its value when an exception is thrown becomes part of the
        // error reply.
        String errorStage = "Unknown error.";
        try
        {
            BridgeProtocolMessage message = _messageAction.getMessage();
            
            errorStage = "Error reading GET_CACHED_FILE message.";
            // The id is read first; an empty id is rejected before the digest bytes are read.
            String fileId = message.readString32();
            if ( fileId.isEmpty() )
            {
                logAndSendErrorResponse( "The file id parameter was empty.", null );
                return;
            }

            // The digest is fixed at 16 bytes, the length of an MD5 digest, and readFully expects
            // exactly that many bytes to follow the id.
            byte[] receivedDigestBytes = new byte[16];
            message.readFully( receivedDigestBytes, 0, 16 );

            byte[] fileBytes = _n4CacheSession.getMiscObjectBytes( fileId );
            // A null result means the MISC cache has no entry for this id; it is logged as a
            // warning rather than an error, and the requester gets only the error action.
            if ( fileBytes == null )
            {
                logWarningAndSendErrorResponse( "The file '" + fileId + "' was not found in the MISC cache.", null );
                return;
            }

            errorStage = "Getting MD5 digest of cache copy of file.";
            // A new MessageDigest is made for each request because an instance carries state
            // between update and digest calls.
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update( fileBytes );
            byte[] cachedDigestBytes = md.digest();

            String receivedDigestAsHexString = HexString.bufferToHex( receivedDigestBytes );
            String cachedDigestAsHexString = HexString.bufferToHex( cachedDigestBytes );
            LOGGER.debug( BridgeUtil.fmt( _session, "Received " + fileId + " MD5 digest bytes = " + receivedDigestAsHexString ) );
            LOGGER.debug( BridgeUtil.fmt( _session, "  Cached " + fileId + " MD5 digest bytes = " + cachedDigestAsHexString ) );
            
            // Arrays.equals compares the bytes one by one, so any difference in the received
            // digest triggers a full transfer.
            boolean digestMatches = Arrays.equals( cachedDigestBytes, receivedDigestBytes );
            BridgeProtocolMessage response = BridgeProtocolMessage.newWithMessageId( 20 );
            
            errorStage = "Error writing PREPARE message.";
            if ( digestMatches )
            {
                // Flag 0: nothing else follows in the reply.
                response.writeInt( 0 );
                LOGGER.debug( BridgeUtil.fmt( _session, "Digest matches. No need to transfer file " + fileId + "." ) );
            }
            else
            {
                // Flag 1, then the byte count, then the bytes, so the reader knows how much to
                // read; for example a 2048-byte file is sent as 1, 2048 and then 2048 bytes.
                response.writeInt( 1 );
                response.writeInt( fileBytes.length );
                response.write( fileBytes );
                LOGGER.debug( BridgeUtil.fmt( _session, "Digest does not match. Will transfer file " + fileId + "." ) );
            }
            client.postPriority( new BridgeProtocolMessageAction( _session, response ) );

        }
        catch ( Exception e ) 
        {
            // Catches every exception, including a missing MD5 algorithm, and reports the stage
            // reached; formErrorMessageAction may return null, in which case nothing is sent.
            String fullErrorText = "Error in GET_CACHED_FILE processing: " + errorStage;
            Action errorAction = client.formErrorMessageAction( _session, fullErrorText, e );
            if ( errorAction != null )
                client.postPriority( errorAction );
        }
    }

    /**
     * Used for a malformed request: sends the error first, then logs at error level.
     */
    private void logAndSendErrorResponse(
        @NotNull    String          inMessage,
        @Nullable   Exception       inEx )
    {
        sendErrorResponse( inMessage, inEx );
        LOGGER.error( BridgeUtil.fmt( _session, inMessage ) );
    }

    /**
     * Same as the method above but logs at warn level; it is used when the file is not in the
     * cache.
     */
    private void logWarningAndSendErrorResponse(
        @NotNull    String          inMessage,
        @Nullable   Exception       inEx )
    {
        sendErrorResponse( inMessage, inEx );
        LOGGER.warn( BridgeUtil.fmt( _session, inMessage ) );
    }
    
    /**
     * The error goes to the session that sent the request; if formErrorMessageAction returns null,
     * nothing is sent.
     */
    private void sendErrorResponse(
        @NotNull    String          inMessage,
        @Nullable   Exception       inEx )
    {
        AbstractSession client = _action.getSource();
        Action errorAction = client.formErrorMessageAction(_session, inMessage, inEx);
        if (errorAction != null)
            client.postPriority( errorAction );
    }

    private static final    Logger  LOGGER = Logger.getLogger( BridgeProtocolGetCachedFileProcessor.class );
}
