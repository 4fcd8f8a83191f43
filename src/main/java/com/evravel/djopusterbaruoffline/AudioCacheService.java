/*
 * Keeps a map of audio files cached from source URIs and drives separate helper services for
 * downloading, saving, loading and updating that map, reacting to their local broadcasts. Requests
 * arrive either as start-command actions or as direct calls from bound clients, and both paths end
 * in the same enqueue, save, load and delete helpers. Downloads go to FileDownloader and are
 * tracked by a pending URI set and a counter that keeps one foreground notification up until the
 * last of them finishes. The current map is picked by cache file name, kept in a static
 * name-to-map registry, and written out when lastChangeTime passes lastSaveTime. Receivers are
 * registered in onCreate and removed in onDestroy, which also saves unsaved changes.
 */
package com.evravel.djopusterbaruoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the public final methods through the binder, while started clients send
 * actions that onStartCommand turns into the same calls; most outcomes are re-broadcast locally
 * under AudioCache actions.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service
implements
        AudioCacheListener
{
    /**
     * Set in onCreate; every outgoing status broadcast and every receiver registration in this
     * class goes through this in-process broadcaster, so these intents stay inside the app.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file whose map is current; empty means none chosen yet, which makes
     * selectCache carry the existing entries into the first file selected instead of saving them
     * first.
     */
    private String currentFileName = "";
    /**
     * Name of the file the saver service is writing, or empty when no save is in flight;
     * startSaver skips a second request for the same name, and saver broadcasts for any other name
     * are ignored.
     */
    private String savingFileName;
    /**
     * Same guard for the loader service: set in startLoader and cleared when a LOADED for the
     * current file, or a matching CANCELLED, FILE_NOT_FOUND or ERROR, arrives.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save ends; every saver outcome starts the loader for it and
     * clears it, and startLoader clears it when that file is loaded directly.
     */
    private String queuedFileName = "";
    /**
     * Installed as the delete listener of each map this service makes current, so files the map
     * removes by itself are reported as DELETED on success or as an ERROR naming the path on
     * failure.
     */
    private AudioCacheMap.AudioCacheMapListener mapListener = new AudioCacheMap.AudioCacheMapListener()
    {
        @Override
        public void onFileDeleted( String fromUri, String toPath, boolean success )
        {
            if ( success )
                broadcastDeleted( fromUri,  toPath );
            else
                broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, toPath ) );
        }
    };
    /**
     * Starts as a fresh map so queries work before any cache file is selected; onCreate replaces
     * it only when it is null or the shared EMPTY map.
     */
    private AudioCacheMap currentMap = new AudioCacheMap( defaultCacheSize(), mapListener );
    /**
     * Static, so registered maps outlive a single service instance and stay reachable by name;
     * registerMap creates it on first use as a ConcurrentHashMap keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Stamped on every status change, finished load and merge; hasUnsavedChanges compares it with
     * lastSaveTime to decide whether the current map needs writing.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime on success, so a change made during
     * the save still counts. Example: save starts at 1000, a status changes at 1500, SAVED arrives
     * at 2000; lastSaveTime becomes 1000, which is below 1500, so another save is due.
     */
    private long saveStartTime;

    /**
     * One receiver per helper service; each is created and registered at most once in onCreate and
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built once and reused, so the text and progress bar set for one download stay on the builder
     * until the next download or progress update changes them.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * URIs handed to the downloader that have not yet reported an end; a set that empties is
     * dropped back to null, so null and empty both mean nothing pending.
     */
    private Set<String> pendingUrls;
    /**
     * Downloads still expected to end; raised by showForegroundNotification for each newly queued
     * download and lowered for each pending download that finishes, is cancelled or fails. It is
     * clamped at zero, and reaching zero saves changes and removes the foreground notification.
     */
    private int activeDownloads;

    /**
     * Optional extra observer; mapStatusListener forwards each status change to it only when it is
     * non-null.
     */
    private StatusCallback listener;

    /**
     * Installed as statusListener on whichever map is current. Besides the broadcast, it stamps
     * lastChangeTime, which is how entry state changes make hasUnsavedChanges true.
     */
    private AudioCacheListener.StatusCallback mapStatusListener = new AudioCacheListener.StatusCallback()
    {
        @Override
        public void onStatusChanged( String uri, CacheItem.CacheState state )
        {
            lastChangeTime = System.currentTimeMillis();

            // Re-sent locally with the state's enum name and the URI, so receivers can follow
            // entry states without binding to the service.
            Intent intent = new Intent();
            intent.setAction( "com.example.djopusterbaruoffline.AudioCache.broadcast.STATUS_CHANGE" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( "com.example.djopusterbaruoffline.extra.STATUS", state.name() );
            intent.putExtra( "com.example.djopusterbaruoffline.extra.FILE", uri );
            localBroadcastManager.sendBroadcast( intent );
            if ( listener != null )
                listener.onStatusChanged( uri, state );
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before the receivers below are registered and before any map status change
        // fires, since both use it.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        notificationManager = ( NotificationManager )getSystemService( NOTIFICATION_SERVICE );

        // Notification channels exist only from Android O; this one is low importance, hidden on
        // the lock screen and shows no badge, lights or vibration, so download progress stays
        // quiet.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            CharSequence name = getString( R.string.audio_manager_notification_channel );
            NotificationChannel channel = new NotificationChannel( AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
                    name, NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );
            notificationManager.createNotificationChannel( channel );
        }

        // The status listener is installed here even when the field-initialised map is kept,
        // because the field initialiser passes only the delete listener.
        if ( currentMap == null || currentMap == AudioCacheMap.EMPTY )
            currentMap = new AudioCacheMap( defaultCacheSize(), mapListener );
        currentMap.statusListener = mapStatusListener;

        // Each helper service has its own set of actions; the null checks keep a receiver from
        // being registered twice on the same instance.
        if ( downloaderReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.example.djopusterbaruoffline.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "com.example.djopusterbaruoffline.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.example.djopusterbaruoffline.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.example.djopusterbaruoffline.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.example.djopusterbaruoffline.FileDownloader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null )
                localBroadcastManager.registerReceiver( downloaderReceiver, filter );
        }
        if ( saverReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.example.djopusterbaruoffline.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction( "com.example.djopusterbaruoffline.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.example.djopusterbaruoffline.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null )
            {
                localBroadcastManager.registerReceiver( saverReceiver, filter );
                // A newly registered saver receiver starts with no save in flight, so the first
                // startSaver call is never skipped.
                savingFileName = "";
            }
        }
        if ( loaderReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.example.djopusterbaruoffline.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction( "com.example.djopusterbaruoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            filter.addAction( "com.example.djopusterbaruoffline.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.example.djopusterbaruoffline.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null )
            {
                localBroadcastManager.registerReceiver( loaderReceiver, filter );
                // Likewise the loader guard starts empty, so the first load request for any name
                // goes through.
                loadingFileName = "";
            }
        }
        if ( updaterReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.example.djopusterbaruoffline.AudioCacheUpdater.broadcast.SAVED" );
            filter.addAction( "com.example.djopusterbaruoffline.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "com.example.djopusterbaruoffline.AudioCacheUpdater.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null )
                localBroadcastManager.registerReceiver( updaterReceiver, filter );
        }
    }

    /**
     * The intent and its action must be non-null; START, SET_ITEM and unknown actions do nothing.
     * START_NOT_STICKY means the system does not recreate the service to redeliver these intents
     * if its process is killed.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        String action = intent.getAction();
        if ( action.equals( "com.example.djopusterbaruoffline.AudioCache.action.START" ) )
        {

        }
        else if ( action.equals( "com.example.djopusterbaruoffline.AudioCache.action.SAVE_CACHE" ) )
        {
            // A missing or empty name falls back to currentFileName; if that is empty too,
            // startSaver receives an empty name and does nothing.
            String fileName = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.FILENAME" );
            if ( ( fileName == null ) || ( fileName.length() == 0 ) )
            {
                if ( ( currentFileName != null ) && ( currentFileName.length() > 0 ) )
                    fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the start
            // of the last successful save; without it, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra( "com.example.djopusterbaruoffline.extra.ONLY_IF_CHANGED", false );
            if ( !onlyIfChanged || hasUnsavedChanges() )
                saveCache( fileName );
        }
        else if ( action.equals( "com.example.djopusterbaruoffline.AudioCache.action.LOAD_CACHE" ) )
        {
            // The same fallback to currentFileName applies to loads, and startLoader ignores empty
            // names and a name already being loaded.
            String fileName = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.FILENAME" );
            if ( ( fileName == null ) || ( fileName.length() == 0 ) )
            {
                if ( ( currentFileName != null ) && ( currentFileName.length() > 0 ) )
                    fileName = currentFileName;
            }
            startLoader( fileName );
        }
        else if ( action.equals( "com.example.djopusterbaruoffline.AudioCache.action.SET_ITEM" ) )
        {

        }
        else if ( action.equals( "com.evravel.djopusterbaruoffline.AudioCache.action.DOWNLOAD" ) )
        {
            // The optional PendingIntent travels with the download and is sent by a receiver when
            // the download completes with autoplay set.
            String fromUri = intent.getStringExtra( "com.evravel.djopusterbaruoffline.extra.FROM_URI" );
            boolean overwrite = intent.getBooleanExtra( "com.example.djopusterbaruoffline.extra.OVERWRITE", false );
            boolean autoplay = intent.getBooleanExtra( "com.evravel.djopusterbaruoffline.extra.AUTOPLAY", false );
            PendingIntent whenDownloaded = intent.getParcelableExtra( "com.evravel.djopusterbaruoffline.extra.AUTOPLAY_INTENT" );
            enqueueDownload( fromUri, overwrite, autoplay, whenDownloaded );
        }
        else if ( action.equals( "com.evravel.djopusterbaruoffline.AudioCache.action.DELETE" ) )
        {
            String uri = intent.getStringExtra( "com.evravel.djopusterbaruoffline.extra.FROM_URI" );
            deleteCache( uri );
        }
        return START_NOT_STICKY;
    }

    /**
     * Each bind returns a new ServiceBinder built around this instance, through which bound
     * clients call the public methods directly.
     */
    @Override
    public IBinder onBind( Intent intent )
    {
        return new ServiceBinder< AudioCacheService >( this );
    }

    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind( Intent intent )
    {
        return true;
    }

    /**
     * Each call counts one more active download; startForeground with the same notification ID
     * replaces the shown notification, so all downloads share a single entry.
     */
    private void showForegroundNotification( Notification notification )
    {
        activeDownloads++;
        startForeground( R.id.audio_download_notification, notification );
    }

    /**
     * Writes the current map under currentFileName only when there are unsaved changes; called
     * when the last active download ends and during onDestroy.
     */
    private void saveIfChanged()
    {
        if ( hasUnsavedChanges() )
        {
            startSaver( currentFileName, currentMap );
        }
    }

    private void saveCache( String fileName )
    {
        startSaver( fileName, currentMap );
    }

    /**
     * Needs a non-empty name and a map. The saver intent carries only the file name, and the map
     * is put in the static registry under that name beforehand.
     */
    private void startSaver( String fileName, AudioCacheMap map )
    {
        if ( ( fileName != null ) && ( fileName.length() > 0 ) && ( map != null ) )
        {
            if ( !fileName.equals( savingFileName ) )
            {
                Intent saveCacheIntent = new Intent( this, AudioCacheSaver.class );
                registerMap( fileName, map );
                saveCacheIntent.putExtra( "com.example.djopusterbaruoffline.extra.FILENAME", fileName );
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android O and later and plain
                // startService before that.
                ContextCompat.startForegroundService( this, saveCacheIntent );
            }
        }
    }

    /**
     * Ignores an empty name and the name already loading; loading the queued file directly clears
     * the queue so it is not loaded a second time after a save.
     */
    final void startLoader( String fileName )
    {
        if ( ( fileName != null ) && ( fileName.length() > 0 ) )
        {
            if ( !fileName.equals( loadingFileName ) )
            {
                Intent loadCacheIntent = new Intent( this, AudioCacheLoader.class );
                loadCacheIntent.putExtra( "com.example.djopusterbaruoffline.extra.FILENAME", fileName );
                loadingFileName = fileName;
                startService( loadCacheIntent );
                if ( fileName.equals( queuedFileName ) )
                    queuedFileName = "";
            }
        }
    }

    /**
     * An empty name is ignored; a null map removes the entry instead of storing it, since
     * ConcurrentHashMap does not accept null values.
     */
    public static void registerMap( String fileName, AudioCacheMap map )
    {
        if ( ( fileName != null ) && ( fileName.length() > 0 ) )
        {
            if ( cacheMaps == null )
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if ( cacheMaps != null )
            {
                if ( map != null )
                    cacheMaps.put( fileName, map );
                else
                    cacheMaps.remove( fileName );
            }
        }
    }

    /**
     * Returns null for a null or empty name and before any map was registered.
     */
    public static AudioCacheMap getMap( String fileName )
    {
        return ( ( fileName != null ) && ( fileName.length() > 0 ) && ( cacheMaps != null ) ) ? cacheMaps.get( fileName ) : null;
    }

    /**
     * fileName must be non-null. Asks the loader to read another cache file with MERGE_AND_DELETE
     * set; AudioCacheLoaderReceiver then makes the loaded map absorb the current entries and
     * deletes the old file. Files marked not found and the current file are skipped, so a file
     * already merged or found missing is not requested again.
     */
    public final void mergeAndDelete( String fileName )
    {
        if ( fileName.length() > 0 )
        {
            if ( !isMarkedNotFound( this, fileName ) )
            {
                if ( !fileName.equals( currentFileName ) )
                {
                    Intent loadCacheIntent = new Intent( this, AudioCacheLoader.class );
                    loadCacheIntent.putExtra( "com.example.djopusterbaruoffline.extra.FILENAME", fileName );
                    loadCacheIntent.putExtra( "com.example.djopusterbaruoffline.extra.MERGE_AND_DELETE", true );
                    startService( loadCacheIntent );
                }
            }
        }
    }

    /**
     * Registers and saves the outgoing map under its own name before switchCache replaces
     * currentMap, so its entries survive the switch.
     */
    private void saveCurrentState()
    {
        registerMap( currentFileName, currentMap );
        saveCache( currentFileName );
    }

    /**
     * If no map is registered for fileName, a fresh one is installed, registered and the loader
     * started; the LOADED broadcast later calls this again with initialize set and finds whatever
     * is then registered under that name. If one is registered, it takes over both listeners and,
     * with initialize, absorbs the previous map unless they are the same object. currentFileName
     * changes last in both cases.
     */
    private void switchCache( String fileName, boolean initialize )
    {
        AudioCacheMap newMap = getMap( fileName );
        if ( newMap == null )
        {
            AudioCacheMap oldMap = currentMap;
            currentMap = new AudioCacheMap( defaultCacheSize(), mapListener );
            currentMap.statusListener = mapStatusListener;
            // With initialize set, the entries gathered so far are carried into the placeholder.
            if ( initialize && ( oldMap != null ) )
                currentMap.merge( oldMap );
            registerMap( fileName, currentMap );
            startLoader( fileName );
        }
        else
        {
            newMap.deleteListener = mapListener;
            newMap.statusListener = mapStatusListener;
            if ( initialize && ( currentMap != null ) && ( newMap != currentMap ) )
                newMap.merge( currentMap );
            currentMap = newMap;
        }
        currentFileName = fileName;
    }

    /**
     * fileName must be non-null; an empty name or the already-current name does nothing. When
     * another file was selected before, its map is saved first and replaced without merging, so
     * the two files keep separate contents.
     */
    public final void selectCache( String fileName )
    {
        if ( fileName.length() > 0 )
        {
            if ( currentMap != null )
            {
                if ( !fileName.equals( currentFileName ) )
                {
                    if ( ( currentFileName == null ) || ( currentFileName.length() <= 0 ) )
                    {
                        // No cache file selected yet: carry the current contents over.
                        switchCache( fileName, true );
                    }
                    else
                    {
                        saveCurrentState();
                        switchCache( fileName, false );
                    }
                }
            }
            else
                switchCache(fileName, false);
        }
    }

    private boolean hasUnsavedChanges()
    {
        // Both times start at 0, so a fresh service reports no unsaved changes until the first
        // status change or load. lastSaveTime is set only when a SAVED broadcast matches
        // savingFileName, to the time that save started.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet ignores duplicates, so a URI added twice, once on enqueue and again on the
     * DOWNLOADING broadcast, is held only once.
     */
    private void addPending( String uri )
    {
        if ( pendingUrls == null )
            pendingUrls = new ArraySet<>();
        pendingUrls.add( uri );
    }

    final boolean isPending( String uri )
    {
        return ( pendingUrls != null ) && ( uri != null ) && pendingUrls.contains( uri );
    }

    /**
     * A plain download with no overwrite, no autoplay and no completion intent; its return value
     * is that of enqueueDownload.
     */
    public final boolean download( String fromUri )
    {
        return enqueueDownload( fromUri, false, false, null );
    }

    /**
     * Built lazily; ongoing so it cannot be swiped away while downloads run, and alert-once so
     * repeated progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if ( notificationBuilder == null )
        {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID )
                    .setContentTitle( getString( R.string.status_downloading ) )
                    .setCategory( Notification.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing( true )
                    .setShowWhen( false )
            ;
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already on disk or newly queued, and false for
     * no current map, an empty URI or a disabled cache; the pending check comes first, before any
     * of those.
     */
    public final boolean enqueueDownload( String fromUri, boolean overwrite, boolean autoplay, PendingIntent whenDownloaded )
    {
        // A URI already in flight is accepted again without a second notification, a second count
        // or a second downloader start.
        if ( isPending( fromUri ) )
            return true;

        if ( currentMap == null )
            return false;
        if ( ( fromUri == null ) || ( fromUri.length() <= 0 ) )
            return false;

        // Unless overwriting, an entry marked cached whose file still exists is set READY and
        // reported as ALREADY_IN_CACHE; an entry whose file has gone falls through and is
        // downloaded again.
        if ( !overwrite )
        {
            if ( currentMap.isCached( fromUri ) )
            {
                String filePath = currentMap.getFilePath( fromUri );
                if ( ( new File( filePath ) ).exists() )
                {
                    currentMap.setState( fromUri, CacheItem.CacheState.READY );
                    broadcastAlreadyInCache( fromUri, filePath );
                    return true;
                }
            }
        }

        // Checked after the cache lookup, so files already on disk are still reported as cached
        // while caching is turned off.
        if ( !CachePreferences.isCacheEnabled() )
            return false;

        // The notification and count are raised only for a download that is really queued.
        // Blank content text clears the file name left over from an earlier download's progress.
        NotificationCompat.Builder builder = getNotificationBuilder()
                .setContentText( "" );
        Notification notification = builder.build();
        showForegroundNotification( notification );

        // The entry is set QUEUED and given a generated file name before the downloader starts, so
        // the target path sent below is read back from the map.
        currentMap.setState( fromUri, CacheItem.CacheState.QUEUED );
        File dir = new File( currentMap.getDirectory() );
        // Makes sure the map's directory exists before the downloader writes into it.
        dir.mkdirs();
        String filePath = currentMap.generateFileName( fromUri );
        currentMap.setFileName( fromUri, filePath );

        Intent downloadIntent = new Intent( this, FileDownloader.class );
        downloadIntent.putExtra( "com.example.djopusterbaruoffline.extra.FROM_URI", fromUri );
        downloadIntent.putExtra( "com.example.djopusterbaruoffline.extra.TO_PATH", currentMap.getFilePath( fromUri ) );
        downloadIntent.putExtra( "com.example.djopusterbaruoffline.extra.ACCEPT_HEADER", "audio/*" );
        downloadIntent.putExtra( "com.example.djopusterbaruoffline.extra.AUTOPLAY", autoplay );
        // The current cache file's name is echoed in the downloader's broadcasts;
        // FileDownloaderReceiver compares it with currentFileName to tell whether the result
        // belongs to the map now in use.
        downloadIntent.putExtra( "com.example.djopusterbaruoffline.extra.AUDIO_CACHE_FILENAME", currentFileName );
        downloadIntent.putExtra( "com.example.djopusterbaruoffline.extra.TIMESTAMP", System.currentTimeMillis() );
        if ( whenDownloaded != null )
            downloadIntent.putExtra( "com.example.djopusterbaruoffline.extra.AUTOPLAY_INTENT", whenDownloaded );
        downloadIntent.putExtra( "com.example.djopusterbaruoffline.extra.OVERWRITE", false );
        ArrayList< String > unacceptable = new ArrayList<>();
        unacceptable.add( "text/html" );
        downloadIntent.putStringArrayListExtra( "com.example.djopusterbaruoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable );
        startService( downloadIntent );
        // Recorded as pending only after the downloader is started; the terminal broadcasts remove
        // it again.
        addPending( fromUri );

        return true;
    }

    /**
     * Only entries in QUEUED or DOWNLOADING state are cancelled; the downloader's CANCELLED
     * broadcast, when it comes, is handled by FileDownloaderReceiver, which sets the state and
     * releases the count.
     */
    public final void cancelDownload( String uri )
    {
        if ( currentMap == null )
            return;
        if ( ( uri == null ) || ( uri.length() <= 0 ) )
            return;

        CacheItem.CacheState state = currentMap.getState( uri );

        if ( ( state != CacheItem.CacheState.QUEUED ) && ( state != CacheItem.CacheState.DOWNLOADING ) )
            return;

        Intent cancelIntent = new Intent( "com.example.djopusterbaruoffline.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class );
        cancelIntent.putExtra( "com.example.djopusterbaruoffline.extra.FROM_URI", uri );
        cancelIntent.putExtra( "com.example.djopusterbaruoffline.extra.TIMESTAMP", System.currentTimeMillis() );
        cancelIntent.putExtra( "com.example.djopusterbaruoffline.extra.AUDIO_CACHE_FILENAME", currentFileName );
        startService( cancelIntent );
    }

    /**
     * Returns true whenever the current map marks the URI cached, even when there is no path or
     * the file deletion is still running; false when not cached, with no map, an empty URI or
     * caching disabled.
     */
    public final boolean deleteCache( final String uri )
    {
        if ( currentMap == null )
            return false;
        if ( ( uri == null ) || ( uri.length() <= 0 ) )
            return false;

        if ( !CachePreferences.isCacheEnabled() )
            return false;

        if ( currentMap.isCached( uri ) )
        {
            final String path = currentMap.getFilePath( uri );
            if ( ( path != null ) && ( path.length() > 0 ) )
            {
                File file = new File( path );
                if ( file.exists() )
                {
                    // The callback clears the cached flag and sets READY only when the file was
                    // actually removed, so a failed delete leaves the entry cached and reports an
                    // ERROR with the path.
                    FileDeleteTask deleteTask = new FileDeleteTask( new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onDeleted( boolean success )
                        {
                            if ( success )
                            {
                                currentMap.setCached( uri, false );
                                currentMap.setState( uri, CacheItem.CacheState.READY );
                                broadcastDeleted( uri, path );
                            }
                            else
                                broadcastErrorMessage( uri, getString( R.string.unable_to_delete_file, path ) );
                        }
                    } );
                    deleteTask.execute( path );
                }
                else
                {
                    // The file is already gone, so the entry is unmarked at once and no DELETED
                    // broadcast is sent.
                    currentMap.setCached( uri, false );
                    currentMap.setState( uri, CacheItem.CacheState.READY );
                }
            }
            return true;
        }
        else
            return false;
    }

    /**
     * This and the accessors below forward to the current map and answer an empty string, false,
     * CacheItem.empty() or nothing at all while no map is set, as after onDestroy.
     */
    public final String getCacheDirectory()
    {
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    public final CacheItem getCacheItem( String uri )
    {
        return currentMap != null ? currentMap.getItem( uri ) : CacheItem.empty();
    }

    public final boolean containsEntry( String uri )
    {
        return currentMap != null ? currentMap.contains( uri ) : false;
    }

    public final boolean isCached( String uri )
    {
        return currentMap != null ? currentMap.isCached( uri ) : false;
    }

    /**
     * Pinning is stored as the entry's cached flag, the same flag downloads set and deletes clear.
     */
    public final void setPinned( String uri, boolean pinned )
    {
        if ( currentMap != null )
            currentMap.setCached( uri, pinned );
    }

    public final void setSize( String uri, int size )
    {
        if ( currentMap != null )
            currentMap.setSize( uri, size );
    }

    public final void setState( String uri, CacheItem.CacheState state )
    {
        if ( currentMap != null )
            currentMap.setState( uri, state );
    }

    public final void setSizeAndState( String uri, int size, CacheItem.CacheState state )
    {
        if ( currentMap != null )
            currentMap.setSizeAndState( uri, size, state );
    }

    public final String getFilePath( String uri )
    {
        return currentMap != null ? currentMap.getFilePath( uri ) : "";
    }

    public final String getFileName( String uri )
    {
        return currentMap != null ? currentMap.getFileName( uri ) : "";
    }

    /**
     * Sent for results in the current map and, through AudioCacheUpdaterReceiver, for downloads
     * that belonged to another cache file.
     */
    final void broadcastDownloaded( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction( "com.example.djopusterbaruoffline.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.djopusterbaruoffline.extra.FROM_URI", fromUri );
        intent.putExtra( "com.example.djopusterbaruoffline.extra.TO_PATH", toPath );
        localBroadcastManager.sendBroadcast( intent );
    }

    private void broadcastAlreadyInCache( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction( "com.example.djopusterbaruoffline.AudioCache.broadcast.ALREADY_IN_CACHE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.djopusterbaruoffline.extra.FROM_URI", fromUri );
        intent.putExtra( "com.example.djopusterbaruoffline.extra.TO_PATH", toPath );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastLoaded( String fileName )
    {
        Intent intent = new Intent();
        intent.setAction( "com.example.djopusterbaruoffline.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.djopusterbaruoffline.extra.FILENAME", fileName );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastCancelled( String fileName )
    {
        Intent intent = new Intent();
        intent.setAction( "com.example.djopusterbaruoffline.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.djopusterbaruoffline.extra.FILENAME", fileName );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastDeleted( String uri, String path )
    {
        Intent intent = new Intent();
        intent.setAction( "com.example.djopusterbaruoffline.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.djopusterbaruoffline.extra.FROM_URI", uri );
        intent.putExtra( "com.example.djopusterbaruoffline.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE; used when a load, save or download fails without
     * detail to report.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction( "com.example.djopusterbaruoffline.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.djopusterbaruoffline.extra.FILE", "" );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastErrorMessage( String file, String errorMessage )
    {
        Intent intent = new Intent();
        intent.setAction( "com.example.djopusterbaruoffline.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.djopusterbaruoffline.extra.ERROR_MESSAGE", errorMessage );
        intent.putExtra( "com.example.djopusterbaruoffline.extra.FILE", file );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Flags live in the private "AudioCacheService" preferences under "notfound_" plus the file
     * name, for example "notfound_a.cache" for "a.cache"; apply writes them asynchronously.
     */
    private static void markNotFound( Context context, String fileName )
    {
        if ( ( fileName != null ) && ( fileName.length() > 0 ) )
        {
            SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putBoolean( "notfound_" + fileName, true );
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same key; false for a null or empty name or when the flag was never set.
     */
    private static boolean isMarkedNotFound( Context context, String fileName )
    {
        boolean notFound = false;
        if ( ( fileName != null ) && ( fileName.length() > 0 ) )
        {
            SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
            if ( prefs != null )
                notFound = prefs.getBoolean( "notfound_" + fileName, false );
        }
        return notFound;
    }

    /**
     * Value passed to every AudioCacheMap this service creates.
     */
    static final int defaultCacheSize()
    {
        return 1024;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved( Intent rootIntent )
    {
        super.onTaskRemoved( rootIntent );
    }

    /**
     * Receivers are removed first so no broadcast reaches a service being torn down.
     * savingFileName is cleared on the way, so the save below is not blocked by one started
     * earlier; its outcome is no longer received here. The save runs before currentMap is dropped
     * because it needs the map.
     */
    @Override
    public void onDestroy()
    {
        if ( downloaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if ( saverReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFileName = "";
        }
        if ( loaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFileName = "";
        }
        if ( updaterReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }

        saveIfChanged();

        if ( currentMap != null )
        {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    /**
     * Shared by the channel created in onCreate and the notification builder, which must name the
     * same channel.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Handles the updater service that records downloads for a cache file other than the current
     * one, started from FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.example.djopusterbaruoffline.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.KEY" );
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) )
                {
                    String toPath = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.PATH" );

                    // The autoplay flag and PendingIntent arrive in the extras copied from the
                    // downloader's broadcast; a PendingIntent whose target was cancelled is
                    // skipped silently.
                    boolean autoplay = intent.getBooleanExtra( "com.example.djopusterbaruoffline.extra.AUTOPLAY", false );
                    if ( autoplay )
                    {
                        PendingIntent whenDownloaded = intent.getParcelableExtra( "com.example.djopusterbaruoffline.extra.AUTOPLAY_INTENT" );
                        if ( whenDownloaded != null )
                        {
                            try
                            {
                                whenDownloaded.send();
                            }
                            catch ( PendingIntent.CanceledException e )
                            {
                            }
                        }
                    }

                    // Only a pending download releases its pending entry and count; a download not
                    // pending here is still announced as downloaded.
                    if ( isPending( fromUri ) )
                    {
                        if ( pendingUrls != null )
                        {
                            pendingUrls.remove( fromUri );
                            if ( pendingUrls.isEmpty() )
                                pendingUrls = null;
                        }

                        broadcastDownloaded( fromUri, toPath );

                        activeDownloads--;
                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground( true );
                        }
                    }
                    else
                        broadcastDownloaded( fromUri, toPath );
                }
            }
            else if ( "com.example.djopusterbaruoffline.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
            {
                // The updater's CANCELLED and ERROR only release a pending URI and its count; no
                // state is set and nothing is broadcast.
                String fromUri = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.KEY" );
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) )
                {
                    if ( isPending( fromUri ) )
                    {
                        if ( pendingUrls != null )
                        {
                            pendingUrls.remove( fromUri );
                            if ( pendingUrls.isEmpty() )
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground( true );
                        }
                    }
                }
            }
            else if ( "com.example.djopusterbaruoffline.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.KEY" );
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) )
                {
                    if ( isPending( fromUri ) )
                    {
                        if ( pendingUrls != null )
                        {
                            pendingUrls.remove( fromUri );
                            if ( pendingUrls.isEmpty() )
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }

    /**
     * isCurrent is true when the result names the current cache file; the current map is also
     * updated when it simply holds the URI, even for a download started under another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.AUDIO_CACHE_FILENAME" );
            // Example: a download queued while "a" was current that ends after selectCache("b")
            // carries fileName "a", so isCurrent is false.
            boolean isCurrent = ( fileName != null ) && fileName.equals( currentFileName );
            if ( "com.example.djopusterbaruoffline.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.FROM_URI" );
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) )
                {
                    // Marks the entry DOWNLOADING and adds it to pending, but does not raise
                    // activeDownloads; only enqueueDownload does that.
                    if ( isCurrent || currentMap.contains( fromUri ) )
                    {
                        String toPath = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.TO_PATH" );

                        currentMap.setState( fromUri, CacheItem.CacheState.DOWNLOADING );
                        addPending( fromUri );

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction( "com.example.djopusterbaruoffline.AudioCache.broadcast.DOWNLOADING" );
                        downloadingIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        downloadingIntent.putExtra( "com.example.djopusterbaruoffline.extra.FROM_URI", fromUri );
                        downloadingIntent.putExtra( "com.example.djopusterbaruoffline.extra.TO_PATH", toPath );
                        localBroadcastManager.sendBroadcast( downloadingIntent );
                    }
                }
            }
            // The actions are distinct strings, so at most one of the branches from here on and
            // the DOWNLOADING branch above runs for a broadcast.
            if ( "com.example.djopusterbaruoffline.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.FROM_URI" );
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) )
                {
                    boolean countedDownload = false;
                    String toPath = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.TO_PATH" );
                    if ( isCurrent || currentMap.contains( fromUri ) )
                    {
                        currentMap.setCached( fromUri, true );
                        currentMap.setState( fromUri, CacheItem.CacheState.DOWNLOADED );

                        boolean autoplay = intent.getBooleanExtra( "com.example.djopusterbaruoffline.extra.AUTOPLAY", false );
                        if ( autoplay )
                        {
                            PendingIntent whenDownloaded = intent.getParcelableExtra( "com.example.djopusterbaruoffline.extra.AUTOPLAY_INTENT" );
                            if ( whenDownloaded != null )
                            {
                                try
                                {
                                    whenDownloaded.send();
                                }
                                catch ( PendingIntent.CanceledException e )
                                {
                                }
                            }
                        }

                        // Decided before the pending set is changed below, because once the URI is
                        // removed isPending would return false.
                        if ( isCurrent || isPending( fromUri ) )
                        {
                            countedDownload = true;
                        }

                        if ( pendingUrls != null )
                        {
                            pendingUrls.remove( fromUri );
                            if ( pendingUrls.isEmpty() )
                                pendingUrls = null;
                        }

                        broadcastDownloaded( fromUri, toPath );

                        if ( countedDownload )
                        {
                            activeDownloads--;
                            if ( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground( true );
                            }
                        }
                    }

                    if ( !isCurrent )
                    {
                        // Downloaded for another cache file: let the updater record it there.
                        toPath = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.TO_PATH" );
                        if ( ( fileName != null ) && ( fileName.length() > 0 ) )
                        {
                            if ( ( fromUri != null ) && ( fromUri.length() > 0 ) )
                            {
                                if ( ( toPath != null ) && ( toPath.length() > 0 ) )
                                {
                                    // All downloader extras are copied, autoplay ones included,
                                    // and the target cache name, KEY and PATH are added; the
                                    // updater's SAVED, CANCELLED and ERROR broadcasts are handled
                                    // by AudioCacheUpdaterReceiver. A download for "a" finishing
                                    // while "b" is current thus updates "b" only if its map holds
                                    // the URI, and is recorded for "a" here.
                                    Intent updateDownloadIntent = new Intent( "com.example.djopusterbaruoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class );
                                    if ( intent != null )
                                        updateDownloadIntent.putExtras( intent.getExtras() );
                                    updateDownloadIntent.putExtra( "com.example.djopusterbaruoffline.extra.AUDIO_CACHE_FILENAME", fileName );
                                    updateDownloadIntent.putExtra( "com.example.djopusterbaruoffline.extra.KEY", fromUri );
                                    updateDownloadIntent.putExtra( "com.example.djopusterbaruoffline.extra.PATH", toPath );
                                    ContextCompat.startForegroundService( AudioCacheService.this, updateDownloadIntent );
                                }
                            }
                        }
                    }
                }
            }
            else if ( "com.example.djopusterbaruoffline.FileDownloader.broadcast.PROGRESS".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.FROM_URI" );
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) )
                {
                    if ( isCurrent || currentMap.contains( fromUri ) )
                    {
                        // Missing byte counts read as 0.
                        long progress = intent.getLongExtra( "com.example.djopusterbaruoffline.extra.PROGRESS_BYTES", 0L );
                        long total = intent.getLongExtra( "com.example.djopusterbaruoffline.extra.TOTAL_BYTES", 0L );
                        String path = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.TO_PATH" );
                        // Only the last path segment is shown. Example: "/x/cache/song.mp3" has
                        // its last '/' at index 8, moved to 9, giving "song.mp3"; a backslash is
                        // tried only when no '/' exists, and a path with neither is shown whole.
                        String shownName = "";
                        if ( path != null )
                        {
                            int idx = path.lastIndexOf( '/' );
                            if ( idx < 0 )
                                idx = path.lastIndexOf( '\\' );
                            if ( idx >= 0 )
                            {
                                ++idx;
                                shownName = path.substring( idx );
                            }
                            else
                                shownName = path;
                        }
                        // Notifying under the foreground notification's ID replaces it in place
                        // with the file name and byte progress instead of adding a second
                        // notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText( shownName )
                                .setProgress( ( int )total, ( int )progress, false )
                                .build();
                        notificationManager.notify( R.id.audio_download_notification, notification );
                    }
                }
            }
            else if ( "com.example.djopusterbaruoffline.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.FROM_URI" );
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) )
                {
                    // A download queued before a cache switch is still pending, though the
                    // current map no longer holds it.
                    if ( isCurrent || currentMap.contains( fromUri ) || isPending( fromUri ) )
                    {
                        // Only an entry the current map holds is set CANCELLED; the pending
                        // bookkeeping below applies whether or not the map holds it.
                        if ( isCurrent || currentMap.contains( fromUri ) )
                            currentMap.setState( fromUri, CacheItem.CacheState.CANCELLED );
                        if ( isCurrent || isPending( fromUri ) )
                        {
                            if ( pendingUrls != null )
                            {
                                pendingUrls.remove( fromUri );
                                if ( pendingUrls.isEmpty() )
                                    pendingUrls = null;
                            }

                            activeDownloads--;
                            if ( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground( true );
                            }
                        }
                    }
                }
            }
            else if ( "com.example.djopusterbaruoffline.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.FROM_URI" );
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) )
                {
                    // A download queued before a cache switch is still pending, though the
                    // current map no longer holds it.
                    if ( isCurrent || currentMap.contains( fromUri ) || isPending( fromUri ) )
                    {
                        if ( isCurrent || currentMap.contains( fromUri ) )
                            currentMap.setState( fromUri, CacheItem.CacheState.ERROR );

                        // A message from the downloader is forwarded with the URI as FILE; without
                        // one, a bare ERROR with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.ERROR_MESSAGE" );
                        if ( ( errorMessage != null ) && ( errorMessage.length() > 0 ) )
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction( "com.example.djopusterbaruoffline.AudioCache.broadcast.ERROR" );
                            errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            errorIntent.putExtra( "com.example.djopusterbaruoffline.extra.FILE", fromUri );
                            errorIntent.putExtra( "com.example.djopusterbaruoffline.extra.ERROR_MESSAGE", errorMessage );
                            localBroadcastManager.sendBroadcast( errorIntent );
                        }
                        else
                            broadcastError();

                        if ( isCurrent || isPending( fromUri ) )
                        {
                            if ( pendingUrls != null )
                            {
                                pendingUrls.remove( fromUri );
                                if ( pendingUrls.isEmpty() )
                                    pendingUrls = null;
                            }

                            activeDownloads--;
                            if ( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground( true );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Normal loads count only while they still match currentFileName; loads with MERGE_AND_DELETE
     * go through the merge path instead and never touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.example.djopusterbaruoffline.AudioCacheLoader.broadcast.LOADED".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.FILENAME" );
                if ( ( fileName != null ) && ( fileName.length() > 0 ) )
                {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra( "com.example.djopusterbaruoffline.extra.MERGE_AND_DELETE", false );
                    if ( mergeAndDelete )
                    {
                        boolean changed = false;
                        if ( ( fileName != null ) && ( fileName.length() > 0 ) )
                        {
                            if ( !fileName.equals( currentFileName ) )
                            {
                                // Nothing happens when no map is registered under the old file's
                                // name; changed stays false and no LOADED is sent.
                                AudioCacheMap mapToMerge = getMap( fileName );
                                if ( mapToMerge != null )
                                {
                                    mapToMerge.deleteListener = mapListener;
                                    mapToMerge.statusListener = mapStatusListener;
                                    // The map loaded from the old file absorbs the current entries
                                    // and becomes current, registered under the current file's
                                    // name, so both sets of entries continue under that name.
                                    if ( ( mapToMerge != currentMap ) && ( currentMap != null ) )
                                        mapToMerge.merge( currentMap );
                                    currentMap = mapToMerge;
                                    registerMap( currentFileName, currentMap );

                                    // The old file sits in app-private file storage and is deleted
                                    // asynchronously; the callback ignores the result.
                                    File file = getFileStreamPath( fileName );
                                    String path = file.getAbsolutePath();
                                    if ( file.exists() )
                                    {
                                        FileDeleteTask deleteTask = new FileDeleteTask(
                                                new FileDeleteTask.DeleteCallback()
                                                {
                                                    @Override
                                                    public void onDeleted( boolean success )
                                                    {
                                                    }
                                                } );
                                        deleteTask.execute( path );
                                    }
                                    // Marking it not found and dropping its registry entry keep
                                    // mergeAndDelete from loading the same file again.
                                    markNotFound( AudioCacheService.this, fileName );
                                    if ( cacheMaps != null )
                                        cacheMaps.remove( fileName );
                                    changed = true;
                                }
                            }
                        }

                        if ( changed )
                        {
                            // Stamping lastChangeTime makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded( fileName );
                        }
                    }
                    else
                    {
                        // A load that finishes after the selection moved to another file is
                        // ignored.
                        if ( fileName.equals( currentFileName ) )
                        {
                            // With initialize set, switchCache takes the map now registered under
                            // this name and merges the previous current map into it when they
                            // differ.
                            switchCache( fileName, true );
                            if ( fileName.equals( queuedFileName ) )
                                queuedFileName = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded( fileName );
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ( "com.example.djopusterbaruoffline.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.FILENAME" );
                // Loader CANCELLED, FILE_NOT_FOUND and ERROR are acted on only for the file
                // currently loading; stale results for other names are dropped.
                if ( ( fileName != null ) && fileName.equals( loadingFileName ) )
                {
                    broadcastCancelled( fileName );
                    loadingFileName = "";
                }
            }
            else if ( "com.example.djopusterbaruoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.FILENAME" );
                boolean mergeAndDelete = intent.getBooleanExtra( "com.example.djopusterbaruoffline.extra.MERGE_AND_DELETE", false );
                // During a merge, a missing file is marked so it is never requested again; merge
                // errors are ignored below and leave the file eligible for another try.
                if ( mergeAndDelete )
                {
                    markNotFound( AudioCacheService.this, fileName );
                }
                else
                {
                    if ( ( fileName != null ) && fileName.equals( loadingFileName ) )
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ( "com.example.djopusterbaruoffline.AudioCacheLoader.broadcast.ERROR".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.FILENAME" );
                boolean mergeAndDelete = intent.getBooleanExtra( "com.example.djopusterbaruoffline.extra.MERGE_AND_DELETE", false );
                if ( !mergeAndDelete )
                {
                    if ( ( fileName != null ) && fileName.equals( loadingFileName ) )
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each outcome is matched against savingFileName, frees that guard and then starts any load
     * that was waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.example.djopusterbaruoffline.AudioCacheSaver.broadcast.SAVED".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.FILENAME" );
                if ( ( fileName != null ) && fileName.equals( savingFileName ) )
                {
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction( "com.example.djopusterbaruoffline.AudioCache.broadcast.SAVED" );
                    savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    savedIntent.putExtra( "com.example.djopusterbaruoffline.extra.FILENAME", fileName );
                    // Forwarded as an AudioCache SAVED broadcast so clients learn the file was
                    // written, without listening to the saver service itself.
                    localBroadcastManager.sendBroadcast( savedIntent );

                    // Cleared before the queued load starts, so the next save request for any name
                    // goes through.
                    savingFileName = "";
                    if ( ( queuedFileName != null ) && ( queuedFileName.length() > 0 ) )
                    {
                        startLoader( queuedFileName );
                        queuedFileName = "";
                    }
                }
            }
            else if ( "com.example.djopusterbaruoffline.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.FILENAME" );
                if ( ( fileName != null ) && fileName.equals( savingFileName ) )
                {
                    broadcastCancelled( fileName );
                    savingFileName = "";
                    if ( ( queuedFileName != null ) && ( queuedFileName.length() > 0 ) )
                    {
                        startLoader( queuedFileName );
                        queuedFileName = "";
                    }
                }
            }
            else if ( "com.example.djopusterbaruoffline.AudioCacheSaver.broadcast.ERROR".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.example.djopusterbaruoffline.extra.FILENAME" );
                if ( ( fileName != null ) && fileName.equals( savingFileName ) )
                {
                    broadcastError();
                    savingFileName = "";
                    if ( ( queuedFileName != null ) && ( queuedFileName.length() > 0 ) )
                    {
                        startLoader( queuedFileName );
                        queuedFileName = "";
                    }
                }
            }
        }
    }
}
