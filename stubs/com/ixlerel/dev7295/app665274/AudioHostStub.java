/*
 * A stand-in for the audio host that the sample playlist names (http://127.0.0.1:18765/): JDK only,
 * not part of the app. It serves /track.ogg (a remote track), /list.m3u (an M3U list of that track
 * and the live stream), /live (an endless live stream looping the track) and /7.html (SHOUTcast v1
 * status, counted from its own open /live connections).
 * Start: java -cp target/classes com.ixlerel.dev7295.app665274.AudioHostStub [port] [ogg file]
 */
package com.ixlerel.dev7295.app665274;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves one Ogg file as a track, an M3U list naming it and a looping live stream, and a SHOUTcast
 * v1 style status line counted from the stub's own open live connections.
 */
public final class AudioHostStub {
  private static final int MAX_LISTENERS = 32;
  private static final int BITRATE_KBPS = 64;
  private static final String SONG_TITLE = "Audio Host Live";

  private final byte[] ogg;
  private final int port;
  /** Open /live connections per client address. */
  private final Map<String, Integer> listeners = new HashMap<String, Integer>();
  private int current;
  private int peak;

  private AudioHostStub(int port, byte[] ogg) {
    this.port = port;
    this.ogg = ogg;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
    String file = args.length > 1 ? args[1] : "src/main/assets/Audioplayer_1586768427_8966f605d4/tone_a.ogg";
    AudioHostStub host = new AudioHostStub(port, Files.readAllBytes(Paths.get(file)));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/track.ogg", exchange -> host.send(exchange, "audio/ogg", host.ogg));
    server.createContext("/list.m3u", exchange -> host.send(exchange, "audio/x-mpegurl", host.list()));
    server.createContext("/live", host::live);
    server.createContext("/7.html", exchange -> host.send(exchange, "text/html", host.status()));
    // Each live listener holds a thread for as long as it listens.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("Audio host stand-in on http://127.0.0.1:" + port + "/");
  }

  private byte[] list() {
    String base = "http://127.0.0.1:" + port;
    return ("#EXTM3U\n"
        + "#EXTINF:0,Audio Host Track\n" + base + "/track.ogg\n"
        + "#EXTINF:-1,Audio Host Live\n" + base + "/live\n").getBytes(StandardCharsets.UTF_8);
  }

  /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
  private synchronized byte[] status() {
    // Stream status is always 1 and the title fixed here, whereas a SHOUTcast v1 server reports 0
    // while no source feeds it and gives the current song's title.
    return ("<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + ","
        + BITRATE_KBPS + "," + SONG_TITLE + "</body></html>").getBytes(StandardCharsets.UTF_8);
  }

  private void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** Loops the track as a chunked body, paced to the bitrate, until the listener goes away. */
  private void live(HttpExchange exchange) throws IOException {
    String client = exchange.getRemoteAddress().getAddress().getHostAddress();
    synchronized (this) {
      current++;
      peak = Math.max(peak, current);
      listeners.merge(client, 1, Integer::sum);
    }
    exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
    exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
    exchange.sendResponseHeaders(200, 0);
    int chunk = BITRATE_KBPS * 1000 / 8 / 4;
    try (OutputStream out = exchange.getResponseBody()) {
      for (int offset = 0; ; ) {
        int length = Math.min(chunk, ogg.length - offset);
        out.write(ogg, offset, length);
        out.flush();
        offset = (offset + length) % ogg.length;
        Thread.sleep(250);
      }
    } catch (IOException | InterruptedException e) {
      // The listener hung up.
    } finally {
      synchronized (this) {
        current--;
        listeners.computeIfPresent(client, (address, count) -> count > 1 ? count - 1 : null);
      }
      exchange.close();
    }
  }
}
