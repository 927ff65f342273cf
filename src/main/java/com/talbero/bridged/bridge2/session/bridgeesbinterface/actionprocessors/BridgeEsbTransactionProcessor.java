/*
 * Sends each element of a transaction action to the ESB session, one message per element, in the
 * order the collection yields them. sendElementMessage drops any element that
 * isElementFilteredFromEcn4 flags and otherwise picks the session call from the element's action
 * kind. Dropped elements are reported through recordEvent, which is package-visible so a test
 * subclass can capture them. A travelogue records begin, each element and completion, and is
 * logged at debug level.
 */
package com.talbero.bridged.bridge2.session.bridgeesbinterface.actionprocessors;

import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgeesbinterface.BridgeEsbSession;
import com.talbero.bridged.bridgedaemon.messages.TransactionElement;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.community.bento.BentoAttribute;
import com.talbero.community.message.Travelogue;

import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BridgeEsbTransactionProcessor extends ActionProcessor {

	public BridgeEsbTransactionProcessor( @NotNull TransactionAction inAction, @NotNull BridgeEsbSession inSession ) {
		super( inAction );

		_transactionAction = inAction;
		_session = inSession;
	}

	@Override
	public void process( ) {
		Travelogue tg = _transactionAction.getSafeTravelogue( );
		tg.recordEvent( "BridgeEsbTransactionProcessor.process: begin." );

		Collection<TransactionElement> elements = _transactionAction.getElements( );
		for( TransactionElement element : elements ) {
			tg.recordEvent( "BridgeEsbTransactionProcessor.process: sending element " + element );
			sendElementMessage( element, tg );
		}

		tg.recordEvent( "BridgeEsbTransactionProcessor.process: complete." );
		tg.log( "BridgeEsbTransactionProcessor.process", BridgeEsbTransactionProcessor.LOGGER, Level.DEBUG );
	}

	/**
	 * Records the text followed by the element; when the element is null, only the text is
	 * recorded, after an error is logged.
	 */
	void recordEvent( @NotNull Travelogue inTravelogue, @NotNull String inText, @NotNull TransactionElement inElement ) {
		if( inElement == null ) {
			LOGGER.error( "inElement is null " + inElement );
		}
		inTravelogue.recordEvent( inElement == null ? inText : inText + inElement );
	}

	private void sendElementMessage( @NotNull TransactionElement inElement, @NotNull Travelogue inTravelogue ) {
		if( isElementFilteredFromEcn4( inElement ) ) {
			recordEvent( inTravelogue, "BridgeEsbTransactionProcessor.sendElementMessage: filtered out: ", inElement );
			return;
		}

		//valid transaction element ready to send
		LOGGER.debug( BridgeUtil.fmt( _session, "BridgeEsbTransactionProcessor.sendElementMessage: " + inElement ) );

		// Insert and update send the put object, delete sends only the element's meta, and bento
		// sends the bento data. An unknown kind is logged and dropped without sending anything.
		switch( inElement.getActionKind( ) ) {
			case TransactionElement.ACTION_INSERT:
				_session.sendInsertObject( inElement.getPutXpsObject( ) );
				break;
			case TransactionElement.ACTION_UPDATE:
				_session.sendUpdateObject( inElement.getPutXpsObject( ) );
				break;
			case TransactionElement.ACTION_DELETE:
				_session.sendDeleteObject( inElement.meta( ) );
				break;
			case TransactionElement.ACTION_BENTO:
				_session.sendBentoNotification( inElement.getBentoData( ) );
				break;
			default:
				LOGGER.error( BridgeUtil.fmt( _session, "BridgeEsbTransactionProcessor.sendElementMessage: Discarding element with bad action kind: " + inElement ) );
				break;
		}
	}

	/**
	 * Returns true when the element must not be sent. A bento is matched on table id 123 from its
	 * ECEventTableID attribute or on 122 from its object; every other element is matched on 99.
	 */
	private static boolean isElementFilteredFromEcn4( @NotNull TransactionElement inElement ) {
		if( inElement.isBento( ) ) {
			// A bento that lacks either its object or its meta is logged as an error here but
			// still goes through the checks below.
			if( inElement.getXpsObject( ) == null || inElement.meta( ) == null ) {
				String logString = "";
				if( inElement.getXpsObject( ) == null ) {
					logString = logString + "XpsObject was null in the inElement : ";
				}
				if( inElement.meta( ) == null ) {
					logString = logString + " meta was null in the inElement : ";
				}
				LOGGER.error( logString + inElement );
			}
			// With neither object nor meta present, the table id can come only from the bento's
			// ECEventTableID attribute; if that attribute is missing, the element is sent. The
			// cast requires the attribute's value to be a Long.
			if( inElement.getXpsObject( ) == null && inElement.meta( ) == null ) {
				// the bento names its source table in the ECEventTableID attribute
				BentoAttribute ecEventTableID = inElement.getBentoData( ).findAttribute( "ECEventTableID" );
				if( ecEventTableID != null ) {
					long tableId = ( Long ) ecEventTableID.getValueAsObject( );
					return ( tableId == 123L );
				} else {
					return false;
				}


			}
			// Put elements take the table id from the put object, and all others take it from
			// meta.
			int xpsTableId = inElement.isPutElement( ) ? inElement.getPutXpsObject( ).getTableId( ) :
					inElement.meta( ).getTableId( );

			return ( xpsTableId == 122 );
		}

		int tableId = inElement.isPutElement( ) ? inElement.getPutXpsObject( ).getTableId( ) :
				inElement.meta( ).getTableId( );

		return ( tableId == 99 );
	}

	private TransactionAction _transactionAction;
	private BridgeEsbSession _session;

	private static final Logger LOGGER = Logger.getLogger( BridgeEsbTransactionProcessor.class );
}
