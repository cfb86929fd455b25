/*
 * Holds one playlist track and moves it between components as a Parcel. writeToParcel writes the
 * seven fields as strings, with type written by its name, and the Parcel constructor reads them
 * back in the same order, so the two must change together. empty() hands out one shared instance.
 */
package com.evretec.splashing.sounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An ASSET item's uri is a path inside the app's assets (under the
 * playlist's folder), a FILE item's uri is an absolute path, URL and LIVE_STREAM items are http(s)
 * addresses.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * type comes back through valueOf, so a name that is not in Type throws
     * IllegalArgumentException.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean same(AudioItem a, AudioItem b) {
        return EqualityHelper.equal(a, b);
    }

    /** Trimmed, without a trailing '/'. */
    public static String normalize(String uri) {
        // Strips every trailing slash: " a/b// " becomes "a/b", and "/" becomes an empty string.
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public boolean isUrl() {
        String lower = uri != null ? uri.toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Decided by the uri's scheme, not by type, so a LIVE_STREAM item with an http address also
     * counts.
     */
    public boolean isDownloadable() {
        return isUrl();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityHelper.equal(title, other.title) && EqualityHelper.equal(album, other.album)
                && EqualityHelper.equal(artist, other.artist) && EqualityHelper.equal(year, other.year)
                && EqualityHelper.equal(uri, other.uri) && EqualityHelper.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only uri is hashed. Items that are equal share their uri, so they also share the hash.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }
}
