/*
 * Tracks are compared by areSame on URI, title and source only, and they travel between components
 * as parcels whose field order is fixed by writeToParcel and CREATOR. Whether a track is remote
 * comes from its URI, not its Source, and isCacheable checks both.
 */
package com.ixlerel.dev7295.app665274;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the playlist's folder, a remote file, a live stream or an
 * expandable list, as the track types array names it.
 */
public class AudioItem implements Parcelable {

  public enum Source {
    ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }

    public boolean isExpandable() {
      return this == PLAYLIST;
    }

    /**
     * The types array holds "asset", "remote", "live_stream" or "playlist"; anything else is an
     * asset.
     */
    public static Source fromType(String type) {
      for (Source source : values()) {
        // Case is ignored, so "Live_Stream" gives LIVE_STREAM; a null or unknown type matches
        // nothing and gives ASSET.
        if (source.name().equalsIgnoreCase(type)) {
          return source;
        }
      }
      return ASSET;
    }
  }

  /**
   * A single shared empty track, returned by every call to none().
   */
  private static final AudioItem NONE = new AudioItem("", "", "", Source.ASSET);

  public String title;
  public String album;
  public String artist;
  public String genre;
  public String uri;
  public String description;
  public Source source;

  public AudioItem(String uri, String title, String description, Source source) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.source = source;
  }

  public static AudioItem none() {
    return NONE;
  }

  public boolean isRemote() {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  public boolean isAsset() {
    return !isRemote();
  }

  public boolean isCacheable() {
    // Example: a remote LIVE_STREAM is not cacheable, a remote REMOTE track is, and an asset never
    // is.
    return isRemote() && !source.isLiveStream();
  }

  public boolean isSameAs(AudioItem other) {
    return areSame(this, other);
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    if (a == null || b == null) {
      // Two nulls are the same; a null and a track are not.
      return a == b;
    }
    return equal(a.uri, b.uri) && equal(a.title, b.title) && a.source == b.source;
  }

  private static boolean equal(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    // The source must not be null, since its name is written here and read back with valueOf; the
    // seven strings must stay in the same order as in createFromParcel.
    out.writeString(source.name());
    out.writeString(album);
    out.writeString(artist);
    out.writeString(genre);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
      item.album = in.readString();
      item.artist = in.readString();
      item.genre = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
