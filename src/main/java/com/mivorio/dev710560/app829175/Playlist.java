/*
 * Holds a playlist's metadata and its track arrays, with two helpers around it. PlaylistLoader
 * flattens a Playlist into Properties keys and writes them, or reads such a file back and rebuilds
 * a Playlist via createPlaylist. PlaylistExpander collects tracks over repeated expand calls and
 * produces a Playlist with build. Both keep a volatile state that another thread may set to
 * CANCELLED, and they check it both before and after their work.
 */
package com.mivorio.dev710560.app829175;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * A playlist: its metadata and its tracks as four parallel arrays (file, title, description and
 * track type of each track).
 */
public class Playlist {
    public String id;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String genre;
    /**
     * The four arrays are parallel: index i of each describes the same track, so they must keep
     * equal lengths. Empty arrays mean no tracks.
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    /**
     * Reads a playlist from, or writes one to, a file in the app's private files. The file is a
     * java.util.Properties text: the metadata, the time it was saved and one key per track field.
     */
    public static class PlaylistLoader {
        public enum StoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile and public so another thread can set CANCELLED. load and save then do nothing
         * if it is already set, and they don't overwrite it with FINISHED afterwards.
         */
        public volatile StoreState state = StoreState.PENDING;
        /** Epoch milliseconds written in the file when it was saved. */
        public long timestamp;
        /**
         * Null for a loader made with the no-argument constructor until a load succeeds;
         * createPlaylist needs it set.
         */
        private Properties properties;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            properties = new Properties();
            put("id", playlist.id);
            put("title", playlist.title);
            put("author", playlist.author);
            put("description", playlist.description);
            put("artwork", playlist.artwork);
            put("genre", playlist.genre);
            // count is written even for zero tracks, so every saved file holds it; load refuses a
            // file without it.
            properties.setProperty("count", String.valueOf(playlist.files.length));
            for (int i = 0; i < playlist.files.length; i++) {
                // Keys are numbered from 0, so a two-track playlist writes files.0 and files.1.
                // Null values are skipped, so they read back as null.
                put("files." + i, playlist.files[i]);
                put("titles." + i, playlist.titles[i]);
                put("descriptions." + i, playlist.descriptions[i]);
                put("trackTypes." + i, playlist.trackTypes[i]);
            }
        }

        private void put(String key, String value) {
            // Properties rejects null values, hence the skip.
            if (value != null) {
                properties.setProperty(key, value);
            }
        }

        /**
         * Reads the file; FileNotFoundException when it is missing, IOException when it can't be
         * read. A cancel while reading leaves the state CANCELLED and nothing loaded.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader that is already cancelled returns without reading, leaving its state
            // CANCELLED and its properties unchanged.
            if (state == StoreState.CANCELLED) {
                return;
            }
            state = StoreState.RUNNING;
            Properties read = new Properties();
            try (InputStream in = context.openFileInput(filename)) {
                read.load(in);
                // A missing timestamp or count makes the parse throw NumberFormatException, a
                // RuntimeException, which is reported below as an unreadable file.
                timestamp = Long.parseLong(read.getProperty("timestamp"));
                // Parsed only to check that it is a number; createPlaylist parses it again.
                Integer.parseInt(read.getProperty("count"));
            } catch (FileNotFoundException e) {
                state = StoreState.FAILED;
                throw e;
            } catch (IOException | RuntimeException e) {
                state = StoreState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // A cancel that arrived during the read discards what was read.
            if (state == StoreState.CANCELLED) {
                return;
            }
            properties = read;
            state = StoreState.FINISHED;
        }

        /** The playlist read by load. */
        public Playlist createPlaylist(Context context) {
            Playlist playlist = new Playlist();
            playlist.id = properties.getProperty("id");
            playlist.title = properties.getProperty("title");
            playlist.author = properties.getProperty("author");
            playlist.description = properties.getProperty("description");
            playlist.artwork = properties.getProperty("artwork");
            playlist.genre = properties.getProperty("genre");
            // count sets the array sizes, and a track key absent from the file leaves null at that
            // index. For example, count 3 with only files.0 and files.2 yields null at files[1].
            int count = Integer.parseInt(properties.getProperty("count"));
            playlist.files = new String[count];
            playlist.titles = new String[count];
            playlist.descriptions = new String[count];
            playlist.trackTypes = new String[count];
            for (int i = 0; i < count; i++) {
                playlist.files[i] = properties.getProperty("files." + i);
                playlist.titles[i] = properties.getProperty("titles." + i);
                playlist.descriptions[i] = properties.getProperty("descriptions." + i);
                playlist.trackTypes[i] = properties.getProperty("trackTypes." + i);
            }
            return playlist;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            if (state == StoreState.CANCELLED) {
                return;
            }
            state = StoreState.RUNNING;
            // The stamp is set on the shared Properties, so saving again replaces the earlier
            // timestamp.
            timestamp = System.currentTimeMillis();
            properties.setProperty("timestamp", String.valueOf(timestamp));
            // MODE_PRIVATE replaces any existing file of this name in the app's files directory.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            // A cancel during the write keeps CANCELLED, even though the file was written.
            if (state != StoreState.CANCELLED) {
                state = StoreState.FINISHED;
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }
    }

    /**
     * Builds a playlist with the given id and title: the tracks set first, then those appended by
     * expand.
     */
    public static class PlaylistExpander {
        public String author;
        public String description;
        public String artwork;
        public String genre;
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];
        private final String id;
        private final String title;
        /**
         * Shares the loader's state enum; only PENDING, RUNNING, FINISHED and CANCELLED are used
         * here.
         */
        private volatile PlaylistLoader.StoreState state = PlaylistLoader.StoreState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Appends the tracks of the four parallel arrays; does nothing once cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.StoreState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.StoreState.RUNNING;
            // Each concat makes a new array, so a Playlist already returned by build keeps its old
            // arrays. For example, 2 files followed by an expand with 3 gives 5, with the new ones
            // at indices 2 to 4.
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            // A cancel arriving between the two checks still leaves the tracks appended, but with
            // the state CANCELLED.
            if (state != PlaylistLoader.StoreState.CANCELLED) {
                state = PlaylistLoader.StoreState.FINISHED;
            }
            return this;
        }

        private static String[] concat(String[] first, String[] second) {
            // copyOf keeps first's elements and pads to the total length; arraycopy then fills the
            // tail from second.
            String[] result = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, result, first.length, second.length);
            return result;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.genre = genre;
            // The arrays are handed over, not copied. author and the other metadata are whatever
            // the caller set on the public fields.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.StoreState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.StoreState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.StoreState.RUNNING;
        }
    }
}
