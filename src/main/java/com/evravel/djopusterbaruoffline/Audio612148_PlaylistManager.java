/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading goes through loadPlaylist, which checks the saved timestamp against a maximum
 * age. Expansion builds a new playlist from four string-array resources and can then call
 * savePlaylist. The latest loaded or expanded playlist lives in the static currentPlaylist, which
 * saving also reads. Each status change is written to private SharedPreferences for the static
 * query helpers, and cancellation arrives on the main thread in onStartCommand through volatile
 * fields.
 */
package com.evravel.djopusterbaruoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio612148_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * broadcastError copies its name into the error intent, so setStatus must run before
     * broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save. savePlaylist replaces it, so after a save it
     * refers to the saving loader, not the one that loaded the file.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by an ACTION_CANCEL intent on the main thread and checked by onHandleIntent between
     * steps on the worker thread.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it is shared by every instance of the service and outlives each one. It is
     * written on the worker thread and read through getCurrentPlaylist from other components.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio612148_PlaylistManager() {
        // The name given to the superclass names the worker thread.
        super("Audio612148_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast in this class goes through this manager, so only receivers registered
        // inside the app get the results.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is writing a file and is left alone. Otherwise a
        // pending or running loader is marked cancelled, which loadPlaylist sees through
        // isCancelled once load returns.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // an earlier request is still being handled on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and it later reaches the empty
        // ACTION_CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent sends 0 instead,
                // which turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once. A null filename is then left out of
                // the error broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist =
                            loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel from any source wins over the result, so even a playlist that
                    // loaded fine is dropped and CANCELLED_LOADING is reported.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers can read the new playlist through getCurrentPlaylist.
                                currentPlaylist = loadedPlaylist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                localBroadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // Reached with a null result and no cancel. EXTRA_STATUS lets
                            // receivers tell a STALE file from NOT_FOUND or ERROR_LOADING, since a
                            // stale file is reported here and not through BROADCAST_ERROR.
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the whole expansion uses one playlist, even if
                // currentPlaylist is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String expansionPlaylistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent, so callers need to
                    // supply all four ids.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newPlaylistFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename with the flag set still
                    // passes this test, so savePlaylist then reports ERROR_SAVING after the
                    // expanded broadcast.
                    boolean saveAfterExpanding = ((!"".equals(newPlaylistFilename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // A cancel seen before expansion is reported with the playlist id, and
                    // expandedPlaylist stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                // Copies the current playlist's metadata, so the expanded playlist
                                // keeps its title, owner, description, link, creator and image.
                                playlistExpander.title = playlist.title;
                                playlistExpander.ownerName = playlist.ownerName;
                                playlistExpander.description = playlist.description;
                                playlistExpander.link = playlist.link;
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.image = playlist.image;
                                expandedPlaylist =
                                        playlistExpander.addTracks(files, titles, descriptions, types)
                                                .build();
                            }
                        }
                    }

                    // A cancel during expansion wins over a built result. The new playlist is
                    // dropped and currentPlaylist stays unchanged.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expansionPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called before currentPlaylist is replaced, with the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so the status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, newPlaylistFilename);
                        }
                    } else if (!cancelled) {
                        // A cancel seen before expanding was already reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expansionPlaylistId);
                    }
                } else {
                    // No current playlist exists to expand, so the error carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds right now. A null playlist or a missing
                // filename gives ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is neither cancelled nor failed, and is within
     * the age limit. In every other case it returns null, and for stale, failed or missing files
     * it records the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load, so the time spent loading is not counted in the
                // file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && (!loader.isFailed())) {

                    final long savedTimeMillisecs = loader.timestamp;

                    final long elapsedMillisecs =
                            currentTimeMillis - savedTimeMillisecs;

                    // A max age of 0 or less turns the check off, and a saved time in the future
                    // counts as stale. Example: with the one-day default of 86,400,000 ms and a
                    // file saved two days ago, elapsed is 172,800,000, which exceeds the limit, so
                    // the file is STALE and null is returned.
                    if ((maxAgeMillisecs > 0) &&
                            ((elapsedMillisecs < 0) || (elapsedMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is told before onHandleIntent checks for a cancel and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sends exactly one outcome: PLAYLIST_SAVED on success, or an ERROR broadcast with status
     * ERROR_SAVING on a bad argument or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;

        if ((playlist != null) && (filename != null) &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field while the status is SAVING, which keeps onDestroy from
            // marking this save cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    ok = true;

                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }

            }
        }

        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // The filename may be null here, and it is then left out of the broadcast.
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory and persisted status together. commit writes synchronously on the worker
     * thread, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored name is turned back into a
     * constant with valueOf, so it must match a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            String statusName =
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Reads the persisted status, so it reflects the last value written by any instance, including
     * one that ran in an earlier process.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status =
                readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status =
                readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check, so a saved file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio612148_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sends the current status name, so callers set the status first. Null arguments are left out
     * of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Name of the private preferences file. The shown code stores only STATUS_KEY in it.
     */
    private static final String PREFERENCES =
            "com.example.djopusterbaruoffline.Audio612148.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * getActionPrefix is a static method, so it can be called here during class setup even though
     * it is declared further down.
     */
    private static final String ACTION_PREFIX =
            getActionPrefix();
    private static final String ACTION_LOAD = ACTION_PREFIX +
            "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX +
            "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX +
            "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX +
            "action.CANCEL";
    private static final String BROADCAST_ACTION_PREFIX =
            ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";
    /**
     * Extras use their own prefix, separate from the action prefix, so senders and receivers must
     * use these constants rather than building the keys.
     */
    private static final String EXTRA_PREFIX =
            "com.evravel.djopusterbaruoffline.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    public static String getActionPrefix() {
        return "com.evravel.djopusterbaruoffline.Audio612148.PlaylistManager.";
    }
}
