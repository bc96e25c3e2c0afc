/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, choosing the
 * step by the intent action and reporting each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers
 * readStatus, isLoading, isBusy and isExpanding can query progress from any component without a
 * service instance. The loaded or expanded playlist is kept in the static currentPlaylist, which a
 * later EXPAND or SAVE intent works on, so a LOAD or a setCurrentPlaylist call must come first.
 * CANCEL is handled in onStartCommand on the main thread, where it flags the running load or
 * expand task and stops the service.
 */
package com.mivorio.dev137436.app223576;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio72380_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist; EXPAND reads it as input and SAVE writes it to disk.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the PlaylistStore of the current load, or of the current save, since savePlaylist
     * reuses this field; onStartCommand and onDestroy mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistStore loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set by a CANCEL intent and checked between the steps of LOAD and EXPAND; it stays set for
     * the life of this service instance.
     */
    private volatile boolean cancelled;

    public Radio72380_PlaylistManager() {
        super("Radio72380_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for the given station file name with a max age of 0, which makes
     * loadPlaylist skip the age test and accept a stored playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String stationRid) {
        Intent intent = new Intent("com.mivorio.dev137436.app223576.Radio72380.PlaylistManager.action.LOAD", null, context, Radio72380_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.FILENAME", stationRid);
        intent.putExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the named file through a fresh PlaylistStore and returns a Playlist only when the read
     * succeeded, was not cancelled and passed the age test; every other path returns null, with
     * the reason left in status. On success AudioService is told before the caller checks for
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistStore();
        try {
            // Taken before the read, so the time spent loading does not count toward the age.
            long now = System.currentTimeMillis();
            loadTask.load(this, filename);
            if(!loadTask.isCancelled() && loadTask.state != Playlist.PlaylistStore.LoadState.ERROR) {
                // Example: maxAgeInMillis 86400000 and a timestamp 90000000 ms old give age
                // 90000000, over the limit, so STALE; a timestamp in the future gives a negative
                // age and is also STALE.
                long age = now - loadTask.timestamp;
                // should we check the playlist age
                if(maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(loadTask, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so the
            // PLAYLIST_NOT_LOADED broadcast lets receivers tell the two apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus in any instance; UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app223576.Radio72380.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of this service's action and broadcast strings, letting receivers build or
     * match them.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app223576.Radio72380.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio72380_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to a private app file through a PlaylistStore and broadcasts
     * PLAYLIST_SAVED with the file name; a null playlist, a null or empty name, or any IOException
     * ends in ERROR_SAVING and an ERROR broadcast instead.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loadTask = new Playlist.PlaylistStore(playlist);
        try {
            loadTask.state = Playlist.PlaylistStore.LoadState.RUNNING;
            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                loadTask.write(dos);
                loadTask.state = Playlist.PlaylistStore.LoadState.DONE;
            } catch (IOException ioe) {
                // Marks the store failed and rethrows, so the outer catch sets the status and
                // sends the error broadcast.
                loadTask.state = Playlist.PlaylistStore.LoadState.ERROR;
                throw ioe;
            } finally {
                // Flush runs before close, and the inner finally still closes the stream when
                // flush throws; an exception from either one reaches the outer catch.
                if(dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }
            // Reached only when write, flush and close all succeeded.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev137436.app223576.Radio72380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call right after sees the new value; the
     * field copy serves this instance's own broadcasts and onDestroy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app223576.Radio72380.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name travels with every error so receivers can tell which step failed;
     * the file name and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app223576.Radio72380.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            broadcast.putExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            broadcast.putExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as busy, so a caller polling isLoading also waits out an
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * A LOAD in progress does not count as busy; only SAVING and EXPANDING do.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save this is skipped, because loadTask then holds the save's store rather than
        // a load.
        if(status != PlaylistStatus.SAVING && loadTask != null
                && (loadTask.state == Playlist.PlaylistStore.LoadState.PENDING
                || loadTask.state == Playlist.PlaylistStore.LoadState.RUNNING)) {
            loadTask.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if(expandTask != null && (expandTask.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || expandTask.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent, and such an intent is ignored.
        if(intent == null) {
            return;
        }
        final String action = intent.getAction();
        if("com.mivorio.dev137436.app223576.Radio72380.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded before validation, so isLoading reports true while the read
            // runs.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.FILENAME");
            // With no extra the limit is 86400000 ms, which is 24 hours; createLoadIntent passes 0
            // to turn the check off.
            long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
            // A cancel that arrived during the read wins over its result, even when a playlist was
            // loaded and AudioService has already received it.
            if(cancelled || (loadTask != null && loadTask.isCancelled())
            || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Covers stale, missing and failed reads; status names which one.
            if(playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev137436.app223576.Radio72380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev137436.app223576.Radio72380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            broadcast.putExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        } else if("com.mivorio.dev137436.app223576.Radio72380.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND builds a new playlist from the current one plus track data held in four
            // string-array resources, whose ids arrive as extras.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist originalPlaylist = currentPlaylist;
            Playlist playlist = null;
            String expandListId = null;
            if(originalPlaylist != null) {
                expandListId = originalPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Missing resource-id extras default to 0 and are passed to getStringArray as they
            // are.
            int filesResId = intent.getIntExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a file name other than the empty string; a missing name is
            // not caught here, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            } else if(originalPlaylist != null) {
                Resources resources = getResources();
                if(resources != null) {
                    // The expander starts from the original id and source and copies title,
                    // description, subtitle and track type, so the result carries the original's
                    // id and metadata with the tracks read from the resources.
                    expandTask = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.source);
                    String[] fileNames = resources.getStringArray(filesResId);
                    String[] trackTitles = resources.getStringArray(titlesResId);
                    String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expandTask.title = originalPlaylist.title;
                    expandTask.description = originalPlaylist.description;
                    expandTask.subtitle = originalPlaylist.subtitle;
                    expandTask.trackType = originalPlaylist.trackType;
                    playlist = expandTask.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                }
            }
            // A cancel that landed during addTracks or build discards the result.
            if(expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandListId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before currentPlaylist is replaced
                // with it.
                AudioService.onPlaylistExpanded(playlist);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev137436.app223576.Radio72380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcast.putExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast);
                // The save runs only after the EXPANDED broadcast, so receivers hear of the
                // expansion first and then of PLAYLIST_SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandListId);
            }
        } else if("com.mivorio.dev137436.app223576.Radio72380.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever playlist is current, which is null if nothing was loaded or set;
            // savePlaylist then reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev137436.app223576.PlaylistManager.extra.FILENAME");
            savePlaylist(Radio72380_PlaylistManager.currentPlaylist, filename);
        } else  if("com.mivorio.dev137436.app223576.Radio72380.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so the cancellation reaches a task that
        // onHandleIntent is running on the worker thread instead of waiting behind it in the
        // queue.
        if(intent != null && "com.mivorio.dev137436.app223576.Radio72380.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(loadTask != null) {
                loadTask.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if(expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued through super and later reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
