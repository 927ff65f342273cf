/*
 * Checks the adoption latch of BridgeProtocolSession from two sides. One test checks that
 * awaitSessionAdopted returns only after sessionAdopted has run on another thread. The other
 * checks that, with no adoption, the wait blocks for the full timeout. Sessions are built on a
 * mocked socket and router, and each test terminates its session in a finally block so the reader
 * thread is stopped.
 */
package com.talbero.bridged.bridge2.session.bridgeprotocolsocket;

import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.framework.test.BaseTestCase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.powermock.api.easymock.PowerMock;

/**
 * Makes sure multithreading is working with countdown latches.
 * Since the methods we're testing don't return anything and functionality is essentially testing on specific conditions not being hit,
 * this is a very naive approach.
 */
public class BridgeProtocolSessionSaTestSuite extends BaseTestCase
{
    public BridgeProtocolSessionSaTestSuite(String inS)
    {
        super(inS);
    }

    public void testAwaitSessionAdoptedWaitsForSessionAdopted() throws Exception
    {
        // Ten rounds, each with a fresh session and thread pool, give more chances for a wrong
        // ordering to show up.
        for (int i = 0; i < 10; i++) {
            awaitSessionAdoptedWaitsForSessionAdoptedSingleIteration(i);
        }
    }

    public void testAwaitAdoptionTimesOut() throws Exception
    {
        BridgeProtocolSession bridgeProtocolSession = createBridgeProtocolSession();
        try
        {
            Instant start = Instant.now();
            bridgeProtocolSession.awaitSessionAdopted();

            Duration actualDuration = Duration.between(start, Instant.now());
            // An elapsed time of at least AWAIT_ADOPT_TIMEOUT_IN_SECONDS shows the wait ran to its
            // timeout instead of returning early, so this test takes about 10 seconds.
            assertTrue(actualDuration.compareTo(Duration.ofSeconds(BridgeProtocolSession.AWAIT_ADOPT_TIMEOUT_IN_SECONDS)) >= 0);
            PowerMock.verifyAll();
        }
        finally
        {
            bridgeProtocolSession.terminate();
        }
    }

    private void awaitSessionAdoptedWaitsForSessionAdoptedSingleIteration(int i) throws Exception
    {
        final AtomicInteger counter = new AtomicInteger(0);
        final ExecutorService executorService = Executors.newFixedThreadPool(2);

        BridgeProtocolSession bridgeProtocolSession = createBridgeProtocolSession();
        try
        {
            Future<Integer> counterReader = executorService.submit(() ->
                                                                   {
                                                                       // Had the await returned before the other task's
                                                                       // countDown, this read could see 0.
                                                                       bridgeProtocolSession.awaitSessionAdopted();
                                                                       return counter.get();
                                                                   });
            executorService.submit(() ->
                                   {
                                       // The increment comes before sessionAdopted, and the latch
                                       // makes it visible to the waiting thread, so the waiter
                                       // must read 1.
                                       counter.incrementAndGet();
                                       bridgeProtocolSession.sessionAdopted();
                                   });
            // get blocks until the waiter is done. The test also passes if the waiter starts after
            // the other task, because the latch stays open once counted down.
            assertEquals("Reader before writer thread in iteration " + i, ZERO_INCREMENTED_BY_ONE, counterReader.get().intValue());
            PowerMock.verifyAll();
        }
        finally
        {
            // shutdownNow interrupts any task still running, so a stuck waiter does not outlive
            // its round.
            executorService.shutdownNow();
            bridgeProtocolSession.terminate();
        }
    }

    @NotNull
    private BridgeProtocolSession createBridgeProtocolSession() throws IOException
    {
        return new BridgeProtocolSession(createSocketMock(), createBridgeRouterSessionMock());
    }

    private BridgeRouterSession createBridgeRouterSessionMock()
    {
        BridgeRouterSession routerSessionMock = EasyMock.createNiceMock(BridgeRouterSession.class);
        routerSessionMock.terminateBridgeProtocolSession(EasyMock.anyObject());
        return routerSessionMock;
    }

    private Socket createSocketMock() throws IOException
    {
        InputStream inputStreamMock = EasyMock.createNiceMock(InputStream.class);
        OutputStream outputStreamMock = EasyMock.createNiceMock(OutputStream.class);
        SocketAddress socketAddressMock = EasyMock.createNiceMock(SocketAddress.class);

        // A strict mock: each of the three calls below is allowed once, and any other call on the
        // socket throws an AssertionError.
        Socket socketMock = EasyMock.createMock(Socket.class);
        EasyMock.expect(socketMock.getRemoteSocketAddress()).andReturn(socketAddressMock).once();
        EasyMock.expect(socketMock.getInputStream()).andReturn(inputStreamMock).once();
        EasyMock.expect(socketMock.getOutputStream()).andReturn(outputStreamMock).once();
        // replay moves the mocks from recording to use; the nice mocks return default values for
        // any call.
        EasyMock.replay(socketAddressMock, socketMock, inputStreamMock, outputStreamMock);
        return socketMock;
    }

    private static final int ZERO = 0;
    private static final int ZERO_INCREMENTED_BY_ONE = 1;
}
