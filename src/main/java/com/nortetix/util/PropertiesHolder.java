/*
 * Holds key–value settings backed either by a Preferences node or by a UTF-8 properties file;
 * exactly one of the two is set, and that choice decides how save writes data back. The
 * Preferences constructor copies every key from the node, and the file constructor loads the file
 * or creates an empty one. Keys passed to remove are recorded so that a save to Preferences can
 * delete them there too. Listeners are notified after each save that does not fail.
 */
package com.nortetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nullable;

public class PropertiesHolder extends Properties {


    private final File file;

    /**
     * Keys removed since the last save to Preferences; only that branch of save reads and clears
     * this set.
     */
    private final Collection<String> removedKeys = new HashSet<>();

    private final Preferences prefs;


    /**
     * Created on the first addChangeListener call; while it is null, fireChange does nothing.
     */
    private transient Collection<ChangeListener> changeListeners;

    public PropertiesHolder(Preferences prefs) throws BackingStoreException {
        this.file = null;
        this.prefs = prefs;
        // Syncing first makes the key list reflect the node's persistent state before it is
        // copied.
        prefs.sync();

        //noinspection ForLoopReplaceableByForEach
        String[] keys = prefs.keys();
        for (int i = 0, keysLength = keys.length; i < keysLength; i++) {
            String key = keys[i];
            put(key, prefs.get(key, null));
        }
    }

    /**
     * readOnly only changes the checks made here; it is not stored, so save behaves the same
     * either way.
     */
    public PropertiesHolder(File file, boolean readOnly) throws IOException {
        this.file = file;
        this.prefs = null;
        if (file.exists()) {
            if (!file.canRead()) {
                throw new IOException("File exists at " + file + ", but it is not readable.");
            } else if (!file.canWrite() && !readOnly) {
                throw new IOException("File exists at " + file + ", but it is not writeable.");
            }
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                this.load(reader);
            }
        } else {
            if (readOnly) {
                throw new FileNotFoundException("No properties file exists at " + file);
            } else {
                // A missing file is created empty so that a later save has a file to write.
                if (!file.createNewFile()) {
                    throw new IOException("New properties file could not be created at " + file);
                }
            }
        }
    }

    private void fireChange() {
        if (changeListeners == null) return;
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : changeListeners) {
            listener.stateChanged(event);
        }
    }

    public void addChangeListener(ChangeListener listener) {
        if (changeListeners == null) changeListeners = new ArrayList<>(1);
        changeListeners.add(listener);
    }

    @Override
    public synchronized Object remove(Object key) {
        // The key is recorded as text because the Preferences API removes entries by string key.
        removedKeys.add(String.valueOf(key));
        return super.remove(key);
    }

    public synchronized void save(@Nullable String comments) {
        try {
            if (file != null) {
                // The whole file is rewritten from the current entries, so removed keys simply
                // disappear.
                try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                    this.store(writer, comments);
                }
            } else {
                // Each entry is written as text via String.valueOf, overwriting any existing value
                // for that key.
                this.forEach((k, v) -> prefs.put(String.valueOf(k), String.valueOf(v)));
                removedKeys.forEach(prefs::remove);
                removedKeys.clear();
                // Flushing forces the changes to the backing store before listeners hear of the
                // save.
                prefs.flush();
            }
            fireChange();
        } catch (IOException e) {
            // Storage failures are wrapped in a RuntimeException, and listeners are not notified.
            throw new RuntimeException(e.getMessage(), e);
        } catch (BackingStoreException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
