/*
 * Shared test helpers: a recorder that collects matching local broadcasts into a list, lookups in
 * that list, a wait that idles the main looper until a condition holds, a patterned byte body, and
 * a small HTTP server. Tests record broadcasts, start a service, then call waitFor with a
 * condition built on find, since broadcasts sent asynchronously reach the recorder only when the
 * main looper runs.
 */
package com.mivorio.dev137436.app223576;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Helpers the tests share: a recorder of local broadcasts, waiting, and an HTTP server on 127.0.0.1. */
final class TestSupport {
    private TestSupport() {
    }

    /** Records, in order, the local broadcasts of the given actions. */
    static List<Intent> record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent with categories matches only if the filter holds each one, so adding DEFAULT
        // lets broadcasts that carry CATEGORY_DEFAULT through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Synchronized so additions and find's locked iteration never overlap.
        List<Intent> received = Collections.synchronizedList(new ArrayList<>());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static Intent find(List<Intent> received, String action) {
        // Iterating a synchronizedList needs its lock held by hand; the first match returned is
        // the earliest recorded.
        synchronized (received) {
            for (Intent intent : received)
                if (action.equals(intent.getAction()))
                    return intent;
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling delivers any broadcasts posted to the main looper before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // Fails the test once ten seconds pass without the condition holding; the 5 ms sleep
            // lets worker threads progress between checks.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static byte[] bytes(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++)
            body[i] = (byte) (i * 31 + i / 253);
        return body;
    }

    /** An HTTP server on 127.0.0.1 that answers each path with a body or a status. */
    static final class Server implements AutoCloseable {
        final HttpServer http;
        final AtomicInteger requests = new AtomicInteger();

        Server() throws IOException {
            // Port 0 picks a free port, read back by url(); a backlog of 0 takes the system
            // default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        /** Serves the body in two parts, the second only once second.run() has returned. */
        Server serve(String path, String contentType, byte[] body, int firstPart, Runnable beforeRest) {
            http.createContext(path, exchange -> {
                requests.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // The length is fixed up front, so the client knows the full size even while the
                // second part is held back.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, 0, firstPart);
                    // Flushing sends the first part before beforeRest can block, so the client can
                    // read it and report progress meanwhile.
                    out.flush();
                    beforeRest.run();
                    out.write(body, firstPart, body.length - firstPart);
                } catch (IOException e) {
                    // the client stopped reading
                }
            });
            return this;
        }

        Server serve(String path, String contentType, byte[] body) {
            return serve(path, contentType, body, body.length, () -> { });
        }

        Server status(String path, int code) {
            http.createContext(path, exchange -> {
                requests.incrementAndGet();
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            });
            return this;
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }
}
