package com.fenvenix.lbrfcse.app035;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (an asset path relative to the playlist folder, or an
 * http(s) URL), its texts and its type. Parcelable, because it travels in saved instance state
 * and in SetRingtoneService's intent. The strings are never null ("" when unknown).
 */
public class AudioItem implements Parcelable {

    /**
     * What kind of track an entry is. The resource arrays and the playlist file name the type by
     * its constant, in any case ("asset", "remote", "stream", "playlist").
     */
    public enum TrackType {
        /** A file in the app's assets, at folder + "/" + uri. */
        ASSET,
        /** An audio file at an http(s) URL; it can be downloaded into the audio cache. */
        REMOTE,
        /** A live (SHOUTcast-style) stream at an http(s) URL. */
        STREAM,
        /** An .m3u list (an asset or an http(s) URL) that the expander turns into its entries. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type named by type (any case); for an empty or unknown name, fallback when it is
         * not null, else the type the file implies: an .m3u list, an http(s) URL (a remote
         * file) or an asset.
         */
        static TrackType of(String type, String file, TrackType fallback) {
            if (type != null) {
                try {
                    return valueOf(type.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // not a type name: falls through to the fallback
                }
            }
            if (fallback != null) {
                return fallback;
            }
            if (file != null && file.trim().toLowerCase(Locale.US).endsWith(".m3u")) {
                return PLAYLIST;
            }
            return isHttp(file) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, String artist, String album,
            String year, TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.type = type != null ? type : TrackType.of(null, this.uri, null);
    }

    /** The shared "no item" value; it is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isHttp(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** An asset track's path in the assets: relative to the playlist folder when there is one. */
    String getAssetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file the audio cache can download. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** True when the uri is an http(s) URL worth adding to a shared text. */
    public boolean hasShareableUri() {
        return isHttp(uri);
    }

    /** The same track: the same uri, whatever the texts. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return uri.equals(other.uri) && title.equals(other.title)
                && description.equals(other.description) && artist.equals(other.artist)
                && album.equals(other.album) && year.equals(other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri.hashCode() * 31 + title.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return new AudioItem(source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(),
                    TrackType.valueOf(source.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
