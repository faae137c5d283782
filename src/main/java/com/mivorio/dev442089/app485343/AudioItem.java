/*
 * A Parcelable record of one track, with the rules for comparing tracks. TrackType decides where a
 * track's data comes from through isAsset, isRemote and isDownloadable. isSameAs and areSame match
 * tracks by kind, url and title only. The parcel code writes all fields in a fixed order and
 * rebuilds the item from them.
 */
package com.mivorio.dev442089.app485343;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's url is its file name relative to the playlist's folder; a
 * remote file's or a live stream's url is its http URL.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, one for each type word of the screens' track_types arrays. */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        /** The type for a word of a track_types array: asset, file, stream or playlist. */
        static TrackType fromWord(String word) {
            // Trims and upper-cases with Locale.US, so " Stream " gives STREAM on any device
            // locale. An unknown word makes valueOf throw IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(java.util.Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String url;
    public String title;
    /**
     * artist, album and year are not constructor arguments; they are set afterwards, as CREATOR
     * does.
     */
    public String artist;
    public String album;
    public String year;
    public String description;
    /** null only for the empty item. */
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is no track: it matches no real item. */
    public static AudioItem empty() {
        // Its null type differs from every real item's type. Two empty items still match each
        // other: null == null, "" equals "", "" equals "".
        return new AudioItem("", "", "", null);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file or a live stream, reached by its URL. */
    public boolean isRemote() {
        // ASSET and PLAYLIST are not remote.
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    /** A remote file, which can be saved; a live stream has no end, so it is not. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** The same track: same kind, url and title. */
    public boolean isSameAs(AudioItem other) {
        // Artist, album, year and description are ignored. Example: the same url and title with a
        // new description still count as the same track.
        return other != null && type == other.type && equal(url, other.url) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Both null gives true; exactly one null gives false, because isSameAs rejects a null
        // other.
        return a == b || a != null && a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        // Null-safe: two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in createFromParcel exactly.
        out.writeString(url);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // Written by constant name; a null type stays null.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String description = in.readString();
            String type = in.readString();
            // Turns the name back into the constant, and the empty item keeps its null type.
            AudioItem item = new AudioItem(url, title, description, type != null ? TrackType.valueOf(type) : null);
            // Set after construction because the constructor has no parameters for them.
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
