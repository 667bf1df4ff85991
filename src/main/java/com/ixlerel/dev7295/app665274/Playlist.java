/*
 * Holds a fixed list of AudioItems with a current index and works out previous and next moves from
 * the repeat and shuffle modes. A shuffled order of item indexes sits beside the list, and
 * playOrder() rebuilds it at the first move after the current track changes. PlaylistExpander
 * builds a Playlist from string-array resources and can replace M3U entries with the tracks they
 * list; PlaylistLoader writes a playlist as JSON to private storage and rebuilds it. Both helpers
 * record progress in a LoadState that their loops poll, so a CANCELLED state stops them between
 * lines or entries.
 */
package com.ixlerel.dev7295.app665274;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one player screen, with the current track and the repeat and shuffle modes. The
 * activity and AudioService share one instance on the main thread.
 */
public class Playlist {

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** MANUAL is a user's previous or next; AUTOMATIC is the end of a track. */
  public enum AdvanceMode { MANUAL, AUTOMATIC }

  /** AUTOMATIC expands the list's expandable entries; NONE keeps them as they are. */
  public enum ExpansionMode { AUTOMATIC, NONE }

  /**
   * Identity for isSamePlaylist and isIdentical; PlaylistExpander.build() falls back to the name
   * when no id is set.
   */
  public String id;
  public String name;
  public String folder;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public AudioService.State playerState = AudioService.State.Stopped;
  /**
   * Resource entry names of the arrays the playlist came from; PlaylistLoader saves and restores
   * them, and no code here reads tracks from them.
   */
  public String fileListPath;
  public String titleListPath;
  public String descriptionListPath;
  public String typeListPath;

  /**
   * Filled only by the constructor, so the size and the indexes stay fixed for the life of the
   * instance.
   */
  private final List<AudioItem> items = new ArrayList<AudioItem>();
  /**
   * -1 only for an empty list; every later change goes through a range check or the play order, so
   * otherwise it stays a valid index.
   */
  private int currentIndex = -1;
  /** The shuffled play order of the item indexes; shuffle() makes a new one. */
  private final List<Integer> order = new ArrayList<Integer>();
  /** False until shuffle() starts the order at the current track, and again once a track is chosen. */
  private boolean shuffled;

  /**
   * Copies the caller's list into its own, so later changes to that list don't reach the playlist;
   * the order starts as 0..n-1 with the first track current.
   */
  Playlist(String id, String name, List<AudioItem> items) {
    this.id = id;
    this.name = name;
    folder = folderOf(name);
    this.items.addAll(items);
    for (int i = 0; i < items.size(); i++) {
      order.add(i);
    }
    currentIndex = items.isEmpty() ? -1 : 0;
  }

  /** The asset folder of a playlist named "folder/name": the part before the '/'. */
  private static String folderOf(String name) {
    // 'rock/Best' gives 'rock'; a null name, a name with no slash or one with a leading slash at
    // index 0 gives an empty folder.
    int slash = name != null ? name.indexOf('/') : -1;
    return slash > 0 ? name.substring(0, slash) : "";
  }

