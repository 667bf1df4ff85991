/*
 * A TrackInfoTask whose background step fetches and parses the status page for the first URI given
 * and whose result step reports to the listener. uri and responseCode are written in
 * doInBackground and read in onPostExecute, which is how a failure code reaches onResponse.
 */
package com.ixlerel.dev7295.app665274;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status page (/7.html on the stream's host and port), whose body
 * is "current listeners,status,peak,max,unique listeners,bitrate,song title". An unreachable
 * server is reported as onResponse(uri, -1), a page of another format as -3; either way onResult
 * then gets null.
 */
final class Downloads extends TrackInfoTask<String, DownloadResult> {

  interface DownloadListener {
    void onResult(DownloadResult result);

    void onResponse(String uri, int responseCode);
  }

  /**
   * At most nine digits keeps each number below int overflow, so parseInt can't throw; DOTALL and
   * the greedy last group let the title span lines up to the last </body>.
   */
  private static final Pattern BODY = Pattern.compile("<body>(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),"
      + "(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*)</body>", Pattern.DOTALL);

  private final DownloadListener listener;
  private String uri;
  private int responseCode;

  Downloads(DownloadListener listener) {
    this.listener = listener;
  }

  @Override
  protected DownloadResult doInBackground(String... uris) {
    uri = uris[0];
    String page;
    try {
      URL stream = new URL(uri);
      // Keeps the stream URL's scheme, host and port but replaces the path; a URL with no port
      // passes -1, which means the scheme's default port.
      URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      HttpURLConnection connection = (HttpURLConnection) status.openConnection();
      // SHOUTcast serves the status page only to browsers; others get the stream itself.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
        }
        page = out.toString("UTF-8");
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      // Any IOException, a malformed URL included, ends here with -1.
      responseCode = -1;
      return null;
    }
    Matcher m = BODY.matcher(page);
    if (!m.find()) {
      responseCode = -3;
      return null;
    }
    // Page fields map to status 2, current 1, unique 5, peak 3, max 4, bitrate 6 and title 7, so
    // '<body>12,1,40,100,30,128,Song</body>' gives status 1, current 12, peak 40, max 100, unique
    // 30 and bitrate 128.
    return new DownloadResult(new AudioSource(Integer.parseInt(m.group(2)),
        Integer.parseInt(m.group(1)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(3)),
        Integer.parseInt(m.group(4)), Integer.parseInt(m.group(6)), m.group(7)));
  }

  @Override
  protected void onPostExecute(DownloadResult result) {
    if (result == null) {
      listener.onResponse(uri, responseCode);
    }
    listener.onResult(result);
  }
}
