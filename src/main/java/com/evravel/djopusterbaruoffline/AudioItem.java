/*
 * Describes one playable track and travels between components as a Parcelable. writeToParcel and
 * CREATOR must keep the same field order, with source written by name and read back with valueOf.
 * matches and isSameItem decide identity by url, source and title, ignoring the descriptive tags.
 */
package com.evravel.djopusterbaruoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it plays from (url and source) and the text shown for it. The
 * source comes from the track type in the resource arrays, written as a Source name.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track plays from. A PODCAST entry is a feed that PlaylistExpander turns into tracks.
     */
    public enum Source {
        ASSET, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * An item that matches no track of a playlist.
     */
    public static AudioItem empty() {
        // Uses empty strings and ASSET rather than nulls, so callers can read its fields without
        // null checks.
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * True for a track that plays over the network, a file or a live stream.
     */
    public boolean isDownloadable() {
        // ASSET and PODCAST entries are excluded.
        return (source == Source.REMOTE) || (source == Source.LIVE_STREAM);
    }

    /**
     * True when the url is a web address that a listener can open, so it is shared with the title.
     */
    public boolean isWebLink() {
        // A null url is never a link.
        return (url != null) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * True when the other item is the same track: same url, source and title.
     */
    public boolean matches(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items with null urls and titles can
        // match.
        return (other != null) && TextUtils.equals(url, other.url) && (source == other.source)
                && TextUtils.equals(title, other.title);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; a null and a non-null never do.
        return (a == b) || ((a != null) && a.matches(b));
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
        // source must be non-null here, because name() is called on it.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // source is null only until it is read below; the read order mirrors writeToParcel
            // exactly.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws if the parcel holds a name the enum lacks.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
