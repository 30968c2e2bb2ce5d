/*
 * Each test gets its own HTTP server on a free local port and a fresh HttpFetcher. The server has
 * four paths: one that logs and answers, a redirect, a body sent without a length, and one that
 * never answers. A test posts, polls the fetcher's private state field by reflection until it
 * reads idle, and then checks the request log and the fetcher's fields. Teardown releases the
 * fetcher before it lets the hanging handler return and stops the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** HttpFetcher against an HTTP server on 127.0.0.1. */
public class HttpFetcherTest {
    /**
     * The handlers add to this on the server's pool threads while the test thread reads it, hence
     * a Vector.
     */
    private final Vector<String> received = new Vector<>();
    /**
     * The /hang handler blocks on this latch until stopServer counts it down.
     */
    private final CountDownLatch hanging = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private HttpFetcher fetcher;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a blocked /hang exchange from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/post", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " " + exchange.getRequestHeaders().getFirst("X-Name"));
            reply(exchange, 200, "ok");
        });
        server.createContext("/old", exchange -> {
            received.add("old");
            exchange.getResponseHeaders().add("Location", base + "/post");
            reply(exchange, 302, "moved");
        });
        server.createContext("/chunked", exchange -> {
            // A length of 0 makes the server send the body chunked, so the fetcher has to read
            // until the stream ends.
            exchange.sendResponseHeaders(200, 0); // no content length
            exchange.getResponseBody().write("chunked body".getBytes());
            exchange.close();
        });
        server.createContext("/hang", exchange -> {
            received.add("hang");
            try {
                hanging.await();
            } catch (InterruptedException e) {
            }
        });
        server.start();
        fetcher = new HttpFetcher();
    }

    @After
    public void stopServer() {
        fetcher.release();
        // The latch is released after the fetcher, so the blocked handler thread can finish while
        // the server stops.
        hanging.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length());
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }

    private int field(String name) throws Exception {
        Field f = HttpFetcher.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(fetcher);
    }

    /** Waits until the worker is idle again (state ST_IDLE). */
    private void waitIdle(int seconds) throws Exception {
        // The first sleep gives the worker time to leave idle; without it the loop could see idle
        // before the request has started.
        Thread.sleep(100);
        // Each check waits 50 ms, so seconds * 20 checks add up to about the given number of
        // seconds.
        for (int i = 0; i < seconds * 20 && field("state") != 1; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void postSendsTheHeaderPairAndReadsTheStatus() throws Exception {
        fetcher.post(base + "/post?q=a b", new String[] {"X-Name"}, new String[] {"Jo Doe"});
        waitIdle(5);
        // The space in the query and in the header value both arrive as '+'.
        assertEquals("[POST /post?q=a+b Jo+Doe]", received.toString());
        assertEquals(200, field("statusCode"));
        assertEquals("ok", new String(fetcher.getContent()));
    }

    @Test
    public void bodyWithoutContentLengthIsReadToItsEnd() throws Exception {
        fetcher.post(base + "/chunked", new String[0], new String[0]);
        waitIdle(5);
        assertEquals("chunked body", new String(fetcher.getContent()));
    }

    @Test
    public void headersOfARequestThatCouldNotOpenAreNotSentWithTheNext() throws Exception {
        fetcher.post("nosuch://127.0.0.1/", new String[] {"X-Name"}, new String[] {"Ann"});
        waitIdle(5);
        fetcher.post(base + "/post", new String[0], new String[0]);
        waitIdle(5);
        // A null X-Name shows that the header pair from the failed request was not carried over.
        assertEquals("[POST /post null]", received.toString());
    }

    @Test
    public void redirectIsFollowed() throws Exception {
        fetcher.post(base + "/old", new String[0], new String[0]);
        waitIdle(5);
        // The redirect is followed with a second POST to the Location.
        assertEquals("[old, POST /post null]", received.toString());
        assertEquals(200, field("statusCode"));
    }

    @Test
    public void watchdogDropsAServerThatNeverAnswers() throws Exception {
        // The script wait flag is set here so the test can check that the fetcher clears it when
        // the watchdog gives up.
        MapScreen.waiting = true;
        fetcher.post(base + "/hang", new String[0], new String[0]);
        waitIdle(30);
        assertEquals("[hang]", received.toString());
        assertFalse(MapScreen.waiting);
        assertEquals(1, field("state"));
    }
}
