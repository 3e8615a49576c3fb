/*
 * Robolectric tests for AudioCacheService. They drive the service through bound-client calls and
 * start commands, then run each worker service it starts by hand, so the test controls the order
 * of events. A recorder receiver collects the local broadcasts listed in RECORDED; await idles the
 * main looper until a wanted action appears and consumes it, so each broadcast is matched at most
 * once. A loopback HttpServer serves audio or HTML bodies on a free port, and each test checks
 * both the broadcasts and the files left in app storage.
 */
package com.tortabex.dj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs AudioCacheService the way Android does: each service it starts is taken from Robolectric's
 * record and run, and local broadcasts arrive when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Only these actions reach the recorder. The workers' own broadcasts are not recorded, apart
     * from the saver's SAVED, which destroySavesUnsavedChanges waits for.
     */
    private static final String[] RECORDED = {
        "com.tortabex.dj.AudioCache.broadcast.STATUS_CHANGE",
        "com.tortabex.dj.AudioCache.broadcast.SAVED",
        "com.tortabex.dj.AudioCache.broadcast.LOADED",
        "com.tortabex.dj.AudioCache.broadcast.ERROR",
        "com.tortabex.dj.AudioCache.broadcast.DOWNLOADING",
        "com.tortabex.dj.AudioCache.broadcast.DOWNLOADED",
        "com.tortabex.dj.AudioCache.broadcast.ALREADY_IN_CACHE",
        "com.tortabex.dj.AudioCache.broadcast.DELETED",
        "com.tortabex.dj.AudioCacheSaver.broadcast.SAVED",
    };

    /**
     * onReceive fills this list on the main thread while the looper idles, and await drains it on
     * the same thread, so it needs no lock.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };
    private Application application;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp()
    {
        application = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for(final String action : RECORDED)
        {
            filter.addAction(action);
        }
        // All of an intent's categories must be listed in the filter, so broadcasts that add
        // CATEGORY_DEFAULT, as the workers' broadcasts do, match only because of this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class,
            new Intent("com.tortabex.dj.AudioCache.action.START"));
        // The service is created and started with action START and start id 1; command later uses
        // start id 2.
        service = controller.create().startCommand(0, 1).get();
    }

    @After
    public void tearDown()
    {
        // destroy is called only while the service still has a cacheMap;
        // destroySavesUnsavedChanges destroys the service itself.
        if(service.cacheMap != null)
        {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
        if(server != null)
        {
            // stop(0) closes the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind()
    {
        // onBind is called directly rather than through a ServiceConnection, which hands over the
        // same in-process ServiceBinder synchronously.
        final Object binder = service.onBind(new Intent(application, AudioCacheService.class));
        return ((ServiceBinder<AudioCacheService>) binder).getService();
    }

    private void command(Intent intent)
    {
        // Start id 2 follows the 1 used in setUp.
        service.onStartCommand(intent, 0, 2);
    }

    private Intent action(String action, String extra, String value)
    {
        return new Intent(action).putExtra(extra, value);
    }

    private <T extends Service> T runNext(Class<T> serviceClass)
    {
        // This takes and removes the oldest recorded service start, so a test must consume starts
        // in the order they happened.
        final Intent intent = shadowOf(application).getNextStartedService();
        assertNotNull("nothing started", intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Unlike the controller's startCommand, this leaves the main looper to the test.
        final T started = Robolectric.buildService(serviceClass, intent).create().get();
        // Only onStartCommand is called here. The worker then handles the intent on its own
        // thread, and its broadcasts arrive when the test idles the main looper.
        started.onStartCommand(intent, 0, 1);
        return started;
    }

    private void waitUntil(String what, BooleanSupplier condition)
    {
        // There is a 10 second deadline. The looper is idled before the first check, so a
        // condition that is already met returns without any sleep.
        final long deadline = System.currentTimeMillis() + 10000;
        while(true)
        {
            // Idling runs the work posted to the main looper, which delivers pending local
            // broadcasts and AsyncTask results such as FileDeleter's.
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean())
            {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try
            {
                // Short sleeps give the worker and server threads time to make progress between
                // checks.
                Thread.sleep(5);
            }
            catch(InterruptedException ex)
            {
                throw new AssertionError(ex);
            }
        }
    }

    private Intent await(String action)
    {
        // A one-element array, because the lambda can only write through an effectively final
        // variable.
        final Intent[] found = new Intent[1];
        waitUntil(action, () ->
        {
            for(final Intent intent : broadcasts)
            {
                if(action.equals(intent.getAction()))
                {
                    found[0] = intent;
                    // Removing the matched broadcast lets a later await for the same action find
                    // the next one. Returning right after the removal keeps the for-each from
                    // throwing ConcurrentModificationException.
                    broadcasts.remove(intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private String serve(String path, String type, byte[] body) throws Exception
    {
        if(server == null)
        {
            // Port 0 asks the system for a free port, which is read back below to build the url.
            // One server is created per test and shared by every path served.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Content-Length is set to the body size, so FileDownloader sees a known total and the
            // progress notification can use it as its maximum.
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] bytes(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The file does not exist yet, so the loader finds nothing; the service is expected to answer
     * with ERROR, which is consumed here so later awaits do not see it.
     */
    private void open(AudioCacheService client, String filename)
    {
        client.switchToFile(filename, false);
        runNext(AudioCacheLoader.class);
        await("com.tortabex.dj.AudioCache.broadcast.ERROR");
    }

    private String download(AudioCacheService client, String uri, boolean overwrite)
    {
        // download must return true, and a FileDownloader start must follow it.
        assertTrue(client.download(uri, overwrite, false, null));
        runNext(FileDownloader.class);
        final Intent downloaded = await("com.tortabex.dj.AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra("com.tortabex.dj.extra.FROM_URI"));
        assertTrue(client.isCached(uri));
        return client.getFilePath(uri);
    }

    @Test
    public void startedServiceIsHandedToABoundClient()
    {
        // The bound client gets the very instance started in setUp, and starting that instance
        // created the audio_cache channel that the worker notifications use.
        assertSame(service, bind());
        final NotificationManager manager = application.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void boundClientSetsAndReadsItems()
    {
        final AudioCacheService client = bind();
        final String uri = "http://127.0.0.1/items/beat.mp3";
        assertFalse(client.isTracked(uri));

        client.setItemStatus(uri, CacheItem.Status.QUEUED);
        client.setItemFlag(uri, true);
        // Of these three calls, only the status change is expected to broadcast.
        client.setProgress2(uri, 40);

        final CacheItem item = client.getItem(uri);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertTrue(item.cached);
        assertEquals(40, item.progress);
        assertTrue(client.isTracked(uri));
        assertTrue(client.isCached(uri));
        // Nothing set a path, so it reads as the empty default.
        assertEquals("", client.getFilePath(uri));
        final Intent change = await("com.tortabex.dj.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(uri, change.getStringExtra("com.tortabex.dj.extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra("com.tortabex.dj.extra.STATUS"));

        // The same status again is no change.
        client.setItemStatus(uri, CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        // The list is empty because await consumed the only STATUS_CHANGE and the repeated status
        // produced none.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void saveCacheWritesTheMapOnlyWhenAsked() throws Exception
    {
        final AudioCacheService client = bind();
        final String uri = "http://127.0.0.1/save/beat.mp3";
        client.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

        command(action("com.tortabex.dj.AudioCache.action.SAVE_CACHE",
            "com.tortabex.dj.extra.FILENAME", "save.json"));
        runNext(AudioCacheSaver.class);
        // Once the file is there, the saver has taken the map, so this change is not in it.
        while(!application.getFileStreamPath("save.json").exists())
        {
            Thread.sleep(1);
        }
        client.setItemStatus(uri, CacheItem.Status.READY);
        assertEquals("save.json", await("com.tortabex.dj.AudioCache.broadcast.SAVED")
            .getStringExtra("com.tortabex.dj.extra.FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED,
            AudioCacheLoader.readCache(application, "save.json").getItem(uri).status);

        final Intent onlyIfChanged = action("com.tortabex.dj.AudioCache.action.SAVE_CACHE",
            "com.tortabex.dj.extra.FILENAME", "save.json")
            .putExtra("com.tortabex.dj.extra.ONLY_IF_CHANGED", true);
        // The first save with ONLY_IF_CHANGED still runs, because the READY change was made after
        // the previous save took the map.
        command(onlyIfChanged);
        runNext(AudioCacheSaver.class);
        await("com.tortabex.dj.AudioCache.broadcast.SAVED");
        command(onlyIfChanged);
        // Nothing changed since that save, so no saver is started at all.
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void loadBringsSavedItemsBackAndKeepsThoseInMemory()
    {
        final AudioCacheService client = bind();
        command(action("com.tortabex.dj.AudioCache.action.LOAD_CACHE",
            "com.tortabex.dj.extra.FILENAME", "load.json"));
        runNext(AudioCacheLoader.class);
        // load.json does not exist yet, so this load ends in ERROR.
        await("com.tortabex.dj.AudioCache.broadcast.ERROR");

        final String saved = "http://127.0.0.1/load/saved.mp3";
        final String both = "http://127.0.0.1/load/both.mp3";
        final String added = "http://127.0.0.1/load/added.mp3";
        client.setItemStatus(saved, CacheItem.Status.DOWNLOADED);
        client.setItemStatus(both, CacheItem.Status.DOWNLOADED);
        command(action("com.tortabex.dj.AudioCache.action.SAVE_CACHE",
            "com.tortabex.dj.extra.FILENAME", "load.json"));
        runNext(AudioCacheSaver.class);
        await("com.tortabex.dj.AudioCache.broadcast.SAVED");

        // As after a restart of the process, no map is registered under the file's name.
        AudioCacheService.registerCache("load.json", null);
        // With true as the second argument, the expected result is the file's items plus the
        // in-memory ones, with the in-memory item winning for the uri named both.
        client.switchToFile("load.json", true);
        client.setItemStatus(both, CacheItem.Status.QUEUED);
        client.setItemStatus(added, CacheItem.Status.QUEUED);
        // The loader runs only now, after the two in-memory changes, so the test shows that those
        // changes survive the loaded content.
        runNext(AudioCacheLoader.class);

        assertEquals("load.json", await("com.tortabex.dj.AudioCache.broadcast.LOADED")
            .getStringExtra("com.tortabex.dj.extra.FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, client.getItem(saved).status);
        assertEquals(CacheItem.Status.QUEUED, client.getItem(both).status);
        assertTrue(client.isTracked(added));
    }

    @Test
    public void downloadCachesEachUriAndSavesWhenTheLastEnds() throws Exception
    {
        final AudioCacheService client = bind();
        open(client, "download.json");
        final String first = serve("/first.mp3", "audio/mpeg", bytes("first audio"));
        final String second = serve("/second.mp3", "audio/mpeg", bytes("second audio"));
        final PendingIntent autoplay = PendingIntent.getBroadcast(application, 0,
            new Intent("com.tortabex.dj.test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        final Intent startFirst = new Intent("com.tortabex.dj.AudioCache.action.DOWNLOAD")
            .putExtra("com.tortabex.dj.extra.FROM_URI", first)
            .putExtra("com.tortabex.dj.extra.AUTOPLAY", true)
            .putExtra("com.tortabex.dj.extra.AUTOPLAY_INTENT", autoplay);
        command(startFirst);
        // Returns true for a uri that is not yet cached, which records a second downloader start
        // behind the first.
        assertTrue(client.downloadIfAbsent(second));

        runNext(FileDownloader.class);
        assertEquals(first, await("com.tortabex.dj.AudioCache.broadcast.DOWNLOADING")
            .getStringExtra("com.tortabex.dj.extra.FROM_URI"));
        await("com.tortabex.dj.AudioCache.broadcast.DOWNLOADED");
        assertArrayEquals(bytes("first audio"),
            Files.readAllBytes(new File(client.getFilePath(first)).toPath()));
        assertTrue(client.isCached(first));
        final Notification progress = shadowOf(application.getSystemService(
            NotificationManager.class)).getNotification(R.id.audio_download_notification);
        // The progress notification's maximum equals the Content-Length that serve sent.
        assertEquals(bytes("first audio").length,
            progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The AUTOPLAY PendingIntent has been sent by the time the first download finishes.
        assertTrue(shadowOf(application).getBroadcastIntents().stream().anyMatch(
            intent -> "com.tortabex.dj.test.AUTOPLAY".equals(intent.getAction())));
        // The second download is still to run, so no save is started before it.
        runNext(FileDownloader.class);
        await("com.tortabex.dj.AudioCache.broadcast.DOWNLOADED");
        assertArrayEquals(bytes("second audio"),
            Files.readAllBytes(new File(client.getFilePath(second)).toPath()));
        // The saver is started only after the last download has ended.
        runNext(AudioCacheSaver.class);
        await("com.tortabex.dj.AudioCache.broadcast.SAVED");
    }

    @Test
    public void htmlAnswerGivesErrorAndNoFile() throws Exception
    {
        final AudioCacheService client = bind();
        final String uri = serve("/page.html", "text/html; charset=utf-8", bytes("<html/>"));
        assertTrue(client.download(uri, false, false, null));
        runNext(FileDownloader.class);

        final Intent error = await("com.tortabex.dj.AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra("com.tortabex.dj.extra.FILE"));
        // ERROR_MESSAGE carries FileDownloader's text, which names the rejected type.
        assertTrue(error.getStringExtra("com.tortabex.dj.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, client.getItem(uri).status);
        assertFalse(client.isCached(uri));
        // No output file was ever opened, so nothing exists at the path the service chose.
        assertFalse(new File(client.getFilePath(uri)).exists());
    }

    @Test
    public void loadOfTheFileBeingSavedWaitsForTheSave()
    {
        bind().setItemStatus("http://127.0.0.1/wait/beat.mp3", CacheItem.Status.QUEUED);
        command(action("com.tortabex.dj.AudioCache.action.SAVE_CACHE",
            "com.tortabex.dj.extra.FILENAME", "wait.json"));
        runNext(AudioCacheSaver.class);

        command(action("com.tortabex.dj.AudioCache.action.LOAD_CACHE",
            "com.tortabex.dj.extra.FILENAME", "wait.json"));
        // While the save of wait.json is running, the load is held back, so no loader start has
        // been recorded yet.
        assertNull(shadowOf(application).peekNextStartedService());

        await("com.tortabex.dj.AudioCache.broadcast.SAVED");
        // Once SAVED has arrived, the held load is started.
        runNext(AudioCacheLoader.class);
    }

    @Test
    public void requestForACachedUriGivesBackTheForeground() throws Exception
    {
        final AudioCacheService client = bind();
        open(client, "release.json");
        final String cached = serve("/cached.mp3", "audio/mpeg", bytes("cached"));
        download(client, cached, false);
        runNext(AudioCacheSaver.class);
        await("com.tortabex.dj.AudioCache.broadcast.SAVED");

        // The uri is already cached, so no downloader is started; the service answers with
        // ALREADY_IN_CACHE instead.
        assertTrue(client.downloadIfAbsent(cached));
        await("com.tortabex.dj.AudioCache.broadcast.ALREADY_IN_CACHE");
        download(client, serve("/fresh.mp3", "audio/mpeg", bytes("fresh")), false);

        runNext(AudioCacheSaver.class);
        // After the second save, with no download left, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception
    {
        final AudioCacheService client = bind();
        final String uri = serve("/delete.mp3", "audio/mpeg", bytes("audio"));
        final String path = download(client, uri, false);

        command(action("com.tortabex.dj.AudioCache.action.DELETE",
            "com.tortabex.dj.extra.FROM_URI", uri));
        final Intent deleted = await("com.tortabex.dj.AudioCache.broadcast.DELETED");
        assertEquals(uri, deleted.getStringExtra("com.tortabex.dj.extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra("com.tortabex.dj.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // After the delete, the uri is still tracked but no longer counts as cached.
        assertFalse(client.isCached(uri));
    }

    @Test
    public void downloadPathsNeverNameAnExistingFile() throws Exception
    {
        final AudioCacheService client = bind();
        final String uri = serve("/rules.mp3", "audio/mpeg", bytes("server audio"));
        final File existing = new File(service.cacheMap.getDirectory(), "rules.mp3");
        existing.getParentFile().mkdirs();
        // A file the service did not write sits at the name newPath would try first.
        Files.write(existing.toPath(), bytes("someone else's"));

        final String path = download(client, uri, false);
        assertNotEquals(existing.getAbsolutePath(), path);
        // Example: rules.mp3 exists, so the download lands at a numbered name such as rules-1.mp3,
        // and rules.mp3 keeps its bytes.
        assertArrayEquals(bytes("someone else's"), Files.readAllBytes(existing.toPath()));

        // A download with overwrite goes to a new path and deletes the old file.
        final String newPath = download(client, uri, true);
        final Intent deleted = await("com.tortabex.dj.AudioCache.broadcast.DELETED");
        // DELETED names the previous download's path as TO_PATH.
        assertEquals(path, deleted.getStringExtra("com.tortabex.dj.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertNotEquals(path, newPath);
        assertArrayEquals(bytes("server audio"), Files.readAllBytes(new File(newPath).toPath()));
    }

    @Test
    public void downloadForAnotherCacheFileLandsInThatFile() throws Exception
    {
        final AudioCacheService client = bind();
        open(client, "seven-a.json");
        final String uri = serve("/seven.mp3", "audio/mpeg", bytes("audio"));
        assertTrue(client.download(uri, false, false, null));
        // The start intent is taken now but run only after the switch, so the download finishes
        // for a file that is no longer current.
        final Intent downloadIntent = shadowOf(application).getNextStartedService();
        open(client, "seven-b.json");

        Robolectric.buildService(FileDownloader.class, downloadIntent).create().startCommand(0, 1);
        // The downloader works on its own thread, so the test waits until it has requested
        // AudioCacheUpdater.
        waitUntil("the updater", () -> shadowOf(application).peekNextStartedService() != null);
        runNext(AudioCacheUpdater.class);

        final Intent downloaded = await("com.tortabex.dj.AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra("com.tortabex.dj.extra.FROM_URI"));
        final String path = downloadIntent.getStringExtra("com.tortabex.dj.extra.TO_PATH");
        assertEquals(path, downloaded.getStringExtra("com.tortabex.dj.extra.TO_PATH"));
        // The current file, seven-b.json, does not gain the uri; only seven-a.json's content holds
        // it.
        assertFalse(client.isTracked(uri));
        final CacheItem stored = AudioCacheLoader.readCache(application, "seven-a.json").getItem(uri);
        assertTrue(stored.cached);
        assertEquals(path, stored.path);

        // A failed download of a file switched from gives back the uri and the foreground.
        runNext(AudioCacheSaver.class);
        final String page = serve("/seven.html", "text/html", bytes("<html/>"));
        assertTrue(client.download(page, false, false, null));
        final Intent pageIntent = shadowOf(application).getNextStartedService();
        open(client, "seven-c.json");
        Robolectric.buildService(FileDownloader.class, pageIntent).create().startCommand(0, 1);
        // The test waits until the service no longer counts the page as downloading.
        waitUntil("the release", () -> !client.isDownloading(page));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeAndDeleteAbsorbsAnotherCacheFile()
    {
        final AudioCacheService client = bind();
        final String other = "http://127.0.0.1/eight/other.mp3";
        final String current = "http://127.0.0.1/eight/current.mp3";
        open(client, "eight-other.json");
        client.setItemStatus(other, CacheItem.Status.DOWNLOADED);
        // With no FILENAME, this saves the current file, eight-other.json.
        command(new Intent("com.tortabex.dj.AudioCache.action.SAVE_CACHE"));
        runNext(AudioCacheSaver.class);
        await("com.tortabex.dj.AudioCache.broadcast.SAVED");
        open(client, "eight-main.json");
        client.setItemStatus(current, CacheItem.Status.QUEUED);

        final File otherFile = application.getFileStreamPath("eight-other.json");
        assertTrue(otherFile.exists());
        // The loader is built directly with MERGE_AND_DELETE rather than through runNext, because
        // the test composes the request itself.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(application, AudioCacheLoader.class)
            .putExtra("com.tortabex.dj.extra.FILENAME", "eight-other.json")
            .putExtra("com.tortabex.dj.extra.MERGE_AND_DELETE", true)).create().startCommand(0, 1);

        assertEquals("eight-other.json", await("com.tortabex.dj.AudioCache.broadcast.LOADED")
            .getStringExtra("com.tortabex.dj.extra.FILENAME"));
        // The other file's item has been merged in, and the current file's item is kept.
        assertEquals(CacheItem.Status.DOWNLOADED, client.getItem(other).status);
        assertTrue(client.isTracked(current));
        // The other file is deleted asynchronously, so the test polls until it is gone.
        waitUntil("the other file's deletion", () -> !otherFile.exists());
        // isNotFound now reports the deleted file as absent.
        assertTrue(AudioCacheService.isNotFound(application, "eight-other.json"));
    }

    @Test
    public void destroySavesUnsavedChanges() throws Exception
    {
        final AudioCacheService client = bind();
        open(client, "nine.json");
        final String uri = "http://127.0.0.1/nine/beat.mp3";
        client.setItemStatus(uri, CacheItem.Status.QUEUED);

        // Destroying the service with an unsaved change is expected to start a saver, which runs
        // below.
        controller.destroy();
        runNext(AudioCacheSaver.class);
        await("com.tortabex.dj.AudioCacheSaver.broadcast.SAVED");
        assertEquals(CacheItem.Status.QUEUED,
            AudioCacheLoader.readCache(application, "nine.json").getItem(uri).status);
    }
}
