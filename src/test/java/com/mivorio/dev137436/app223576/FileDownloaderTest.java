/*
 * Drives the FileDownloader service under Robolectric against a local HTTP server and checks the
 * local broadcasts it sends. Each test builds start intents with a source URI and a target path,
 * starts them with a new start id, and idles the main looper until a DOWNLOADED, ERROR or
 * CANCELLED broadcast arrives. Broadcasts go into one shared list that is cleared before each
 * request, so lookups see only that request's broadcasts. The tests cover a download into a folder
 * with progress, a rerun with overwrite off, failures that must leave no file, and cancelling by
 * URI or with no extras.
 */
package com.mivorio.dev137436.app223576;

import static com.mivorio.dev137436.app223576.TestSupport.bytes;
import static com.mivorio.dev137436.app223576.TestSupport.find;
import static com.mivorio.dev137436.app223576.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Each broadcast action is this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or
     * CANCELLED.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app223576.FileDownloader.broadcast.";
    private static final String FROM_URI = "com.mivorio.dev137436.app223576.extra.FROM_URI";
    private static final String TO_PATH = "com.mivorio.dev137436.app223576.extra.TO_PATH";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built in the constructor, and JUnit makes a new instance per test, so each test gets its own
     * server on a fresh port, stopped in tearDown.
     */
    private final TestSupport.Server server;
    private ServiceController<FileDownloader> controller;
    private List<Intent> broadcasts;
    /**
     * Raised before each startCommand so every start in a test gets a distinct id.
     */
    private int startId;

    public FileDownloaderTest() throws Exception {
        server = new TestSupport.Server();
    }

    @Before
    public void setUp() {
        broadcasts = TestSupport.record(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED",
                PREFIX + "ERROR", PREFIX + "CANCELLED");
        // create() runs onCreate, so the service is ready before any test starts a command.
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.close();
    }

    private Intent request(String from, String to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FROM_URI, from);
        intent.putExtra(TO_PATH, to);
        return intent;
    }

    /** Starts the request as the host does and waits for its DOWNLOADED, ERROR or CANCELLED. */
    private Intent run(Intent request) throws InterruptedException {
        // Clearing first keeps an earlier request's end broadcast from satisfying the wait below.
        broadcasts.clear();
        controller.withIntent(request).startCommand(0, ++startId);
        waitFor(() -> find(broadcasts, PREFIX + "DOWNLOADED") != null || find(broadcasts, PREFIX + "ERROR") != null
                || find(broadcasts, PREFIX + "CANCELLED") != null);
        // The last broadcast recorded when the wait ends is taken as the request's end broadcast.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadsIntoAFolderWithProgressAndKeepsAnExistingFile() throws Exception {
        byte[] body = bytes(3 * 1024 * 1024);
        server.serve("/music/song.mp3", "audio/mpeg", body);
        // The target is the folder itself, and the test expects the file to be named after the
        // URL's last segment, song.mp3.
        Intent request = request(server.url("/music/song.mp3"), folder.getRoot().getPath());
        request.putExtra("com.mivorio.dev137436.app223576.extra.ACCEPT_HEADER", "audio/*");

        Intent done = run(request);

        File file = new File(folder.getRoot(), "song.mp3");
        assertEquals(PREFIX + "DOWNLOADED", done.getAction());
        assertEquals(file.getAbsolutePath(), done.getStringExtra(TO_PATH));
        assertEquals(file.getAbsolutePath(), find(broadcasts, PREFIX + "DOWNLOADING").getStringExtra(TO_PATH));
        // Reads end where the socket's chunks do, so progress comes at the first read past 2 MiB.
        long progress = find(broadcasts, PREFIX + "PROGRESS")
                .getLongExtra("com.mivorio.dev137436.app223576.extra.PROGRESS_BYTES", 0);
        assertTrue(progress >= 2 * 1024 * 1024 && progress < body.length);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        // With overwrite off and the file already there, the rerun must still report DOWNLOADED
        // while the server's count stays at 1, so no second request is made.
        request.putExtra("com.mivorio.dev137436.app223576.extra.OVERWRITE", false);
        assertEquals(PREFIX + "DOWNLOADED", run(request).getAction());
        assertEquals(1, server.requests.get());
    }

    @Test
    public void reportsErrorsAndLeavesNoFile() throws Exception {
        // serve returns the server, so the 404 route chains on; /missing sends its status with no
        // body.
        server.serve("/page", "text/html; charset=utf-8", bytes(100)).status("/missing", 404);
        File target = new File(folder.getRoot(), "target");

        // One request lacks a target path and the other has no extras at all; both must fail with
        // the invalid-parameters message.
        for (Intent invalid : Arrays.asList(request(server.url("/page"), null),
                new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)))
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                    run(invalid).getStringExtra("com.mivorio.dev137436.app223576.extra.ERROR_MESSAGE"));

        Intent page = request(server.url("/page"), target.getPath());
        // The page is served as text/html with a charset parameter while this list names plain
        // text/html, so the test expects the type check to ignore parameters.
        page.putStringArrayListExtra("com.mivorio.dev137436.app223576.extra.UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Arrays.asList("text/html")));
        int port;
        // The socket is closed as soon as its port is read, leaving a local port with nothing
        // listening, so the third request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        for (Intent request : Arrays.asList(page, request(server.url("/missing"), target.getPath()),
                request("http://127.0.0.1:" + port + "/refused", target.getPath()))) {
            assertEquals(PREFIX + "ERROR", run(request).getAction());
            // Each failure, whether by type, by status or by connection, must leave the target
            // absent.
            assertFalse(target.exists());
        }
    }

    @Test
    public void cancelStopsOnlyTheRunningUri() throws Exception {
        // With no permits, the handler blocks after the first 3 MiB until release() or its
        // ten-second timeout.
        Semaphore rest = new Semaphore(0);
        server.serve("/long.mp3", "audio/mpeg", bytes(5 * 1024 * 1024), 3 * 1024 * 1024, () -> {
            try {
                rest.tryAcquire(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        File target = new File(folder.getRoot(), "long.mp3");
        Intent byUri = new Intent("com.mivorio.dev137436.app223576.FileDownloader.action.CANCEL");
        byUri.putExtra(FROM_URI, server.url("/long.mp3"));
        // A cancel with no extras at all stops whatever is running.
        for (Intent cancel : Arrays.asList(byUri, new Intent(byUri.getAction()))) {
            // A fresh service per pass keeps state from the first pass's cancel out of the second.
            controller.destroy();
            controller = Robolectric.buildService(FileDownloader.class).create();
            broadcasts.clear();
            controller.withIntent(request(server.url("/long.mp3"), target.getPath())).startCommand(0, ++startId);
            // PROGRESS shows the first part has arrived and the download is now held mid-body by
            // the server.
            waitFor(() -> find(broadcasts, PREFIX + "PROGRESS") != null);

            // A cancel naming a different URI must leave the running download alone, checked after
            // one looper pass below.
            Intent other = new Intent(byUri.getAction()).putExtra(FROM_URI, server.url("/other.mp3"));
            controller.withIntent(other).startCommand(0, ++startId);
            waitFor(() -> true);
            assertNull(find(broadcasts, PREFIX + "CANCELLED"));

            controller.withIntent(cancel).startCommand(0, ++startId);
            // Releasing after the cancel lets the rest of the body flow, so a download that
            // ignored the cancel would end in DOWNLOADED with a file.
            rest.release();
            // Both cancels are queued too, and each ends in an ERROR once the download has ended.
            waitFor(() -> broadcasts.stream().filter(b -> b.getAction().equals(PREFIX + "ERROR")).count() == 2
                    && !target.exists());
            assertNotNull(find(broadcasts, PREFIX + "CANCELLED"));
            assertNull(find(broadcasts, PREFIX + "DOWNLOADED"));
        }
    }
}
