package com.fenvenix.lbrfcse.app035;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen's list of tracks with a cursor (the current index), the playback modes and the
 * identity the screen, its playlist manager and the audio service match it by. Playlists are
 * made by a Builder and kept in the app's private files by a PlaylistFile.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the playlist came to be: MANUAL is built by its screen. */
    public enum LoadMode { MANUAL }

    /** What moves the cursor: MANUAL is the user's Prev or Next. */
    public enum TriggerType { MANUAL }

    private static final String TAG = "Playlist";

    /** The class name of the screen the playlist belongs to. */
    public final String id;
    /** The "AudioNNNNN/playlist_N" key. */
    public final String name;
    /** The folder in the assets that asset track paths are relative to: the name. */
    public final String folder;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public LoadMode loadMode;
    /** Where playback of the current track resumes, in ms. */
    public int playbackPosition;

    final List<AudioItem> trackTable = new ArrayList<>();
    /** The current index; -1 for none. */
    int currentTrack = -1;

    /** Texts a playlist manager carries over an expansion; the playlist file keeps them. */
    String author;
    String version;
    String description;
    String language;
    String title;
    String artist;
    String album;
    /** The type of an entry whose type string is empty or unknown; null infers it from the file. */
    AudioItem.TrackType defaultTrackType;

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        this.folder = name;
    }

    /**
     * True when any entry of the resource arrays is an expandable list, so the playlist has to
     * go through the playlist manager. Reads the arrays only (no file or network access).
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesResId);
        final String[] files = resources.getStringArray(trackFilesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.of(i < types.length ? types[i] : null, files[i], null)
                    == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a service's playlist is compared with a reloaded one; nothing to check. */
    public static void debug() {
    }

    public int size() {
        return trackTable.size();
    }

    /** The item at i, or null when i is out of range. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? trackTable.get(i) : null;
    }

    public String getUri(int i) {
        final AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < trackTable.size();
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    /** An index out of range leaves the cursor where it is. */
    public void setCurrentIndex(int i) {
        if (isValidIndex(i)) {
            currentTrack = i;
        }
    }

    public boolean isCurrentIndex(int i) {
        return i == currentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    /** The first index whose item equals item in every field, else -1. */
    public int indexOf(AudioItem item) {
        return trackTable.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < trackTable.size(); i++) {
            if (trackTable.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public void moveToPrevious() {
        move(-1);
    }

    /** A manual move goes to the next track even under ONE_TRACK. */
    public void moveToNext(TriggerType trigger) {
        move(1);
    }

    /**
     * From no current track the cursor goes to the first one. Past either end it wraps round
     * under ALL_TRACKS and otherwise stays.
     */
    private void move(int step) {
        if (trackTable.isEmpty()) {
            return;
        }
        int index = currentTrack < 0 ? 0 : currentTrack + step;
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            index = (index + trackTable.size()) % trackTable.size();
        }
        setCurrentIndex(index);
    }

    /** The same logical playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same playlist with the same items in the same order. */
    public boolean isEqualTo(Object o) {
        return (o instanceof Playlist) && isSamePlaylist((Playlist) o)
                && trackTable.equals(((Playlist) o).trackTable);
    }

    /**
     * Makes a Playlist: on the main thread from a screen's resource arrays (which then hold no
     * expandable entry), or in a playlist manager, where each expandable entry (an .m3u list in
     * the assets or at an http(s) URL) is read and becomes one item per list entry.
     */
    public static class Builder {

        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        int currentTrack = -1;
        int playbackPosition;
        /** Tracks the playlist starts with, before those the addTracks calls add. */
        List<AudioItem> trackTable;
        String author;
        String version;
        String description;
        String language;
        String title;
        String artist;
        String album;
        AudioItem.TrackType defaultTrackType;

        /** For the assets that asset lists are read from. */
        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, String id, String name) {
            this(context);
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of four parallel resource arrays. */
        public Builder addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        /**
         * Adds one item per file, or the entries of a file that is an expandable list. A list
         * that cannot be read is left out and the other entries stay.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            running = true;
            for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                final String title = entry(titles, i);
                final String description = entry(descriptions, i);
                final AudioItem.TrackType type =
                        AudioItem.TrackType.of(entry(types, i), files[i], defaultTrackType);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        addList(files[i], title, description);
                    } catch (IOException e) {
                        Log.w(TAG, "Unable to read the list " + files[i], e);
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, null, null, null, type));
                }
            }
            return this;
        }

        private static String entry(String[] array, int i) {
            return (array != null && i < array.length) ? array[i] : null;
        }

        /**
         * Reads an .m3u list: every line not starting with '#' is an entry, relative to the
         * list's location; an "#EXTINF:length,Title" line before it gives its title (else the
         * list's title) and, with a negative length, makes an http(s) entry a live stream.
         */
        private void addList(String file, String listTitle, String listDescription)
                throws IOException {
            final boolean remote = AudioItem.isHttp(file);
            final URL listUrl = remote ? new URL(file) : null;
            // An asset list's entries are relative to its own folder in the playlist folder.
            final String base = file.substring(0, file.lastIndexOf('/') + 1);
            HttpURLConnection connection = null;
            final InputStream in;
            if (remote) {
                connection = (HttpURLConnection) listUrl.openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                in = connection.getInputStream();
            } else {
                in = context.getAssets().open(
                        (name != null && name.length() > 0) ? name + "/" + file : file);
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String entryTitle = null;
                boolean stream = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        stream = line.startsWith("#EXTINF:-");
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        final String uri;
                        final AudioItem.TrackType type;
                        if (remote || AudioItem.isHttp(line)) {
                            uri = remote ? new URL(listUrl, line).toString() : line;
                            type = stream ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
                        } else {
                            uri = base + line;
                            type = AudioItem.TrackType.ASSET;
                        }
                        items.add(new AudioItem(uri,
                                (entryTitle != null && entryTitle.length() > 0) ? entryTitle : listTitle,
                                listDescription, null, null, null, type));
                        entryTitle = null;
                        stream = false;
                    }
                }
            } finally {
                reader.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** The playlist, or null when the builder was cancelled. */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            final Playlist playlist = new Playlist(id, name);
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (trackTable != null) {
                playlist.trackTable.addAll(trackTable);
            }
            playlist.trackTable.addAll(items);
            playlist.setCurrentIndex(currentTrack);
            playlist.playbackPosition = playbackPosition;
            playlist.author = author;
            playlist.version = version;
            playlist.description = description;
            playlist.language = language;
            playlist.title = title;
            playlist.artist = artist;
            playlist.album = album;
            playlist.defaultTrackType = defaultTrackType;
            running = false;
            done = true;
            return playlist;
        }

        /** May be called from another thread; the current list read stops at its next line. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made, and neither adding nor built yet. */
        public boolean isStarted() {
            return !running && !done && !cancelled;
        }

        /** Adding tracks, not yet built. */
        public boolean isRunning() {
            return running && !cancelled;
        }
    }

    /**
     * One playlist file in the app's private files, as JSON. Its timestamp is the file's last
     * modification time. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistFile {

        public enum FileState { STARTED, RUNNING, DONE, CANCELLED, FAILED }

        public volatile FileState state = FileState.STARTED;
        /** When the file read was last written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        /** For reading a file. */
        public PlaylistFile() {
        }

        /** For writing playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(FileState newState) {
            if (state != FileState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** The file was read but is no playlist. */
        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isStarted() {
            return state == FileState.STARTED;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        /**
         * Reads and parses the file. Throws FileNotFoundException when it does not exist; a
         * cancel or a file that is no playlist ends with the state CANCELLED or FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            setState(FileState.RUNNING);
            final StringBuilder text = new StringBuilder();
            final Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
            try {
                final char[] buffer = new char[4096];
                int count;
                while (!isCancelled() && (count = reader.read(buffer)) >= 0) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            timestamp = context.getFileStreamPath(filename).lastModified();
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(text.toString()));
                setState(FileState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Not a playlist: " + filename, e);
                setState(FileState.FAILED);
            }
        }

        /** The playlist read by read. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist to a temporary file and renames it, so an interrupted save never
         * leaves half a playlist behind.
         */
        public void write(Context context, String filename) throws IOException {
            setState(FileState.RUNNING);
            final String text;
            try {
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            final String temporary = filename + ".tmp";
            final Writer writer = new OutputStreamWriter(
                    context.openFileOutput(temporary, Context.MODE_PRIVATE), "UTF-8");
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
            if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to rename " + temporary + " to " + filename);
            }
            setState(FileState.DONE);
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : p.trackTable) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("type", item.type.name()));
            }
            return new JSONObject().put("id", p.id).put("name", p.name)
                    .put("loadMode", nameOf(p.loadMode)).put("shuffleMode", nameOf(p.shuffleMode))
                    .put("repeatMode", nameOf(p.repeatMode)).put("currentTrack", p.currentTrack)
                    .put("playbackPosition", p.playbackPosition).put("author", p.author)
                    .put("version", p.version).put("description", p.description)
                    .put("language", p.language).put("title", p.title).put("artist", p.artist)
                    .put("album", p.album).put("defaultTrackType", nameOf(p.defaultTrackType))
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist p = new Playlist(string(json, "id"), string(json, "name"));
            p.loadMode = enumOf(LoadMode.class, json, "loadMode");
            p.shuffleMode = enumOf(ShuffleMode.class, json, "shuffleMode");
            p.repeatMode = enumOf(RepeatMode.class, json, "repeatMode");
            p.playbackPosition = json.optInt("playbackPosition");
            p.author = string(json, "author");
            p.version = string(json, "version");
            p.description = string(json, "description");
            p.language = string(json, "language");
            p.title = string(json, "title");
            p.artist = string(json, "artist");
            p.album = string(json, "album");
            p.defaultTrackType = enumOf(AudioItem.TrackType.class, json, "defaultTrackType");
            final JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final String uri = track.getString("uri");
                p.trackTable.add(new AudioItem(uri, string(track, "title"),
                        string(track, "description"), string(track, "artist"),
                        string(track, "album"), string(track, "year"),
                        AudioItem.TrackType.of(string(track, "type"), uri, null)));
            }
            p.setCurrentIndex(json.optInt("currentTrack", -1));
            return p;
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }

        private static <E extends Enum<E>> E enumOf(Class<E> type, JSONObject json, String key) {
            return json.isNull(key) ? null : Enum.valueOf(type, json.optString(key));
        }
    }
}
