/*
 * Runs LocalClient and LocalServer against each other over a real socket. Before each test a fresh
 * server starts on a free port. Its handler records every object in serverGot and answers the
 * sender with "re:" plus the object. After each test the server is closed. Replies on the client
 * side land in queues made by into() and are read with next(). next() waits up to ten seconds, so
 * a lost message shows up as a null that fails the assertion.
 */
package com.gardato.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LocalClientTest {

    /**
     * The server's handler adds to this from pool threads while the test thread polls it, so it
     * must be a blocking queue.
     */
    private final BlockingQueue<Object> serverGot = new LinkedBlockingQueue<>();
    private LocalServer server;

    /** 服务器记下收到的每个 Object（null 记为 "null"），并回复 "re:" + Object */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the tests find it through getLocalPort.
        server = new LocalServer(0).startListener(new LocalServer.IReceive() {
            @Override
            public void onReceive(LocalClient client, Object o) {
                serverGot.add(String.valueOf(o));
                client.send("re:" + o);
            }
        });
    }

    @After
    public void closeServer() throws Exception {
        server.close();
    }

    private static LocalClient.IReceive into(final BlockingQueue<Object> queue) {
        return new LocalClient.IReceive() {
            @Override
            public void onReceive(LocalClient client, Object o) {
                queue.add(o);
            }
        };
    }

    /**
     * poll returns null once the ten seconds pass without an element.
     */
    private static Object next(BlockingQueue<Object> queue) throws InterruptedException {
        return queue.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void lengthHeaderIsFourBigEndianBytes() throws Exception {
        LocalClient client = LocalClient.connect(server.getLocalPort());
        // Most significant byte first: 0x89ABCDEF gives 0x89, 0xAB, 0xCD, 0xEF. Its sign bit is
        // set, so the round trip also covers negative lengths.
        byte[] bytes = client.getBytes(0x89ABCDEF);
        assertArrayEquals(new byte[]{(byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF}, bytes);
        assertEquals(0x89ABCDEF, client.getInt(bytes));
        client.close();
    }

    @Test
    public void serverGetsEachClientsObjectAndAnswersThatClient() throws Exception {
        BlockingQueue<Object> gotA = new LinkedBlockingQueue<>();
        BlockingQueue<Object> gotB = new LinkedBlockingQueue<>();
        LocalClient a = LocalClient.connect(server.getLocalPort()).startListener(into(gotA));
        LocalClient b = LocalClient.connect("127.0.0.1", server.getLocalPort()).startListener(into(gotB));
        a.send("a");
        b.send("b");
        assertEquals("re:a", next(gotA));
        assertEquals("re:b", next(gotB));
        // The two clients race to the server, so arrival order is not fixed and the check compares
        // sets.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(serverGot));
        a.close();
        b.close();
    }

    @Test
    public void sendIgnoresNullAndKeepsOrder() throws Exception {
        LocalClient client = LocalClient.connect(server.getLocalPort());
        client.send(null);
        for (int k = 0; k < 20; k++) client.send(k);
        // If the null send reached the server, "null" would come first and the check against "0"
        // would fail.
        for (int k = 0; k < 20; k++) assertEquals(String.valueOf(k), next(serverGot));
        client.close();
    }

    @Test
    public void objectOverAMegabyteArrivesWhole() throws Exception {
        // 1,200,000 printable characters from 32 to 126. The fixed seed makes the text the same on
        // every run.
        char[] chars = new char[1200000];
        Random random = new Random(1);
        for (int k = 0; k < chars.length; k++) chars[k] = (char) (' ' + random.nextInt(95));
        String big = new String(chars);
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        LocalClient client = LocalClient.connect(server.getLocalPort()).startListener(into(got));
        client.send(big);
        assertTrue("the object came back cut or changed", ("re:" + big).equals(next(got)));
        client.close();
    }

    @Test
    public void closingEndsTheListenersOnBothSides() throws Exception {
        LocalClient client = LocalClient.connect(server.getLocalPort()).startListener(into(new LinkedBlockingQueue<>()));
        client.send("x");
        assertEquals("x", next(serverGot));
        client.close();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) LocalClient.threadPool;
        // Waits up to 100 × 100 ms for the active count to fall to one: the accept loop from
        // startServer, which shares the static pool.
        for (int k = 0; k < 100 && pool.getActiveCount() > 1; k++) Thread.sleep(100);
        assertEquals("only the server's accept loop still runs", 1, pool.getActiveCount());
    }
}
