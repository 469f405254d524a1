/*
 * Describes one playable track: its source (type and uri) and the text shown for it. Identity is
 * type plus uri, through matches and isSameItem. hasSameContent also compares title and
 * description, but artist, album and year never take part. Parceling writes and reads seven
 * strings in one fixed order, so a new field must be added at the same position in both
 * writeToParcel and createFromParcel.
 */
package com.zennerel.oreoandroid8.sounds;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * One track of a playlist. It travels in Bundles and Intents as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the screens' _track_types arrays.
     */
    public enum Type {
        /** A sound in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device, by path. */
        FILE,
        /** A file at a URL, which may be downloaded. */
        REMOTE,
        /** A live stream at a URL. */
        STREAM,
        /** An .m3u playlist file whose entries take its place when the list is expanded. */
        PLAYLIST;

        /**
         * Only STREAM counts as live; PLAYLIST and REMOTE do not.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Its null uri makes matches false whichever side it is on, so the sentinel never equals a
     * real item or itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String uri;
    public Type type;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The sentinel for "no item": it matches no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * True only for http and https URLs, so asset names and file paths give false.
     */
    public boolean hasShareableUrl() {
        return URLUtil.isNetworkUrl(uri);
    }

    /**
     * Same track: same type and uri. The empty item matches nothing.
     */
    public boolean matches(AudioItem other) {
        // Example: two ASSET items with uri "a/b.mp3" match, but a FILE item and an ASSET item
        // with the same uri do not. A null uri on this side gives false even against another
        // null-uri item.
        return other != null && uri != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same, but a null and any item do not. A non-null a defers to
        // matches, so isSameItem(empty(), empty()) is false.
        return a == null ? b == null : a.matches(b);
    }

    boolean hasSameContent(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items with no title or description can
        // still count as having the same content.
        return matches(other) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        // type must be non-null when parceling, since name() is called on it, and createFromParcel
        // reads it back with valueOf.
        dest.writeString(type.name());
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the uri is read before the type, matching
            // the write order. The constructor's null title and description are overwritten right
            // away by the five text fields that follow.
            AudioItem item = new AudioItem(in.readString(), null, null, Type.valueOf(in.readString()));
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
