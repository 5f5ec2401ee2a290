package com.fenvenix.lbrfcse.app035;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import com.fenvenix.lbrfcse.app035.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Least-recently-used map from track URI to CacheItem, holding at most maxEntries entries. An
 * evicted entry's file is deleted in the background and evictionListener is told on the main
 * thread. Every method is synchronized, since screens' sync tasks and the helper services use a
 * map off the main thread; listeners are called outside the lock. The audio files live in one
 * directory for all maps, so an entry stores the file name only.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(String key, String path, boolean success);
    }

    /** Sentinel compared by identity; never registered or filled. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_MAGIC = 0x41434d31; // "ACM1"
    /** Serialises reads and writes of the cache files by Saver, Loader and Updater. */
    private static final Object FILE_LOCK = new Object();

    volatile AudioCache.StatusListener statusListener;
    volatile EvictionListener evictionListener;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxEntries, EvictionListener listener) {
        this.maxEntries = maxEntries;
        this.evictionListener = listener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxEntries) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        if (item.filename.length() <= 0) {
            return;
        }
        final String path = getPath(item);
        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                EvictionListener listener = evictionListener;
                if (listener != null) {
                    listener.onEvicted(key, path, success);
                }
            }
        }).execute(path);
    }

    private void notifyStatus(String key, CacheState state) {
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** A copy of the entry, or a fresh empty one. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    /** The absolute path of the entry's file, or "" if it has none. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? getPath(item) : "";
    }

    private String getPath(CacheItem item) {
        return item.filename.length() > 0 ? new File(getDirectory(), item.filename).getPath() : "";
    }

    /** path lies in getDirectory(); only its file name is kept. */
    public synchronized void setPath(String key, String path) {
        getOrCreate(key).filename = new File(path).getName();
    }

    /** The same file in the cache directory for a URI every time, named by a hash of it. */
    public String getTempPath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String hash = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
        return new File(getDirectory(), dot >= 0 ? hash + name.substring(dot) : hash).getPath();
    }

    /** The audio directory, the same for every map; needs NetworkState.init. */
    public String getDirectory() {
        return new File(NetworkState.appContext.getFilesDir(), "audio").getPath();
    }

    /** Every entry's file lies in getDirectory(). */
    public String getItemDirectory(String key) {
        return getDirectory();
    }

    public void setStatus(String key, CacheState state) {
        synchronized (this) {
            getOrCreate(key).state = state;
        }
        notifyStatus(key, state);
    }

    /** A changed flag is reported with the entry's current state, so the change gets saved. */
    public void setCached(String key, boolean cached) {
        CacheState state;
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            changed = item.cached != cached;
            item.cached = cached;
            state = item.state;
        }
        if (changed) {
            notifyStatus(key, state);
        }
    }

    public void setSize(String key, int size) {
        CacheState state;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            item.size = size;
            state = item.state;
        }
        notifyStatus(key, state);
    }

    public void setSizeAndStatus(String key, int size, CacheState state) {
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            item.size = size;
            item.state = state;
        }
        notifyStatus(key, state);
    }

    /** Puts an entry without telling the status listener. */
    synchronized void putItem(String key, CacheItem item) {
        items.put(key, item);
    }

    /** Copies of all entries, least recently used first. */
    synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Takes in other's entries in its order, least recently used first; other's entry wins a key
     * both hold. No listener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes all entries, least recently used first, to the app-private file fileName
     * (Context.getFileStreamPath) in one atomic step.
     */
    void save(Context context, String fileName) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        synchronized (FILE_LOCK) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
            FileOutputStream stream = file.startWrite();
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
                out.writeInt(FILE_MAGIC);
                out.writeInt(entries.size());
                for (Map.Entry<String, CacheItem> entry : entries) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.filename);
                    out.writeBoolean(item.cached);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.size);
                }
                out.flush();
                file.finishWrite(stream);
            } catch (IOException e) {
                file.failWrite(stream);
                throw e;
            }
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException; an unknown state
     * name reads as NONE.
     */
    static AudioCacheMap load(Context context, String fileName, int maxEntries) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(maxEntries, null);
        synchronized (FILE_LOCK) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()))) {
                if (in.readInt() != FILE_MAGIC) {
                    throw new IOException("Not an audio cache file: " + fileName);
                }
                for (int count = in.readInt(); count > 0; count--) {
                    String key = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.filename = in.readUTF();
                    item.cached = in.readBoolean();
                    String state = in.readUTF();
                    for (CacheState value : CacheState.values()) {
                        if (value.name().equals(state)) {
                            item.state = value;
                        }
                    }
                    item.size = in.readInt();
                    cache.putItem(key, item);
                }
            }
        }
        return cache;
    }
}
