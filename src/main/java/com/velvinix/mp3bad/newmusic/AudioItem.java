/*
 * Carries a track's url, text fields and Type between screens and the service. The Parcel form
 * writes six strings and then the type name, and must read them back in that order. Two items are
 * the same track by url, type and title alone, so items that differ only in description, artist,
 * album or year still match.
 */
package com.velvinix.mp3bad.newmusic;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.Locale;

/** One track of a playlist. Screens keep it in their saved state and send it in intents. */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the resource arrays name it in lower case ("asset", "remote", "stream", "podcast"). */
    public enum Type {
        /** A file bundled in the app's assets, under the playlist's asset folder. */
        ASSET,
        /** A remote audio file: it can be cached. */
        REMOTE,
        /** A live stream: it has no end and is not cached. */
        STREAM,
        /** A podcast feed: the playlist manager expands it into the feed's tracks. */
        PODCAST;

        public boolean isLive() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        public static Type parse(String name) {
            // Ignores surrounding spaces and case, so " Remote" gives REMOTE; an unknown name
            // throws IllegalArgumentException from valueOf.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Its url is null, so sameTrack is false between it and any item, itself included.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, Type.REMOTE);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    /**
     * artist, album and year start null and are set separately.
     */
    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track: it is the same track as no other. */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file or stream, which the cache can hold a copy of. */
    public boolean isCacheable() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /** Whether the url is a web address worth adding to a share text. */
    public boolean hasShareableUrl() {
        return !isAsset() && URLUtil.isNetworkUrl(url);
    }

    public boolean sameTrack(AudioItem other) {
        // Example: two REMOTE items with the same url and both titles null match, because
        // TextUtils.equals treats two nulls as equal. A null url on this side never matches.
        return other != null && url != null && url.equals(other.url) && type == other.type
                && TextUtils.equals(title, other.title);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Null-safe on the first argument; a null second argument gives false.
        return a != null && a.sameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be set before parceling; a null type throws here.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in writeToParcel's order. type is passed as null and set last, because its
            // name comes last in the parcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
