/*
 * Holds a station playlist, a header of six strings and a list of tracks, and gives two ways to
 * fill one. PlaylistStore reads or writes it in a binary private file and tracks a load state; the
 * constructor taking a store then copies that result into a new playlist. PlaylistExpander builds
 * one from an id, a source, header fields and parallel track arrays. Both stop adding tracks once
 * their volatile state is CANCELLED.
 */
package com.mivorio.dev137436.app223576;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A station's playlist: its header and its tracks.
 */
public class Playlist {
    String id;
    String source;
    String title;
    String description;
    String subtitle;
    String trackType;
    final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /** Makes the playlist that a store has loaded. */
    Playlist(PlaylistStore store, Context context) {
        // The nested store's private playlist is reachable here. Its track list is copied into
        // this one's own list, but the Track objects themselves are shared, which their final
        // fields allow.
        Playlist loaded = store.playlist;
        id = loaded.id;
        source = loaded.source;
        title = loaded.title;
        description = loaded.description;
        subtitle = loaded.subtitle;
        trackType = loaded.trackType;
        tracks.addAll(loaded.tracks);
    }

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads a playlist from, or writes it to, the app's private file of a name, with the time it
     * was written.
     */
    static class PlaylistStore {
        enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        volatile LoadState state = LoadState.PENDING;
        long timestamp;
        private final Playlist playlist;

        PlaylistStore() {
            this(new Playlist());
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no file of that name. */
        void load(Context context, String filename) throws IOException {
            // Only a fresh store moves to RUNNING. One already CANCELLED still reads the header,
            // then reads no tracks and never reaches DONE.
            if (state == LoadState.PENDING)
                state = LoadState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                playlist.id = readString(in);
                playlist.source = readString(in);
                playlist.title = readString(in);
                playlist.description = readString(in);
                playlist.subtitle = readString(in);
                playlist.trackType = readString(in);
                // Tracks are appended to any already in the list, and a cancel between entries
                // keeps those read so far.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    // Java evaluates arguments left to right, so the four strings fill file,
                    // title, description and type in the order they were written.
                    playlist.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
            } catch (IOException ioe) {
                // A cancelled load keeps CANCELLED even when the stream fails, yet the exception
                // is still rethrown.
                if (!isCancelled())
                    state = LoadState.ERROR;
                throw ioe;
            }
            if (!isCancelled())
                state = LoadState.DONE;
        }

        void write(DataOutputStream out) throws IOException {
            // Refreshed on every write, so a later load reports when this write happened.
            timestamp = System.currentTimeMillis();
            // Layout that load reads back field by field: a long time, six nullable header
            // strings, an int count, then four nullable strings per track.
            out.writeLong(timestamp);
            writeString(out, playlist.id);
            writeString(out, playlist.source);
            writeString(out, playlist.title);
            writeString(out, playlist.description);
            writeString(out, playlist.subtitle);
            writeString(out, playlist.trackType);
            out.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.type);
            }
        }

        /**
         * A false flag stands for null, and no string follows it.
         */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        /**
         * writeUTF throws UTFDataFormatException for a string whose encoded form exceeds 65535
         * bytes, which ends the whole write.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null)
                out.writeUTF(value);
        }
    }

    /**
     * Builds a playlist with an existing one's id, source and header and the tracks given.
     */
    static class PlaylistExpander {
        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;
        String title;
        String description;
        String subtitle;
        String trackType;
        private final Playlist playlist = new Playlist();

        PlaylistExpander(String id, String source) {
            playlist.id = id;
            playlist.source = source;
        }

        /** Adds one track for each file, with the title, description and type at the same index. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Further calls append more tracks, and only the first moves state from PENDING.
            if (state == ExpandState.PENDING)
                state = ExpandState.RUNNING;
            // Index i is used on all four arrays, so the other three must be at least as long as
            // files. Example: three files and two titles add two tracks, then throw
            // ArrayIndexOutOfBoundsException at i = 2.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        Playlist build() {
            // Header values are read at build time, so fields set after addTracks still count.
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.trackType = trackType;
            // A cancelled expander still returns its partial playlist, and its state stays
            // CANCELLED so callers can tell.
            if (!isCancelled())
                state = ExpandState.DONE;
            return playlist;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
