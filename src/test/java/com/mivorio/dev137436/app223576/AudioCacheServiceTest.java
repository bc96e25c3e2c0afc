/*
 * Robolectric tests for AudioCacheService, driven through its start intents and through the
 * instance reached by binding to it. A local test server serves a 5000-byte song and answers 404
 * for a second path, and local broadcasts with the cache's action prefix are recorded into a list.
 * Robolectric only records the services the cache starts, so await creates each one and calls its
 * onHandleIntent directly, in start order, until the wanted broadcast has been recorded.
 */
package com.mivorio.dev137436.app223576;

import static com.mivorio.dev137436.app223576.TestSupport.bytes;
import static com.mivorio.dev137436.app223576.TestSupport.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.mivorio.dev137436.app223576.AudioCache.broadcast.";
    private static final byte[] SONG = bytes(5000);

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestSupport.Server server;
    private final String song;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    public AudioCacheServiceTest() throws Exception {
        server = new TestSupport.Server().serve("/music/song.mp3", "audio/mpeg", SONG).status("/gone.mp3", 404);
        song = server.url("/music/song.mp3");
    }

    @Before
    public void setUp() {
        // Storage is mounted before every test, since one test unmounts it to check a refused
        // download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcasts = TestSupport.record(PREFIX + "DOWNLOADED", PREFIX + "ALREADY_IN_CACHE", PREFIX + "DELETED",
                PREFIX + "LOADED", PREFIX + "SAVED", PREFIX + "ERROR");
        // Binding through onBind yields a LocalBinder, so the tests call the same service instance
        // that receives the start commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) controller.get().onBind(new Intent());
        cache = binder.getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.close();
    }

    private void start(String action, String extra, String value) {
        Intent intent = new Intent("com.mivorio.dev137436.app223576.AudioCache.action." + action);
        if (extra != null)
            intent.putExtra(extra, value);
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Runs each service the cache starts, as Android would, until it broadcasts the action. */
    private Intent await(String action) throws Exception {
        // onHandleIntent is protected in IntentService, so it is called by reflection with access
        // opened.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Each pass runs at most one started service and returns false, so the next pass looks for
        // another. Only when none is waiting is the broadcast searched for, so services that a
        // handled intent starts in turn are also run.
        TestSupport.waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null)
                return find(broadcasts, PREFIX + action) != null;
            try {
                ServiceController<? extends Service> service = Robolectric.buildService(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create();
                handle.invoke(service.get(), started);
                service.destroy();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return false;
        });
        return find(broadcasts, PREFIX + action);
    }

    private String download() throws Exception {
        start("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, song);
        // A started download must leave a foreground notification on the cache service.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertEquals(song, await("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // Cleared so a later await cannot match this download's broadcasts.
        broadcasts.clear();
        return cache.getPath(song);
    }

    @Test
    public void selectingACacheLoadsItsFileAndLoadCacheReloadsIt() throws Exception {
        // The cache file is written directly, so selecting it has something to load.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setInCache(song, true);
        saved.setPath(song, "/sdcard/song.mp3");
        saved.save(app, "selected.cache");

        cache.selectCache("selected.cache", false);
        await("LOADED");
        assertTrue(cache.isInCache(song));
        assertEquals("/sdcard/song.mp3", cache.getPath(song));

        // A second URI is added and the file is rewritten. After LOAD_CACHE, both the new entry
        // and the earlier one must be found.
        saved.setPath("http://radio.test/b.mp3", "/sdcard/b.mp3");
        saved.save(app, "selected.cache");
        broadcasts.clear();
        start("LOAD_CACHE", null, null);
        await("LOADED");
        assertEquals("/sdcard/b.mp3", cache.getPath("http://radio.test/b.mp3"));
        assertEquals("/sdcard/song.mp3", cache.getPath(song));
    }

    @Test
    public void downloadPutsTheFileInTheCacheOnce() throws Exception {
        cache.selectCache("once.cache", false);
        String path = download();

        CacheItem item = cache.getItem(song);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(cache.isTracked(song) && cache.isInCache(song));
        // The file name comes from the URI's last segment, song.mp3, inside the cache map's
        // directory.
        assertEquals(new File(cache.cacheMap.getDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));

        // A second download of a cached URI still returns true but only broadcasts
        // ALREADY_IN_CACHE, and the server sees one request in total.
        assertTrue(cache.download(song));
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(1, server.requests.get());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // Only queued downloads count, so the next one to end still saves the cache.
        cache.download(server.url("/gone.mp3"));
        assertEquals("once.cache", await("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void failedCancelledAndUnstorableDownloadsAreNotCached() throws Exception {
        String gone = server.url("/gone.mp3");
        // The server's 404 must end in ERROR status and no cached entry.
        cache.download(gone);
        await("ERROR");
        assertEquals(CacheItem.Status.ERROR, cache.getItem(gone).status);
        assertFalse(cache.isInCache(gone));

        // Sends the downloader's cancel broadcast by hand and then waits, as LocalBroadcastManager
        // delivers on the main looper.
        Intent cancelled = new Intent("com.mivorio.dev137436.app223576.FileDownloader.broadcast.CANCELLED");
        cancelled.putExtra(AudioCacheService.EXTRA_FROM_URI, gone);
        LocalBroadcastManager.getInstance(app).sendBroadcast(cancelled);
        TestSupport.waitFor(() -> cache.getItem(gone).status == CacheItem.Status.CANCELLED);

        // With storage removed, download returns false, does not track the URI and starts no
        // service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.download(song));
        assertFalse(cache.isTracked(song));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadEndingAfterItsCacheWasLeftIsRecordedInThatCachesFile() throws Exception {
        // Selecting a cache with no file ends in the cache's ERROR broadcast, which is awaited
        // here so the loader has run before the download starts.
        cache.selectCache("left.cache", false);
        await("ERROR");
        cache.download(song);
        // The caches are switched while the download is still queued. The finished download must
        // not appear in current.cache but must be recorded, with a real file, in left.cache.
        cache.selectCache("current.cache", false);

        assertEquals(song, await("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(cache.isTracked(song));
        AudioCacheMap left = AudioCacheMap.load(app, "left.cache");
        assertTrue(left.isInCache(song));
        assertTrue(new File(left.getPath(song)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = download();

        start("DELETE", AudioCacheService.EXTRA_FROM_URI, song);

        assertEquals(path, await("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(song));
    }

    @Test
    public void saveCacheWritesTheNamedCacheOnlyIfAskedOrChanged() throws Exception {
        cache.selectCache("saved.cache", false);
        download();
        // Right after a download, a save asked for only if changed must start no service.
        controller.withIntent(new Intent("com.mivorio.dev137436.app223576.AudioCache.action.SAVE_CACHE")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());

        // The file is deleted first, so loading it afterwards proves this save wrote it.
        app.deleteFile("saved.cache");
        start("SAVE_CACHE", null, null);
        assertEquals("saved.cache", await("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheMap saved = AudioCacheMap.load(app, "saved.cache");
        assertEquals(cache.getPath(song), saved.getPath(song));
        assertTrue(saved.isInCache(song));

        // A cache that is no longer current is saved from its own map.
        AudioCacheMap first = cache.cacheMap;
        // After the switch, the item set through the service must not reach saved.cache, and
        // getCache must still hand back the first map object for that name.
        cache.selectCache("other.cache", false);
        await("ERROR");
        cache.setInCache("http://radio.test/b.mp3", true);
        app.deleteFile("saved.cache");
        broadcasts.clear();
        start("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "saved.cache");
        assertEquals("saved.cache", await("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        saved = AudioCacheMap.load(app, "saved.cache");
        assertTrue(saved.isInCache(song));
        assertFalse(saved.isTracked("http://radio.test/b.mp3"));
        assertSame(first, AudioCacheService.getCache("saved.cache"));
    }
}