  public int size() {
    return items.size();
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getItemUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    if (isValidIndex(index)) {
      // Choosing another track clears shuffled, so the next move reshuffles with that track first;
      // choosing the current one keeps the existing order, and invalid indexes change nothing.
      shuffled &= index == currentIndex;
      currentIndex = index;
    }
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public boolean isCurrentIndex(int index) {
    return index == currentIndex && isValidIndex(index);
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      // Matches by AudioItem.areSame, not equals; with duplicates the first index wins.
      if (AudioItem.areSame(items.get(i), item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      // The first match wins, so duplicate URIs resolve to the earliest index.
      if (items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  /** Returns false at the first track unless all tracks repeat, which wraps to the last. */
  public boolean moveToPrevious() {
    List<Integer> order = playOrder();
    // Works by position in the play order, not by index; in an empty list indexOf gives -1, so the
    // position is -2 and the method returns false.
    int position = order.indexOf(currentIndex) - 1;
    if (position < 0) {
      if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
        return false;
      }
      // This is a position, not an index: while shuffling it is whichever track comes last in the
      // shuffled order.
      position = items.size() - 1;
    }
    currentIndex = order.get(position);
    return true;
  }

  /**
   * At a track's end ONE_TRACK keeps the track. Past the last track only ALL_TRACKS wraps; else
   * this returns false and the index stays.
   */
  public boolean moveToNext(AdvanceMode mode) {
    if (items.isEmpty()) {
      return false;
    }
    if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
      // Repeat-one never moves; it only reports whether there is a track to replay. A MANUAL move
      // skips this branch and advances as if repeat were off.
      return isValidIndex(currentIndex);
    }
    List<Integer> order = playOrder();
    int position = order.indexOf(currentIndex) + 1;
    // With 3 tracks in sequence and track 2 current, position 3 reaches the size: OFF, or a manual
    // move under ONE_TRACK, returns false with the index unchanged, while ALL_TRACKS wraps to
    // track 0.
    if (position >= items.size()) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      position = 0;
    }
    currentIndex = order.get(position);
    return true;
  }

  /** A new random play order that starts with the current track. */
  public void shuffle() {
    // Shuffles the whole list in place, then moves the current index to the front; the cast picks
    // remove(Object), because remove(int) would drop whatever sits at that position.
    Collections.shuffle(order);
    if (order.remove((Integer) currentIndex)) {
      order.add(0, currentIndex);
    }
    shuffled = true;
  }

  /** The play order of the item indexes, the shuffled one while shuffling. */
  private List<Integer> playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      // A stale order is reshuffled here, on the first move after the current track changed, so
      // that track heads it.
      if (!shuffled) {
        shuffle();
      }
      return order;
    }
    // Sequential mode builds a fresh identity list on each call and leaves order alone, so
    // returning to SHUFFLE reuses the old order while shuffled is still true.
    List<Integer> sequence = new ArrayList<Integer>();
    for (int i = 0; i < items.size(); i++) {
      sequence.add(i);
    }
    return sequence;
  }

  public boolean isSamePlaylist(Playlist other) {
    // Compares ids only, so a playlist without an id is not even the same as itself.
    return other != null && id != null && id.equals(other.id);
  }

