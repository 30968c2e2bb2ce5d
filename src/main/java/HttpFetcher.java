/*
 * Sends HTTP POST requests on a background worker and keeps the response body. post records the
 * URL and header pairs and moves to ST_REQUESTING. runTask then opens the connection, applies the
 * headers and reads the body, either in chunks sized from the declared length or byte by byte, and
 * follows up to five redirects. lastActivity is shared with a WatchdogThread that calls
 * checkTimeout every second; after 20 seconds without progress it closes the connection and
 * returns to idle. Each path that ends a request calls finished() and zeroes lastActivity, which
 * disarms the timeout until the next request.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher extends BackgroundTask {
    private static final int ST_IDLE = 1;
    private static final int ST_REQUESTING = 30;

    private static boolean enabled = false;
    private HttpConnection connection;
    /**
     * statusCode stays -1 whenever no response code could be read, so the redirect switch in
     * runTask does not match.
     */
    private int statusCode = -1, lastCode = -1;
    private String url;
    private int contentLength;
    private byte[] content;
    private int bytesRead;
    private boolean open;

    private int state;

    /**
     * Parallel lists: entry i of headerNames pairs with entry i of headerValues; post fills them
     * and runTask empties them once they are applied.
     */
    private Vector headerNames = new Vector(), headerValues = new Vector();

    /** watchdogs the HTTP worker thread itself. */
    private WatchdogThread watchdog;

    public HttpFetcher() {
        super(true);

        state = ST_IDLE;
        connection = null;
        open = false;

        // The watchdog polls checkTimeout once per second for the life of this fetcher, until
        // onStop sets its stop flag.
        watchdog = new WatchdogThread(this);
        watchdog.start();

        start();
    }

    /** Posts a request to url with the header pairs names[i]: values[i] on the worker thread. */
    public final void post(String url, String[] names, String[] values) {
        this.url = url;
        headerNames.removeAllElements();
        headerValues.removeAllElements();
        // names and values must be parallel: values needs at least names.length entries, or the
        // loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < names.length; i++) {
            headerNames.addElement(names[i]);
            headerValues.addElement(values[i]);
        }
        // runTask only opens a connection in ST_REQUESTING, so the state is set before request()
        // is called.
        state = ST_REQUESTING;
        request();
    }

    /** The body of the last response; null while none was read. */
    public final byte[] getContent() {
        return content;
    }

    protected final void onStop() {
        if (watchdog != null) {
            // The watchdog sees the flag only after its current one-second sleep and check, so it
            // may run checkTimeout once more.
            watchdog.stopRequested = true;
            watchdog = null;
        }
    }

    /**
     * This may run on the watchdog thread. Close failures are ignored, the state returns to
     * ST_IDLE and finished() is called. lastActivity is zeroed so the timeout cannot fire again
     * until a new request sets it.
     */
    private void resetConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable t) {
        }
        connection = null;
        lastCode = -1;

        MapScreen.waiting = false;
        state = ST_IDLE;
        finished();
        lastActivity = 0;

        return;
    }

    private long lastActivity = 0;

    /**
     * Resets the connection once 20 seconds have passed without I/O activity.
     */
    final boolean checkTimeout() {
        final long now = System.currentTimeMillis();
        final long duration = (now - lastActivity);
        // A lastActivity of 0 means no request is in flight, so nothing times out. For example,
        // activity stamped at t=1000 ms and checked at t=21001 ms gives a duration of 20001, which
        // is over 20000, so the connection is reset.
        if (lastActivity != 0)
        {
            if (duration > 20000L)
            {
                resetConnection();
                return true;
            }
        }

        return false;
    }

    public final void runTask()
    {
        int redirectCount = 0;
        do {
            // Spaces in the URL, including any redirect location, become '+' before each attempt.
            url = url.replace(' ', '+');

            switch (state) {
            case ST_REQUESTING: {
                // Clearing statusCode and content first means a failed attempt leaves -1 and null,
                // so no stale redirect is followed.
                statusCode = -1;
                content = null;
                if (connection != null)
                {
                    try {
                        connection.close();
                    } catch (Exception ignore) {
                    }
                }
                try {
                    // If opening fails, resetConnection returns to idle and the break leaves
                    // statusCode at -1, which ends the loop after the switch.
                    connection = (HttpConnection) Connector.open(url,
                            Connector.READ_WRITE);
                } catch (SecurityException ex) {
                    MapScreen.waiting = false;
                    resetConnection();
                    connection = null;
                    FrameTimer.active = true;
                    break;
                } catch (Throwable t) {
                    MapScreen.waiting = false;
                    resetConnection();
                    connection = null;
                    FrameTimer.active = true;
                    break;
                }
                FrameTimer.active = true;
                // Arms the timeout: from here the watchdog may reset the connection if 20 seconds
                // pass without a fresh stamp.
                lastActivity = System.currentTimeMillis();
                try {
                    if (MapScreen.deviceModel != null)
                    {
                        connection.setRequestProperty("User-Agent",
                                MapScreen.deviceModel);
                    }
                    connection.setRequestMethod(HttpConnection.POST);
                    connection.setRequestProperty("Connection", "Close");
                    for (int i = 0; i < headerNames.size(); i++) {
                        // Spaces in header values become '+', and empty values are not sent at
                        // all.
                        String value = ((String) headerValues.elementAt(i)).replace(' ', '+');
                        if (value.length() != 0)
                            connection.setRequestProperty((String) headerNames.elementAt(i), value);
                    }
                    // The header lists are emptied once applied, so a redirected request is sent
                    // without these custom headers.
                    headerNames.removeAllElements();
                    headerValues.removeAllElements();

                    if (checkTimeout())
                    {
                        break;
                    }
                } catch (Throwable t) {
                    try {
                        connection.close();
                    } catch (Exception di) {
                    }
                    connection = null;
                    break;
                }
                bytesRead = 0;
                try {
                    InputStream is;
                    if ((is = connection.openInputStream()) == null) {
                        connection.close();
                        connection = null;
                        break;
                    }
                    if (checkTimeout())
                    {
                        break;
                    }
                    // Throwing sends control to the catch below, which records any response code
                    // and drops the connection.
                    if (super.stopRequested) {
                        // abort reading
                        throw new IOException("");
                    }

                    int con;
                    // getLength() returns -1 when the length is unknown; a length of zero or less
                    // takes the byte-by-byte path.
                    if ((con = (int) connection.getLength()) > 0) {
                        contentLength = con;
                        content = new byte[contentLength];
                        // read in about five chunks
                        int max = con / 5;
                        if (max < 1) {
                            max = 1;
                        }
                        int r = 0;
                        for (int pos = 0, p; pos != con && r != -1; pos += r) {
                            // Each read refreshes lastActivity, so the 20-second limit measures
                            // time without progress, not total download time.
                            lastActivity = System.currentTimeMillis();
                            p = max;
                            if (p > con - pos) {
                                p = con - pos;
                            }
                            r = is.read(content, pos, p);
                            // After a timeout here the connection is null, so the response-code
                            // lookup below throws and the catch leaves statusCode at -1.
                            if (checkTimeout())
                            {
                                break;
                            }
                            if (r > 0) {
                                bytesRead += r;
                            }
                        }
                    } else {
                        // length unknown: read byte by byte
                        ByteArrayOutputStream received = new ByteArrayOutputStream();
                        int p;
                        while (true) {
                            lastActivity = System.currentTimeMillis();
                            if ((p = is.read()) < 0) {
                                break;
                            }
                            received.write(p);
                            bytesRead++;
                            if (checkTimeout())
                            {
                                break;
                            }
                        }
                        content = received.toByteArray();
                    }
                    is.close();
                    // The response code is read only after the body has been consumed.
                    statusCode = connection.getResponseCode();
                    break;
                } catch (Throwable e) {
                    try {
                        // The code is still fetched if the connection allows it; any error there
                        // is ignored and the connection is dropped.
                        statusCode = connection.getResponseCode();
                        connection.close();
                    } catch (Exception ignore) {
                    }
                    connection = null;
                    break;
                }
            }
            }
            System.err.println("statusCode " + statusCode);
            switch (statusCode) {
            // For 301, 307 and 302, the Location header becomes the new URL while the state stays
            // ST_REQUESTING. A missing header, or a failed lookup on a dropped connection, ends
            // the loop.
            case (HttpConnection.HTTP_MOVED_PERM):
            case (HttpConnection.HTTP_TEMP_REDIRECT):
            case (HttpConnection.HTTP_MOVED_TEMP): {
                try {
                    if ((url = connection.getHeaderField("location")) == null) {
                        break;
                    }
                    redirectCount++;
                } catch (Exception ex) {
                    break;
                }
            }
                // continue jumps to the loop test, so at most five requests are made. After the
                // fifth redirect, redirectCount is 5 and the loop exits without fetching that
                // location.
                continue;
            }
            break;
        } while (redirectCount < 5);
        // Every exit from the loop returns to idle, calls finished() and zeroes lastActivity to
        // disarm the watchdog.
        state = ST_IDLE;
        finished();
        lastActivity = 0;
        return;
    }
}
