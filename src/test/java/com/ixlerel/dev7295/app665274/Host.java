/*
 * Stands in for the system in the Robolectric tests. start() builds the app's two services
 * directly, wires them so the activity's bindService reaches those same instances, and then
 * launches the screen. run() then drains the main looper and feeds each started-service intent to
 * its service until none is left. The media helpers key the shadow MediaPlayer and
 * MediaMetadataRetriever by the same data source the app opens, and serve and answer set up a
 * local HTTP host. The static fields are replaced on each start() or serve(), so they describe
 * only the latest.
 */
package com.ixlerel.dev7295.app665274;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The part of a phone that Robolectric leaves to its host: it runs the services the app starts,
 * connects the app's binds to running services, and describes media to the MediaPlayer.
 */
final class Host {
  /**
   * Replaced by each start(); run() sends these services' intents to these instances, so tests
   * read the state of the services the activity bound.
   */
  static AudioService audioService;
  static AudioCacheService cacheService;
  /** The requests that the servers of serve() answered. */
  static final AtomicInteger requests = new AtomicInteger();

  private Host() {}

  /** Starts the launcher activity as a phone would, with its services bindable. */
  static ActivityController<Audioplayer_1586768427_8966f605d4> start() {
    Application app = RuntimeEnvironment.getApplication();
    // Assets are opened by file descriptor, and this keys each one by its start offset. That
    // matches the keys asset() builds, so described media and tags are found.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    audioService = Robolectric.setupService(AudioService.class);
    cacheService = Robolectric.setupService(AudioCacheService.class);
    // Robolectric gives this binder only to a bind whose intent matches this one, so the action
    // and class must be the ones the app binds with.
    bindable(new Intent("com.ixlerel.dev7295.app665274.audio.action.START", null, app, AudioService.class), audioService);
    bindable(new Intent("com.ixlerel.dev7295.app665274.AudioCache.action.START", null, app, AudioCacheService.class), cacheService);
    // setup() takes the screen through create, start and resume; run() then handles whatever the
    // screen posted or started on the way.
    ActivityController<Audioplayer_1586768427_8966f605d4> controller = Robolectric.buildActivity(Audioplayer_1586768427_8966f605d4.class).setup();
    run();
    return controller;
  }

  private static void bindable(Intent bind, Service service) {
    // onBind is called once, here, and that binder is handed to every later bind.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
        bind.getComponent(), service.onBind(bind));
  }

  /** Runs the main looper and every service the app started, until nothing more is started. */
  static void run() {
    Application app = RuntimeEnvironment.getApplication();
    // The 100-round cap stops services that keep starting each other from looping forever. Each
    // round idles the looper first, so posted work can start more services.
    for (int round = 0; round < 100; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      run(intent);
    }
  }

  @SuppressWarnings("unchecked")
  private static void run(Intent intent) {
    Class<?> type;
    try {
      // The class comes from the intent's explicit component; an intent without one throws
      // NullPointerException here.
      type = Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    // The app's two services get the intent on the existing instances, so their state carries over
    // between calls.
    if (type == AudioService.class) {
      audioService.onStartCommand(intent, 0, 1);
    } else if (type == AudioCacheService.class) {
      cacheService.onStartCommand(intent, 0, 1);
    } else if (IntentService.class.isAssignableFrom(type)) {
      // An IntentService is built, started with the intent and destroyed in one go.
      Robolectric.buildIntentService((Class<IntentService>) type, intent).create().startCommand(0, 1).destroy();
    } else {
      // Any other service gets a new instance for each intent, and that instance is never
      // destroyed.
      Service service = Robolectric.buildService((Class<Service>) type, intent).create().get();
      service.onStartCommand(intent, 0, 1);
    }
  }

  /** Grants storage permission and mounts external storage, as a user setting a sound would. */
  static void allowSounds() {
    // Both are set, so code that checks either the permission or the storage state finds it
    // available.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
  }

  /** Describes an asset of the sample playlist's folder, or a URL or file path, as playable media. */
  static void describeMedia(String source, int durationMillis) throws IOException {
    // A source with a colon or a leading '/' is taken as a URL or path as given; anything else,
    // like "tone_a.ogg", as an asset of the playlist folder.
    DataSource dataSource = source.contains(":") || source.startsWith("/") ? DataSource.toDataSource(source) : asset(source);
    ShadowMediaPlayer.addMediaInfo(dataSource, new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
  }

  /** Describes the artist, album and year tags of an asset of the sample playlist's folder. */
  static void describeTags(String asset, String artist, String album, String year) throws IOException {
    DataSource dataSource = asset(asset);
    ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
    ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
  }

  /** An asset of the sample playlist's folder, keyed by its place in the app's package as start() keys it. */
  private static DataSource asset(String name) throws IOException {
    // The key is "asset@" plus the start offset, the same string start()'s transform gives the
    // descriptor the player opens. openFd throws for an asset stored compressed.
    return DataSource.toDataSource("asset@" + RuntimeEnvironment.getApplication().getAssets()
        .openFd("Audioplayer_1586768427_8966f605d4/" + name).getStartOffset());
  }

  /** Answers a path at the sample playlist's remote host, 127.0.0.1:18765, until the test stops it. */
  static HttpServer serve(String path, int code, String type, byte[] body) throws IOException {
    // Binding the fixed port throws an IOException if an earlier server still holds it.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
    requests.set(0);
    answer(server, path, code, type, body);
    server.start();
    return server;
  }

  static void answer(HttpServer server, String path, int code, String type, byte[] body) {
    // Each request is counted and then gets the given status and type with a Content-Length of the
    // body's length. Closing the body stream ends the exchange.
    server.createContext(path, exchange -> {
      requests.incrementAndGet();
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(code, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
  }
}