  /** The same playlist with the same tracks in the same order. */
  public boolean isIdentical(Playlist other) {
    if (!isSamePlaylist(other) || other.size() != size()) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  public boolean matches(Object other) {
    // The reference check lets an id-less playlist match itself, which isSamePlaylist alone would
    // refuse.
    return other == this || (other instanceof Playlist && isIdentical((Playlist) other));
  }

  /** The activity and AudioService share playlists on the main thread only. */
  public static void checkState() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("A playlist is shared on the main thread only");
    }
  }

  public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesRes);
    // Only indexes present in both arrays are checked, so types past the end of the file list are
    // ignored.
    int count = Math.min(types.length, res.getStringArray(filesRes).length);
    for (int i = 0; i < count; i++) {
      if (AudioItem.Source.fromType(types[i]).isExpandable()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds a playlist from the track arrays, turning each expandable entry into its tracks when
   * expand() is used.
   */
  public static class PlaylistExpander {
    public String id;
    public String name;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public String fileListPath;
    public String titleListPath;
    public String descriptionListPath;
    public String typeListPath;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Volatile so that a cancel() from another thread is seen by the loops in expand and readM3u.
     */
    private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

    /**
     * The context goes unused; id and name stay null until they are set through the public fields,
     * and build() then makes a playlist with neither.
     */
    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
      Resources res = context.getResources();
      // The entry names are kept for saving; the items themselves are added unexpanded, one per
      // file entry.
      fileListPath = res.getResourceEntryName(filesRes);
      titleListPath = res.getResourceEntryName(titlesRes);
      descriptionListPath = res.getResourceEntryName(descriptionsRes);
      typeListPath = res.getResourceEntryName(typesRes);
      String[] files = res.getStringArray(filesRes);
      String[] titles = res.getStringArray(titlesRes);
      String[] descriptions = res.getStringArray(descriptionsRes);
      String[] types = res.getStringArray(typesRes);
      for (int i = 0; i < files.length; i++) {
        items.add(newItem(files, titles, descriptions, types, i));
      }
      return this;
    }

    private static AudioItem newItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
      // The file array alone sets the count: missing titles and descriptions become empty strings,
      // and a missing type reaches fromType as null.
      return new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
          AudioItem.Source.fromType(i < types.length ? types[i] : null));
    }

    /**
     * Each expandable entry becomes one track per entry of its M3U list, read from its URL or
     * from the playlist's asset folder; an entry whose list can't be read stays as it is.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      // A cancel that came before the expansion started still holds.
      if (!isCancelled()) {
        state = PlaylistLoader.LoadState.LOADING;
      }
      // Cancelling stops the loop before the next entry; items already added stay.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        AudioItem entry = newItem(files, titles, descriptions, types, i);
        List<AudioItem> tracks = null;
        if (entry.source.isExpandable() && expansionMode == ExpansionMode.AUTOMATIC) {
          try {
            tracks = readM3u(entry);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        // An empty result, such as a list cancelled before its first track, also keeps the
        // original entry.
        if (tracks != null && !tracks.isEmpty()) {
          items.addAll(tracks);
        } else {
          items.add(entry);
        }
      }
      // After a cancel the state stays CANCELLED rather than becoming DONE.
      if (!isCancelled()) {
        state = PlaylistLoader.LoadState.DONE;
      }
      return this;
    }

    /** An extended M3U list; an entry whose #EXTINF length is -1 is a live stream. */
    private List<AudioItem> readM3u(AudioItem entry) throws IOException {
      InputStream in;
      // Remote entries open their URL; others are assets under the expander's folder, so entry
      // 'list.m3u' in playlist 'rock/Best' opens 'rock/list.m3u'.
      if (entry.isRemote()) {
        in = new URL(entry.uri).openStream();
      } else {
        String folder = folderOf(name);
        in = AudioApp.getContext().getAssets().open(folder.length() > 0 ? folder + '/' + entry.uri : entry.uri);
      }
      List<AudioItem> tracks = new ArrayList<AudioItem>();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      try {
        String line = reader.readLine();
        // The first line must read #EXTM3U after trimming; expand catches the IOException and then
        // keeps the entry itself.
        if (line == null || !line.trim().equals("#EXTM3U")) {
          throw new IOException("Not an M3U list: " + entry.uri);
        }
        String title = null;
        boolean live = false;
        while ((line = reader.readLine()) != null && !isCancelled()) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            int comma = line.indexOf(',');
            // '#EXTINF:-1,Evening Show' gives the title 'Evening Show' and sets live to true; both
            // apply only to the next URI line and are reset after it.
            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
            live = line.startsWith("#EXTINF:-1");
          } else if (line.length() > 0 && !line.startsWith("#")) {
            AudioItem.Source source = !line.startsWith("http://") && !line.startsWith("https://")
                ? AudioItem.Source.ASSET : live ? AudioItem.Source.LIVE_STREAM : AudioItem.Source.REMOTE;
            tracks.add(new AudioItem(line, title != null ? title : entry.title, entry.description, source));
            title = null;
            live = false;
          }
        }
      } finally {
        reader.close();
      }
      return tracks;
    }

    public Playlist build() {
      // The id falls back to the name; the new playlist makes the first track current, and
      // shuffle() below then puts it first in the order.
      Playlist playlist = new Playlist(id != null ? id : name, name, items);
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.fileListPath = fileListPath;
      playlist.titleListPath = titleListPath;
      playlist.descriptionListPath = descriptionListPath;
      playlist.typeListPath = typeListPath;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }

    public void cancel() {
      // Overrides any state, DONE included; expand and readM3u poll isCancelled() to stop early.
      state = PlaylistLoader.LoadState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == PlaylistLoader.LoadState.CANCELLED;
    }

    public boolean isRunning() {
      return state == PlaylistLoader.LoadState.LOADING;
    }

    public boolean isPending() {
      return state == PlaylistLoader.LoadState.PENDING;
    }
  }

  /** Reads and writes a playlist as JSON in the app's private files. */
  public static class PlaylistLoader {
    public enum LoadState { PENDING, LOADING, SAVING, DONE, ERROR, CANCELLED }

    /**
     * Public and volatile, so another thread can set CANCELLED, which load() polls between lines.
     */
    public volatile LoadState state = LoadState.PENDING;
    /**
     * The file's modification time in milliseconds, read before the contents; 0 until a load.
     */
    public long lastModified;
    private Playlist playlist;
    /**
     * Set only by a load() that parses; build() needs it, so build() must follow such a load.
     */
    private JSONObject json;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public void load(Context context, String fileName) throws IOException {
      File file = context.getFileStreamPath(fileName);
      // A missing file throws before the state changes.
      if (!file.exists()) {
        throw new FileNotFoundException(file.getPath());
      }
      state = LoadState.LOADING;
      lastModified = file.lastModified();
      StringBuilder text = new StringBuilder();
      BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
      try {
        String line;
        while ((line = reader.readLine()) != null && !isCancelled()) {
          // Lines are joined without separators; in JSON, line breaks are only whitespace between
          // tokens, so the parse is unaffected.
          text.append(line);
        }
      } finally {
        reader.close();
      }
      // A cancel returns quietly, with json unset and no exception.
      if (isCancelled()) {
        return;
      }
      try {
        json = new JSONObject(text.toString());
        state = LoadState.DONE;
      } catch (JSONException e) {
        state = LoadState.ERROR;
        throw new IOException(e);
      }
    }

    public Playlist build(Context context) {
      List<AudioItem> items = new ArrayList<AudioItem>();
      JSONArray tracks = json.optJSONArray("items");
      for (int i = 0; tracks != null && i < tracks.length(); i++) {
        JSONObject track = tracks.optJSONObject(i);
        // The opt accessors supply defaults instead of throwing: uri, title and description
        // default to empty strings, and album, artist and genre to null.
        AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"), track.optString("description"),
            AudioItem.Source.fromType(track.optString("source")));
        item.album = track.optString("album", null);
        item.artist = track.optString("artist", null);
        item.genre = track.optString("genre", null);
        items.add(item);
      }
      playlist = new Playlist(json.optString("id"), json.optString("name"), items);
      // valueOf throws IllegalArgumentException on an unknown name, so a saved mode must match a
      // constant.
      playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
      playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
      playlist.fileListPath = json.optString("fileListPath", null);
      playlist.titleListPath = json.optString("titleListPath", null);
      playlist.descriptionListPath = json.optString("descriptionListPath", null);
      playlist.typeListPath = json.optString("typeListPath", null);
      // An out-of-range saved index is ignored, which leaves the constructor's track 0 current.
      playlist.setCurrentIndex(json.optInt("currentIndex", 0));
      return playlist;
    }

    public void save(Context context, String fileName) throws IOException {
      // Needs playlist to be set, by the one-argument constructor or by an earlier build().
      state = LoadState.SAVING;
      try {
        JSONObject out = new JSONObject();
        // put with a null value drops the key, so a null id is absent from the file and reads back
        // through optString as an empty string, while null paths and track fields read back as
        // null.
        out.put("id", playlist.id);
        out.put("name", playlist.name);
        out.put("repeatMode", playlist.repeatMode.name());
        out.put("shuffleMode", playlist.shuffleMode.name());
        out.put("fileListPath", playlist.fileListPath);
        out.put("titleListPath", playlist.titleListPath);
        out.put("descriptionListPath", playlist.descriptionListPath);
        out.put("typeListPath", playlist.typeListPath);
        out.put("currentIndex", playlist.getCurrentIndex());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items) {
          tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
              .put("source", item.source.name()).put("album", item.album).put("artist", item.artist).put("genre", item.genre));
        }
        out.put("items", tracks);
        // MODE_PRIVATE replaces any earlier file of that name.
        OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
          stream.write(out.toString().getBytes("UTF-8"));
        } finally {
          stream.close();
        }
        state = LoadState.DONE;
      } catch (JSONException e) {
        state = LoadState.ERROR;
        throw new IOException(e);
      }
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    public boolean hasError() {
      return state == LoadState.ERROR;
    }

    public boolean isRunning() {
      return state == LoadState.LOADING || state == LoadState.SAVING;
    }

    public boolean isPending() {
      return state == LoadState.PENDING;
    }
  }
}
