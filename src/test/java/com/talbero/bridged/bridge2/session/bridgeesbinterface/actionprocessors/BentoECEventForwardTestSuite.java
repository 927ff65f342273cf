/*
 * Checks that a bento event element whose ECEventTableID is 123 is filtered out instead of sent.
 * The test builds a one-element transaction against a mocked session and overrides recordEvent so
 * that each element reported as filtered is collected. It then runs process and inspects what was
 * collected.
 */
package com.talbero.bridged.bridge2.session.bridgeesbinterface.actionprocessors;

import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.session.bridgeesbinterface.BridgeEsbSession;
import com.talbero.bridged.bridgedaemon.messages.TransactionElement;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Travelogue;
import com.talbero.framework.test.BaseTestCase;

import java.util.ArrayList;
import java.util.Date;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

public class BentoECEventForwardTestSuite extends BaseTestCase {

	public BentoECEventForwardTestSuite( String inS ) {
		super( inS );
	}

	public static Test suite( ) {
		return new TestSuite( BentoECEventForwardTestSuite.class );
	}

	@Override
	protected void setUp( ) throws Exception {
		super.setUp( );

	}

	@Override
	protected void tearDown( ) throws Exception {
		super.tearDown( );
	}

	/**
	 * ECEventTableID is set to 123, the id the processor's bento filter matches; the remaining
	 * attributes play no part in that decision.
	 */
	private BentoNode buildTestData( ) {
		BentoNode root = new BentoNode( "root" );
		root.addString( "id", "20018" );
		root.addInteger( "ECEventTableID", 123 );
		root.addString( "eventType", "CZAS" );
		root.addInteger( "cheID", 507 );
		root.addInteger( "fromCheID", 0 );
		root.addInteger( "toCheID", 0 );
		root.addString( "cntrs", "" );
		root.addInstant( "eventTime", TEST_INSTANT_VALUE );

		return root;
	}

	public void testBentoFilterFromECN4( ) {
		BridgeEsbSession session;
		Travelogue tg;

		session = ( BridgeEsbSession ) EasyMock.createMock( BridgeEsbSession.class );
		tg = new Travelogue( );
		final BentoNode ecForwardBento = buildTestData( );

		TransactionAction action = new TransactionAction( session, tg );
		action.addTransactionElement( TransactionElement.newBentoElement( ecForwardBento ) );
		final ArrayList<TransactionElement> elements = new ArrayList<TransactionElement>(  );

		// The override mirrors the processor's recordEvent but also stores each element, so the
		// list holds exactly the elements reported as filtered.
		BridgeEsbTransactionProcessor processor = new BridgeEsbTransactionProcessor( action, session ) {
			@Override
			void recordEvent( @NotNull Travelogue inTravelogue, String inText, TransactionElement inElement ) {
				if( inElement != null ) {
					inText = inText + inElement;
				}

				inTravelogue.recordEvent( inText );
				elements.add( inElement );
			}
		};
		processor.process( );
		// If the element was sent instead of filtered, the list is empty and get(0) throws
		// IndexOutOfBoundsException, which fails the test.
		TransactionElement discardedBentoElement = elements.get( 0 );
		TransactionElement sentBentoElement = TransactionElement.newBentoElement( ecForwardBento );

		// The comparison uses ==, so it passes only when both elements return the very same bento
		// object.
		assertTrue( "Check if the EC forward bento has been filtered from ECN4", discardedBentoElement.getBentoData( ) == sentBentoElement.getBentoData( ) );
	}

	public static void main( String[] inArgs ) {
		TestRunner.run( suite( ) );
	}
	private final static Date TEST_INSTANT_VALUE = new Date( 107, 9, 13, 12, 5, 7 );
	private static final Logger LOGGER = Logger.getLogger( BentoECEventForwardTestSuite.class );
}
