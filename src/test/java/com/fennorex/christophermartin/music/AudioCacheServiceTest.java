/*
 * Exercises the audio cache service under Robolectric against a local HTTP server that serves a
 * 100000-byte song for paths ending in .mp3 and a small HTML page for anything else, with a 404
 * status for paths starting with /missing. Each test drives the service through start intents,
 * direct calls or its binder. runNext then runs the helper services the service started, such as
 * the downloader, loader, saver and updater. The tests check the broadcasts a recording receiver
 * collects, along with item status, files on disk and saved cache files. setUp starts the service
 * and registers the recorder, and tearDown undoes both and stops the server.
 */
package com.fennorex.christophermartin.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These prefixes are joined with a suffix to build action, broadcast and extra names, so they
     * must match the strings the service uses. Otherwise the filter in setUp and the lookups in
     * last() see nothing.
     */
    private static final String ACTION = "com.example.player.music.AudioCache.action.";
    private static final String BROADCAST = "com.example.player.music.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.player.music.extra.";
    /**
     * This is the body served for .mp3 paths and written by cachedFile. Its length, 100000, is
     * also the final progress and total the download test expects.
     */
    private static final byte[] SONG = new byte[100000];

    /**
     * The recorder fills this list in arrival order, and last() scans all of it, so the newest
     * match wins. Tests clear it when only later broadcasts matter.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application application;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted, which is the state StorageChecker.isAvailable
        // requires.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // FileDeleter's work, then idle the looper
        // Port 0 lets the system choose a free port, and url() reads it back from getAddress, so
        // runs never clash on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Only the path decides the reply. A path beginning with /missing gets 404, yet
            // /missing.mp3 still sends audio bytes with that failure code, while /page.html gets
            // 200 with HTML.
            final byte[] body = path.endsWith(".mp3") ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            // Closing the response body ends the exchange, so the client sees the full body of
            // body.length bytes.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        final IntentFilter filter = new IntentFilter();
        // Every suffix a test passes to last() must be listed here, or its broadcasts never reach
        // the recorder.
        for (final String action : new String[] {"SAVED", "DOWNLOADED", "DELETED", "LOADED", "ERROR",
                "DOWNLOADING", "STATUS_CHANGE", "ALREADY_IN_CACHE"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Progress comes from the downloader under its own prefix, so it is added separately;
        // last("PROGRESS") still finds it through the .broadcast. suffix match.
        filter.addAction("com.example.player.music.FileDownloader.broadcast.PROGRESS");
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
        // The service is created and given a START intent with start id 1, as Android would,
        // before any test command.
        service = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"))
                .create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: leave no receiver in it
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
        service.onDestroy();
        server.stop(0);
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(final Intent intent) {
        // Start id 2 follows the id 1 used in setUp. Idling then delivers whatever the command
        // posted to the main looper.
        service.onStartCommand(intent, 0, 2);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // runs the next started service of type as Android would: created, then given its intent
    private <T extends Service> void runNext(final Class<T> type) throws Exception {
        Intent next;
        // Started intents of other types are taken off the queue and dropped. If no matching one
        // remains, next is null and getComponent throws, which fails the test.
        do {
            next = shadowOf(application).getNextStartedService();
        } while (!type.getName().equals(next.getComponent().getClassName()));
        final T started = Robolectric.buildService(type, next).create().get();
        // getDeclaredMethod finds only methods declared in type itself, so each helper service run
        // here must declare onHandleIntent. It is made accessible and invoked on the test thread,
        // so the work finishes before the next line.
        final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(started, next);
        idle();
    }

    private Intent last(final String broadcast) {
        Intent found = null;
        for (final Intent intent : broadcasts) {
            // Both the cache prefix and the downloader prefix end in .broadcast. followed by the
            // name, so one match serves both. If nothing matches, null is returned, and tests use
            // that to assert absence.
            if (intent.getAction().endsWith(".broadcast." + broadcast)) {
                found = intent;
            }
        }
        return found;
    }

    private File cachedFile(final String key) throws Exception {
        // A partial path is recorded for the key first, so getFilePath has a path to return. The
        // song is then written there, with its parent directories created, so the service finds a
        // real file for the key.
        service.cache.setPath(key, service.cache.createPartialPath(key));
        final File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        return file;
    }

    private static AudioCacheMap readCacheFile(final File file) throws Exception {
        // This is a separate map, not the service's, so the assertions see only what the file
        // holds.
        final AudioCacheMap cache = new AudioCacheMap(16, null);
        cache.load(file);
        return cache;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndSendsTheAutoplayIntent() throws Exception {
        final String key = url("/song.mp3");
        final PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The command only queues the download. The file is fetched when runNext runs the
        // FileDownloader the service started.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(key).status);

        runNext(FileDownloader.class);
        assertNotNull(last("DOWNLOADING"));
        assertEquals(service.getFilePath(key), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(key)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        assertTrue(service.getItem(key).persistent);
        // The autoplay PendingIntent fires as a broadcast. It appears among the application's sent
        // broadcasts, not in the recorder, whose filter lacks that action.
        assertEquals("autoplay", shadowOf(application).getBroadcastIntents().get(0).getAction());
        // The server sends Content-Length as body.length, so the last progress shows 100000 bytes
        // received out of 100000.
        assertEquals(SONG.length, last("PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(SONG.length, last("PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInErrorAndLeaveNoFile() throws Exception {
        for (final String path : new String[] {"/page.html", "/missing.mp3"}) {
            final String key = url(path);
            // The list is cleared on each pass so that last("ERROR") can only come from the
            // current path.
            broadcasts.clear();
            assertTrue(service.requestDownload(key));
            runNext(FileDownloader.class);
            assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
            assertNotNull(last("ERROR"));
            assertFalse(new File(service.getFilePath(key)).exists());
        }
    }

    @Test
    public void downloadOfAFileAlreadyCachedReportsIt() throws Exception {
        final String key = url("/cached.mp3");
        final File file = cachedFile(key);
        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", key));
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
        // No helper service is started and no foreground notification is shown, because the file
        // already exists.
        assertTrue(shadowOf(application).getAllStartedServices().isEmpty());
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        final String key = url("/delete.mp3");
        final File file = cachedFile(key);
        // The item is marked persistent first, so the test also shows that delete clears the flag
        // while the item stays tracked as READY.
        service.setPersistent(key, true);
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", key));
        assertEquals(key, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
        assertFalse(service.getItem(key).persistent);
    }

    @Test
    public void saveCacheWritesTheCacheFile() throws Exception {
        service.setStatus("saved item", CacheItem.Status.DOWNLOADED);
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache"));
        // The command only starts the saver. The saved file is then read into a fresh map to check
        // that the DOWNLOADED status survived.
        runNext(AudioCacheSaver.class);
        assertEquals("save.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        final AudioCacheMap saved = readCacheFile(application.getFileStreamPath("save.cache"));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem("saved item").status);
    }

    @Test
    public void switchCacheLoadsTheFileAndMergesTheItemsHeld() throws Exception {
        final AudioCacheMap file = new AudioCacheMap(16, null);
        file.setPath("from file", "file.mp3");
        file.save(application.getFileStreamPath("switch.cache"));
        service.switchCache("switch.cache", true);
        // This item is set after the switch but before the loader runs. It must still be tracked
        // after the load, alongside the item from the file.
        service.setStatus("set while loading", CacheItem.Status.QUEUED);
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "switch.cache"));
        runNext(AudioCacheLoader.class);
        assertEquals("switch.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("from file"));
        assertTrue(service.isTracked("set while loading"));
        // The bare name stored in the file comes back as a longer path that ends in /file.mp3.
        assertTrue(service.getFilePath("from file").endsWith("/file.mp3"));
    }

    @Test
    public void switchToACacheFileThatIsNotThereIsAnError() throws Exception {
        // No file of that name exists, so the loader ends in ERROR and never sends LOADED.
        service.switchCache("absent.cache", false);
        runNext(AudioCacheLoader.class);
        assertNotNull(last("ERROR"));
        assertEquals(null, last("LOADED"));
    }

    @Test
    public void mergeAndDeleteMergesTheLoadedCacheAndDeletesItsFile() throws Exception {
        final File cacheFile = application.getFileStreamPath("merge.cache");
        final AudioCacheMap file = new AudioCacheMap(16, null);
        file.setStatus("merged", CacheItem.Status.DOWNLOADED);
        file.save(cacheFile);
        service.setStatus("held", CacheItem.Status.READY);

        // The loader is started directly, not through the cache service, with MERGE_AND_DELETE
        // set. Its file's item joins the held one, and then the file is removed.
        application.startService(new Intent(application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merge.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runNext(AudioCacheLoader.class);
        assertEquals("merge.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("merged").status);
        assertTrue(service.isTracked("held"));
        assertEquals(cacheFile.getAbsolutePath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(cacheFile.exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        final String key = url("/other.mp3");
        // The download is requested while first.cache is active and finishes after the switch to
        // second.cache. No DOWNLOADED is sent at that point; an AudioCacheUpdater is started
        // instead.
        service.switchCache("first.cache", false);
        service.requestDownload(key);
        service.switchCache("second.cache", false);
        runNext(FileDownloader.class);
        assertEquals(null, last("DOWNLOADED"));

        // The updater sends DOWNLOADED and records the item, as persistent and with its path, in
        // first.cache. The current cache never tracks the key.
        runNext(AudioCacheUpdater.class);
        final String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        final AudioCacheMap first = readCacheFile(application.getFileStreamPath("first.cache"));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(key).status);
        assertTrue(first.getItem(key).persistent);
        assertEquals(path, first.getFilePath(key));
        assertFalse(service.isTracked(key));
    }

    @Test
    public void itemCallsThroughTheBinderTrackItemsAndReportStatusChanges() {
        // onBind returns a ServiceBinder, and getService hands back the service itself, which is
        // used here only through AudioCacheApi.
        @SuppressWarnings("unchecked")
        final AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertFalse(api.isTracked("item"));
        // Setting progress with a status starts tracking a key that was untracked. The item is
        // still not cached, and it has no file path.
        api.setProgressWithStatus("item", 40, CacheItem.Status.DOWNLOADING);
        assertTrue(api.isTracked("item"));
        assertFalse(api.isCached("item"));
        assertEquals("", api.getFilePath("item"));
        assertEquals(40, api.getItem("item").progress2);
        // STATUS_CHANGE is only seen after idling, so the status broadcast is posted to the main
        // looper, not sent at once.
        idle();
        final Intent change = last("STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("item", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.READY, api.getItem("untracked").status);
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedItemThatIsNotPersistentGoes() throws Exception {
        // The setup gives one persistent item, one evictable file, and one whose file is turned
        // into a directory. Fillers 4 up to capacity+2 bring the count to capacity+2. With
        // capacity C that is 3 + (C-1), so two items must go. Since kept is persistent, the two
        // oldest others, evicted and not deletable, go.
        service.setPersistent("kept", true);
        final File file = cachedFile("evicted");
        final File directory = cachedFile("not deletable");
        // The file is replaced by a directory with content inside, so deleting that path fails.
        directory.delete();
        new File(directory, "inside").mkdirs();
        for (int i = 4; i <= AudioCacheService.getDefaultCapacity() + 2; i++) {
            service.setProgress2("filler " + i, i);
        }
        idle();
        assertTrue(service.isTracked("kept"));
        assertFalse(service.isTracked("evicted"));
        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isTracked("not deletable"));
        // The failed deletion is reported as ERROR naming the key, yet the item is still dropped
        // from tracking.
        assertEquals("not deletable", last("ERROR").getStringExtra(EXTRA + "FILE"));
    }
}
