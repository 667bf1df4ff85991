/*
 * Drives the offline cache end to end under Robolectric. A local HTTP server stands in for the
 * sample playlist's remote host, AsyncTasks run inline, and Host runs every started service, so
 * one call steps a row from the menu choice through download, playback and deletion. Other tests
 * check AudioCacheMap on its own (eviction, merge, save and load) and the refusals for a cancel, a
 * missing network and an HTML answer. Each test binds the same fixed port in setUp and frees it in
 * tearDown, so tests cannot overlap.
 */
package com.ixlerel.dev7295.app665274;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The offline cache: download from the row's menu, play the cached copy, delete; the map's rules; refusals. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * The remote track of the sample playlist, which sits at row 3, so the menu checks below use
   * position 3.
   */
  private static final String URI = "http://127.0.0.1:18765/track.ogg";
  private static final String PAGE = "http://127.0.0.1:18765/page.html";
  /**
   * Filled with 7s in setUp, so downloads can be compared against known bytes.
   */
  private static final byte[] TRACK = new byte[3000];
  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;

  @Before
  public void setUp() throws IOException {
    // AsyncTask work runs on the calling thread, so only the results it posts wait for the main
    // looper, which Host.run idles.
    ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    // A new process: no receiver of an earlier test's screen is left to hear this one's cache broadcasts.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    Arrays.fill(TRACK, (byte) 7);
    // Only one server can hold port 18765, so the HTML page is added to the same server.
    server = Host.serve("/track.ogg", 200, "audio/ogg", TRACK);
    Host.answer(server, "/page.html", 200, "text/html", "<html></html>".getBytes());
  }

  @After
  public void tearDown() {
    server.stop(0);
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  /** The groups 11-19 the row's context menu offers. */
  private static List<Integer> cacheGroups(Audioplayer_1586768427_8966f605d4 activity, int position) {
    List<Integer> groups = new ArrayList<Integer>();
    // A dynamic proxy stands in for ContextMenu. It records the group id, the first argument, of
    // each four-argument add with group 11 or more, and returns null from every call, so the menu
    // code must not use what add returns.
    ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
        new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
          if (method.getName().equals("add") && args.length == 4 && (Integer) args[0] >= 11) {
            groups.add((Integer) args[0]);
          }
          return null;
        });
    activity.onCreateTrackContextMenu(menu, position);
    return groups;
  }

  private static void select(Audioplayer_1586768427_8966f605d4 activity, int group, int position) {
    // The item id carries the row position and the group id the action; Host.run then runs
    // whatever service the choice started.
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
    Host.run();
  }

  @Test
  public void downloadAndPlayFromTheMenuThenDelete() throws Exception {
    // A fresh map only works out the file name the cache will use for URI, so the test knows the
    // download's path before the file exists. Describing that path as 3000 ms of media lets the
    // player open the cached copy.
    AudioCacheMap names = new AudioCacheMap();
    File file = new File(names.getDirectory(), names.createFileName(URI));
    Host.describeMedia(file.getPath(), 3000);
    ActivityController<Audioplayer_1586768427_8966f605d4> controller = Host.start();
    Audioplayer_1586768427_8966f605d4 activity = controller.get();
    // Before any download the row offers groups 11, 12 and 14; the next step shows that 11
    // downloads and plays.
    assertEquals(Arrays.asList(11, 12, 14), cacheGroups(activity, 3));

    // After the choice, the file holds the whole body and playback comes from it rather than from
    // a stream.
    select(activity, 11, 3);
    assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
    assertTrue(Host.cacheService.isCached(URI));
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, Host.cacheService.getCacheItem(URI).status);
    assertTrue(Host.audioService.isPlaying());
    assertFalse(Host.audioService.isStreaming());
    // A second map loaded from audio_cache.dat shows that the entry and its path reached disk.
    AudioCacheMap saved = new AudioCacheMap();
    saved.load(app, "audio_cache.dat", new CancelSignal());
    assertTrue(saved.isCached(URI));
    assertEquals(file.getPath(), saved.getPath(URI));

    // Started again off wifi, with no network and then on the host's default mobile one: the file still counts.
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo mobile = connectivity.getActiveNetworkInfo();
    assertEquals(ConnectivityManager.TYPE_MOBILE, mobile.getType());
    for (NetworkInfo network : new NetworkInfo[] { null, mobile }) {
      shadowOf(connectivity).setActiveNetworkInfo(network);
      // Each round destroys the screen and brings up new service instances through Host.start, so
      // DOWNLOADED must carry over to them.
      controller.pause().stop().destroy();
      controller = Host.start();
      activity = controller.get();
      assertEquals(CacheItem.CacheStatus.DOWNLOADED, Host.cacheService.getCacheItem(URI).status);
      // Once the track is downloaded, 19 and 14 replace 11, 12 and 14.
      assertEquals(Arrays.asList(19, 14), cacheGroups(activity, 3));
      activity.onTrackClick(3);
      Host.run();
      assertTrue(Host.audioService.isPlaying());
      assertFalse(Host.audioService.isStreaming());
    }
    // With the mobile network still active and the cached track playing, the row offers exactly
    // 19, 16, 17 and 18.
    assertEquals(Arrays.asList(19, 16, 17, 18), cacheGroups(activity, 3));
    // Group 19 deletes: the file is gone and the entry falls back to READY rather than leaving the
    // map.
    select(activity, 19, 3);
    assertFalse(file.exists());
    assertFalse(Host.cacheService.isCached(URI));
    assertEquals(CacheItem.CacheStatus.READY, Host.cacheService.getCacheItem(URI).status);
  }

  @Test
  public void aDownloadLeftQueuedResumesAtTheStart() throws Exception {
    // A saved QUEUED entry stands for a download the process never finished; starting the app must
    // fetch the whole track into the mapped file.
    AudioCacheMap saved = new AudioCacheMap();
    saved.setStatus(URI, CacheItem.CacheStatus.QUEUED);
    saved.save(app, "audio_cache.dat", new CancelSignal());
    Host.start();
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, Host.cacheService.getCacheItem(URI).status);
    assertArrayEquals(TRACK, Files.readAllBytes(new File(Host.cacheService.getFilePath(URI)).toPath()));
  }

  @Test
  public void mapEvictsTheLeastRecentlyUsedWithItsFileMergesSavesAndLoads() throws Exception {
    List<String> deleted = new ArrayList<String>();
    // The map holds 2 entries; the listener records each evicted key together with whether
    // removing its file succeeded.
    AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
    new File(map.getDirectory()).mkdirs();
    for (String key : new String[] { "a", "b" }) {
      map.setFileName(key, key + ".ogg");
      map.setDownloaded(key, true);
      new File(map.getPath(key)).createNewFile();
    }
    // Reading a makes b the least recently used, so adding c evicts b, not a, and deletes b.ogg.
    map.getItem("a");
    map.setStatus("c", CacheItem.CacheStatus.QUEUED);
    assertEquals(Collections.singletonList("b true"), deleted);
    assertFalse(new File(map.getDirectory(), "b.ogg").exists());
    assertTrue(map.isCached("a") && !map.contains("b") && map.contains("c"));

    // Merging takes the other map's status for a key both hold, so a's downloaded state becomes
    // ERROR and no longer counts as cached.
    AudioCacheMap newer = new AudioCacheMap();
    newer.setStatus("a", CacheItem.CacheStatus.ERROR);
    map.merge(newer);
    assertEquals(CacheItem.CacheStatus.ERROR, map.getStatus("a"));
    assertFalse(map.isCached("a"));

    // Save and load round-trip the statuses through the app's files, and loading a file that does
    // not exist throws FileNotFoundException.
    map.save(app, "t.dat", new CancelSignal());
    AudioCacheMap loaded = new AudioCacheMap();
    loaded.load(app, "t.dat", new CancelSignal());
    assertEquals(CacheItem.CacheStatus.ERROR, loaded.getStatus("a"));
    assertEquals(CacheItem.CacheStatus.QUEUED, loaded.getStatus("c"));
    try {
      loaded.load(app, "none.dat", new CancelSignal());
      fail();
    } catch (FileNotFoundException expected) {
    }
  }

  @Test
  public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
    Host.start();
    // download returns true when it accepts the request, which is then QUEUED.
    assertTrue(Host.cacheService.download(URI, false, false, null));
    assertEquals(CacheItem.CacheStatus.QUEUED, Host.cacheService.getCacheItem(URI).status);
    shadowOf(app).getNextStartedService(); // the download, left to run by hand below
    // The cancel is a second start of the downloader with the CANCEL action; peek leaves it queued
    // for Host.run.
    Host.cacheService.cancelDownload(URI);
    assertEquals("com.ixlerel.dev7295.app665274.FileDownloader.action.CANCEL",
        shadowOf(app).peekNextStartedService().getAction());
    // The downloader runs no download of that URI, so the request reports nothing.
    Host.run();
    assertEquals(CacheItem.CacheStatus.QUEUED, Host.cacheService.getCacheItem(URI).status);

    File file = new File(Host.cacheService.getFilePath(URI));
    List<Long> progress = new ArrayList<Long>();
    // Run directly with a 1000-byte buffer, the 3000-byte track would report progress three times.
    // The single call shows that returning true from onProgress stops it after the first block,
    // and no partial file is left.
    FileDownloadTask.download(URI, file, "audio/*", null, new FileDownloadTask.DownloadListener() {
      public int getBufferSize() { return 1000; }
      public void setTotalBytes(long totalBytes) {}
      public boolean onProgress(long bytes) { progress.add(bytes); return true; }
    });
    assertEquals(1, progress.size());
    assertFalse(file.exists());
  }

  @Test
  public void withoutANetworkNothingIsDownloaded() {
    Host.start();
    // Dropping the network after start makes download refuse at once: it returns false, adds no
    // entry, starts no service and posts no foreground notification.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    assertFalse(Host.cacheService.download(URI, false, false, null));
    assertFalse(Host.cacheService.hasItem(URI));
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(shadowOf(Host.cacheService).getLastForegroundNotification());
  }

  @Test
  public void anHtmlAnswerIsRefused() {
    Host.start();
    List<Intent> errors = new ArrayList<Intent>();
    IntentFilter filter = new IntentFilter("com.ixlerel.dev7295.app665274.AudioCache.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        errors.add(intent);
      }
    }, filter);
    // PAGE comes back with status 200 but type text/html. download still accepts the request, and
    // only the download run by Host.run refuses it, broadcasting the URL and a message that names
    // the type.
    assertTrue(Host.cacheService.download(PAGE, false, false, null));
    Host.run();
    assertEquals(PAGE, errors.get(0).getStringExtra("com.ixlerel.dev7295.app665274.extra.FILE"));
    assertTrue(errors.get(0).getStringExtra("com.ixlerel.dev7295.app665274.extra.ERROR_MESSAGE").contains("text/html"));
    // The entry is kept as ERROR, and nothing is left at its mapped path.
    assertEquals(CacheItem.CacheStatus.ERROR, Host.cacheService.getCacheItem(PAGE).status);
    assertFalse(Host.cacheService.isCached(PAGE));
    assertFalse(new File(Host.cacheService.getFilePath(PAGE)).exists());
  }
}
