/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * selected by the intent action. Each step records its progress in the volatile status field and
 * in shared preferences, so other components can poll it through readStatus and the is* helpers,
 * and each step reports its result as a local broadcast. The static currentPlaylist links the
 * steps: a successful load or expand stores the playlist there, and later expand and save requests
 * read it, so a load must come first. ACTION_CANCEL is handled on the main thread in
 * onStartCommand and sets flags that the worker checks once the loader or expander returns.
 */
package com.evravel.djopusterbaruoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio612130_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names use this prefix, while extra keys use the shorter PACKAGE_PREFIX
	 * below.
	 */
	public static String getActionPrefix()
	{
		return "com.evravel.djopusterbaruoffline.Audio612130.PlaylistManager.";
	}

	/**
	 * That is 86,400,000 ms. It applies when a load intent carries no max-age extra; a value of
	 * zero or less turns the age check in loadPlaylist off.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

	public Audio612130_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio612130_PlaylistManager");
	}


	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 * broadcastError puts its name into the error broadcast, so setStatus must run before
	 * broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared in the shown code, so later load and expand
	 * intents handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Used for both loading and saving, because savePlaylist replaces it. That is why onDestroy
	 * checks the status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives a single service instance. Successful load and expand requests set
	 * it; expand and save requests read it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any intent is handled, since every result is sent through it; local
		// broadcasts reach only receivers in this app's process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, loader holds the save work, so cancelling it here could stop a save
		// partway.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because worker intents are queued, so a
			// cancel would otherwise wait until the running load or expand had finished.
			if (Audio612130_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// stop loading the playlist if canceled
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				// no need to expand loaded playlist if canceled
				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which also cancels any pending or
				// running loader or expander.
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio612130_PlaylistManager.EXTRA_FILENAME);
				final long maxage = intent.getLongExtra(Audio612130_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio612130_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

				// A missing filename yields an ERROR_LOADING broadcast with no filename extra,
				// because broadcastError skips null values.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				else
				{
					Playlist playlist = loadPlaylist(filename, maxage);

					// Checked after loadPlaylist returns, whatever it returned. The expander field
					// may still hold the expander from an earlier expand request.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// loading cancelled by calling startService() with the ACTION_CANCEL intent or by calling stopService()
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					// playlist could not be loaded
					else if (playlist == null)
					{
						// The status tells receivers why loading failed: NOT_FOUND, STALE or
						// ERROR_LOADING.
						Intent bintent = new Intent();
						bintent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra(Audio612130_PlaylistManager.EXTRA_STATUS, status.name());
						bintent.putExtra(Audio612130_PlaylistManager.EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(bintent);
					}

					else
					{
						if (playlist != null)
						{
							// send the playlist loaded broadcast
							Intent bintent = new Intent();
							bintent.setAction(Audio612130_PlaylistManager.ACTION_PLAYLIST_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							bintent.putExtra(Audio612130_PlaylistManager.EXTRA_FILENAME, filename);
							bintent.putExtra(Audio612130_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bintent);
						}
					}
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				String loaded_playlist_id = null;
				if (playlist != null)
				{
					loaded_playlist_id = playlist.id;
				}

				Playlist expanded_playlist = null;
				Resources resources = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] types = null;
				// Each id defaults to 0. Callers must supply all four ids, because getStringArray
				// throws Resources.NotFoundException for an id that does not exist.
				int files_res_id = intent.getIntExtra(Audio612130_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(Audio612130_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(Audio612130_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int types_res_id = intent.getIntExtra(Audio612130_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Audio612130_PlaylistManager.EXTRA_FILENAME);
				boolean expanded_playlist_should_be_saved = intent.getBooleanExtra(Audio612130_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
	
				// An empty filename turns saving off. A null filename keeps the flag set, and
				// savePlaylist then rejects it and reports ERROR_SAVING.
				if ("".equals(filename))
				{
					expanded_playlist_should_be_saved = false;
				}

				// With no loaded playlist there is nothing to expand, so the error broadcast
				// carries neither a filename nor a playlist id.
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				else
				{
					if (cancelled)
					{
						// expansion cancelled by calling startService() with the ACTION_CANCEL intent or by calling stopService()
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded_playlist_id);
					}

					else
					{
						resources = getResources();
						if (null != resources)
						{
							// Assigned to the field so that onStartCommand and onDestroy can
							// cancel it while tracks are being added. It copies the id, the title
							// and the metadata below from the current playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								files = resources.getStringArray(files_res_id);
								titles = resources.getStringArray(titles_res_id);
								descriptions = resources.getStringArray(descriptions_res_id);
								types = resources.getStringArray(types_res_id);

								expander.ownerName = playlist.ownerName;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expanded_playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// Catches a cancel that arrived while addTracks or build was running.
					if (expander != null && expander.isCancelled())
					{
						// expansion cancelled by calling startService() with the ACTION_CANCEL intent
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded_playlist_id);
					}

					else
					{
						if (expanded_playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told about the expanded playlist before the
							// broadcast goes out.
							AudioService.onPlaylistExpanded(expanded_playlist);

							// send the playlist expanded broadcast
							Intent bintent = new Intent();
							bintent.setAction(Audio612130_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = expanded_playlist;
							bintent.putExtra(Audio612130_PlaylistManager.EXTRA_PLAYLIST_ID, expanded_playlist.id);
							broadcaster.sendBroadcast(bintent);

							// Saving happens after the expanded broadcast, so the status moves
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (expanded_playlist_should_be_saved)
							{
								savePlaylist(expanded_playlist, filename);
							}
						}

						// A cancel seen before expanding was already reported above.
						else if (!cancelled)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loaded_playlist_id);
						}
					}
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// If nothing has been loaded, playlist is null, and savePlaylist then reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(Audio612130_PlaylistManager.EXTRA_FILENAME);
	
				savePlaylist(playlist, filename);
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// no-op, already handled by onStartCommand
			}
		}
	}

	// loading can be cancelled with the ACTION_CANCEL intent or when the service is destroyed
	private Playlist loadPlaylist(String filename, long maxage)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading starts, so the time spent loading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();

				// this may take a long time
				loader.load(this, filename);

				// only use the loaded data if loading was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long age = (now - loader.timestamp);
					// Example: with maxage 86,400,000 and a timestamp 25 hours old, age is
					// 90,000,000, which is above maxage, so the status becomes STALE and null is
					// returned. A maxage of 0 accepts any age, and a negative age counts as stale
					// unless the check is off.
					if ((maxage <= 0) || ((age >= 0) && (age <= maxage)))
					{
						// the playlist is fresh, okay to load it
						// convert the raw loaded data into a playlist
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// the playlist was loaded, but it is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					// A cancelled load sets no status here and stays LOADING until onHandleIntent
					// sets CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			catch (FileNotFoundException exception)
			{
				// This catch must stay ahead of the IOException catch because
				// FileNotFoundException is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException exception)
			{
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null means stale, failed, cancelled or not found; the status field tells these apart.
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{            
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any previous loader with one that wraps the playlist to be saved.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the error path below; an IOException falls through to
					// it instead.
					return;
				}
				catch (IOException exception)
				{
					exception.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	private void setStatus(PlaylistStatus status)
	{
		// The field is set first so broadcasts built afterwards see the new value, and commit
		// writes the preferences synchronously before the next step runs.
		this.status = status;
		saveStatus(PREFERENCES_STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = null;
		SharedPreferences.Editor editor = null;

		preferences = getSharedPreferences(PREFERENCES_FILENAME, PREFERENCES_MODE);
		if (preferences != null)
		{
			editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = null;

		preferences = context.getSharedPreferences(PREFERENCES_FILENAME, PREFERENCES_MODE);
		if (preferences != null)
		{
			if (preferences.contains(PREFERENCES_STATUS_KEY))
			{
				// valueOf throws IllegalArgumentException for a name that is not a constant, so
				// renaming PlaylistStatus constants breaks statuses already stored.
				status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the stored status, not the field, so they work without a reference to the
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// builds a load request that accepts a playlist of any age
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio612130_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Extra keys must be taken from these constants, because this prefix differs from the one used
	 * for action names.
	 */
	private static final String PACKAGE_PREFIX = "com.evravel.djopusterbaruoffline.PlaylistManager.";

	public static final String EXTRA_FILENAME = PACKAGE_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = PACKAGE_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Shared by saveStatus and readStatus together with PREFERENCES_MODE; both must use the same
	 * name and mode to see the same status.
	 */
	public static final String PREFERENCES_FILENAME = "com.example.djopusterbaruoffline.Audio612130.PlaylistManager";
	public static final String PREFERENCES_STATUS_KEY = "STATUS";
	public static final int PREFERENCES_MODE = ContextWrapper.MODE_PRIVATE;

	/**
	 * Called only after loader.save succeeds.
	 */
	private void broadcastSaved(String filename)
	{
		// send the playlist saved broadcast
		Intent bintent = new Intent();
		bintent.setAction(ACTION_PLAYLIST_SAVED);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(Audio612130_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bintent);
	}

	private void broadcastError(String filename, String playlist_id)
	{
		// send the error broadcast
		Intent bintent = new Intent();
		bintent.setAction(ACTION_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause of the error from this status name.
		bintent.putExtra(Audio612130_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			bintent.putExtra(Audio612130_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlist_id != null)
		{
			bintent.putExtra(Audio612130_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
		}

		broadcaster.sendBroadcast(bintent);
	}
}
