package com.dalvitix.dev27.drmylesmunroe;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both listener types for
 * AudioListAdapter, so the adapter reports row taps to onItemClick and context menu requests to
 * onCreateContextMenu with a track index.
 */
public class Radio184720 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener {
    /**
     * Being static, one Feature helper is shared by every instance of this activity;
     * isFeatureEnabled passes it this activity and the key "none".
     */
    private static AndromoActivity.Feature helper = new AndromoActivity.Feature();
    /**
     * Obtained in onCreate, before onStart registers any receiver through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A null receiver field means it is not registered: onStart registers only when the field is
     * null and onStop unregisters and nulls it, so each start and stop pair registers once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** {@inheritDoc} */
    @Override
    protected final boolean isFeatureEnabled() {
        // The result comes from the shared static helper rather than from any state of this
        // instance.
        return helper.isEnabled(this, "none");
    }

    /** {@inheritDoc} */
    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** {@inheritDoc} */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio184720_activity_title);
    }

    /** {@inheritDoc} */
    @Override
    protected final String getAnalyticsCategory() {
        // The same "Radio" string is the category in every Analytics call made by this activity.
        return "Radio";
    }

    /** {@inheritDoc} */
    @Override
    protected final void setContentLayout() {
        // The audio_main layout must provide the music_controls stub, the recycler and the
        // contentAdLayout views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first so that setContentLayout has installed audio_main before any
        // findViewById call below.
        super.onCreate(savedInstanceState);
        // Fetched here because onStart, which always runs after onCreate, registers its receivers
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActionBarTitle(R.string.Radio184720_activity_title);
        // The ViewStub puts the radio controls in place. NO_ID keeps the id from the radio_controls
        // layout on the inflated root, and applyControlColors looks that root up by
        // R.id.music_controls as a LinearLayout.
        ViewStub music_controls = findViewById(R.id.music_controls);
        // A null stub means the layout has no controls slot, so the inflation is skipped and the
        // buttons below stay null.
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id it has inside radio_controls, which
            // applyControlColors relies on.
            music_controls.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the hierarchy; a null result leaves the stub hidden
            // instead of taking space.
            if (music_controls.inflate() == null) {
                music_controls.setVisibility(View.GONE);
            }
        }
        // These lookups must come after the stub inflation, because the play, pause and stop
        // buttons live in radio_controls; each button found is wired to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip re-measuring itself on each update.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because savePosition reads the first visible row
        // from it and updateAdapter scrolls it back to the saved row.
        recyclerView.setLayoutManager(layoutManager);

        // True when the track info dialog was showing or being prepared
        boolean trackInfoPending;
        // Each key read here is written under the same name in onSaveInstanceState, so a rename on
        // one side must be made on the other.
        if (savedInstanceState != null) {
            // trackInfoPending starts as whether the info dialog was open and becomes true as well
            // when a load was still in progress.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A saved trackInfoItem means the progress dialog was loading info when the state was
            // saved; the flag forces the playlist reload below to use a maximum age of zero.
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing scroll key gives 0, so the dialog text starts at the top unless a position
            // was saved while the dialog showed.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored text is pushed straight into the title view so the status survives a
            // rotation even before the audio service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags control the refresh menu item and the playlist mode, so they must
            // survive recreation along with the rest of the state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // AutoPlayTrack defaults to -1, meaning no track; updateAdapter and onServiceConnected
        // play a non-negative index and reset the field to -1 so it is used once.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstTrack = false;
        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will still reach PlaylistManagerReceiver once onStart registers it.
        if (Radio184720_PlaylistManager.isLoadingOrExpanding(this)) {
            // A fresh launch recomputes expandability from the resource arrays, while a recreated
            // activity keeps the restored value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio184720_track_types,
                        R.array.Radio184720_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows progress here; the spinner is stopped by the
            // PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
            if (Radio184720_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio184720_track_types,
                    R.array.Radio184720_track_files);
            // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
            // PlaylistManagerReceiver installs the playlist or starts an expansion; DAY_IN_MILLIS
            // is 86,400,000 ms.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at once while track info is involved, otherwise only when older than a day
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that is not expandable is built synchronously from the four parallel
                // resource arrays, so the list is filled before onCreate returns.
                Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist builds its playlist with this same id string.
                builder.id = "Radio184720/radio_playlist_355860_214224_184720";
                builder = builder.addTracks(this,
                        R.array.Radio184720_track_files,
                        R.array.Radio184720_track_titles,
                        R.array.Radio184720_track_descriptions,
                        R.array.Radio184720_track_types);
                // Repeat starts OFF here and in expandPlaylist, while shuffle comes from
                // getShuffleMode; with no playlist and no service yet that gives SEQUENTIAL.
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                currentPlaylist = builder.build();
                // updateAdapter creates the adapter the first time; audioService is still null at
                // this point, so any auto-play waits for onServiceConnected.
                updateAdapter();
            }
        }

        // The hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display once, at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor for the toolbar theme's default text color.
        applyThemeColor(-1);
    }

    /** If parameter is -1, applies the default for the theme. */
    private void applyThemeColor(int color) {
        // -1 selects the theme default; since -1 is also the ARGB value of opaque white, white
        // cannot be requested through this parameter.
        if (color == -1) {
            int toolbar_theme = ThemeUtils.getThemeAttribute(this,
                    R.attr.toolbar_theme);
            // A zero attribute means the theme defines no toolbar theme, so themeColor keeps its
            // previous value, which at first is the field's initial value.
            if (toolbar_theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
            }
        } else {
            themeColor = color;
        }
        // blendedColor starts equal to themeColor and is replaced by a blend with the toolbar
        // theme only when that theme exists.
        blendedColor = themeColor;
        int toolbar_theme = ThemeUtils.getThemeAttribute(this,
                R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            blendedColor = ThemeUtils.getBlendedTextColor(ThemeUtils.getThemedContext(this, toolbar_theme),
                            themeColor);
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its pixels with themeColor; a view
        // missing from the layout is skipped.
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // The title and elapsed time text take the same color as the icons.
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        ImageView stopImage = findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final void applyControlColors(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls background untouched; the foreground is passed
        // on, where -1 again means the theme default.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            // The cast works because onCreate inflated radio_controls with NO_ID, so its root,
            // expected to be a LinearLayout, keeps the music_controls id.
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere takes
        // effect on return.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags stop a second bind while one is pending or active; serviceBinding is cleared
        // in onStop only when the service was bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Start service
            Intent intent = new Intent(
                    "com.sampledev.dev27.drmylesmunroe.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The value 3 sent here is the same one this activity writes to
            // audioService.playerType wherever it hands the service a playlist.
            intent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; audioService stays null
            // until audioConnection.onServiceConnected runs.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheConnection sets cacheBound and starts a CacheSyncTask once the cache service
            // connects.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.dev27.drmylesmunroe.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sampledev.dev27.drmylesmunroe.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sampledev.dev27.drmylesmunroe.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sampledev.dev27.drmylesmunroe.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sampledev.dev27.drmylesmunroe.broadcast.ERROR");
            // An intent carrying CATEGORY_DEFAULT matches this filter only if the filter lists
            // that category, so it is added to each filter here.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Ringtone results come from SetRingtoneService, which setAsSound starts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.dev27.drmylesmunroe.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.sampledev.dev27.drmylesmunroe.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // These actions cover every outcome of the load, save and expand requests this activity
        // sends to the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.dev27.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sampledev.dev27.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sampledev.dev27.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sampledev.dev27.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sampledev.dev27.drmylesmunroe.Radio184720.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Without a bound service this does nothing; onServiceConnected calls it again once
        // audioService is set.
        refreshNowPlaying();
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestart() {
        // onRestart runs only after onStop, so the playlist is re-checked each time the activity
        // comes back from the background.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            // EXPANDED triggers a fresh expansion, SAVED triggers a load that accepts a file up to
            // a day old, and any other state is left alone.
            PlaylistState playlistState = Radio184720_PlaylistManager.getStatus(this);
            if (playlistState == PlaylistState.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistState.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        // The list position is written on every pause so that updateAdapter can scroll back to it
        // when the adapter is next set up.
        super.onPause();
        // Save state when paused so we can pick up from the same place next time
        savePosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    /** {@inheritDoc} */
    @Override
    public final void reloadAds() {
        super.reloadAds();

        // The banner is loaded into the same container that onCreate used.
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        // Teardown mirrors onStart: save, cancel, unbind, unregister, then drop cached views.
        super.onStop();

        // No save is started while the manager is still saving or expanding, since the expansion
        // was told to save its result.
        if (playlistExpandable && !Radio184720_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the sync loop at its next check and suppresses onPostExecute, so it
        // does not touch a stopped activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is reset only here, together with serviceBound, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Each receiver field is nulled after unregistering so that onStart registers a new one
        // next time.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing trackTitle makes the next refreshNowPlaying fetch the title view again and
        // re-apply the service's now playing text.
        trackTitle = null;
        seekBar = null;
        // Collapses the refresh action view but keeps the refresh menu item itself.
        stopRefreshing();
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        // A running track info loader is cancelled so its callback does not post dialog work after
        // the activity is gone.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        // Dropping the service reference lets the activity be collected; bindings were already
        // released in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the Activity is being recreated for a configuration change rather than finished.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is set here and cleared again in onPause.
        retainingInstance = true;
        //noinspection deprecation
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a track info load is in progress; onCreate treats its
        // presence as a pending load.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog is showing;
        // otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // These flags let the refresh item and the expandable mode survive recreation without
        // asking the manager again.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText is whatever setTrackTitle last received, so the title line comes back
        // unchanged after recreation.
        outState.putString("StatusText", statusText);
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays; the result
     * arrives as a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.sampledev.dev27.drmylesmunroe.Radio184720.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio184720_PlaylistManager.class);
        // No tracks are added to this builder; the manager receives a playlist carrying the id and
        // modes before the service is started.
        Playlist.Builder builder = new Playlist.Builder(
                this);
        builder.id =
                "Radio184720/radio_playlist_355860_214224_184720";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // This must happen before startService so the manager already holds the playlist when it
        // handles the intent.
        Radio184720_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.sampledev.dev27.drmylesmunroe.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio184720_track_files);
        intent.putExtra("com.sampledev.dev27.drmylesmunroe.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio184720_track_titles);
        intent.putExtra("com.sampledev.dev27.drmylesmunroe.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio184720_track_descriptions);
        intent.putExtra("com.sampledev.dev27.drmylesmunroe.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio184720_track_types);
        intent.putExtra("com.sampledev.dev27.drmylesmunroe.PlaylistManager.extra.FILENAME",
                "Radio184720_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.sampledev.dev27.drmylesmunroe.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner stays until the expand or error broadcast calls stopRefreshing.
        startRefreshing();
    }

    /**
     * Sets up or refreshes the list for currentPlaylist, restores the scroll position and starts
     * any pending auto-play; with no recycler it does nothing.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its context and as both
        // listeners; later calls only swap in the new playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_radio184720);
            recyclerView.setAdapter(adapter);
        } else {
            ((AudioListAdapter) adapter).setPlaylist(currentPlaylist);
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The saved index comes from savePosition and defaults to row 0.
            int firstPosition = preferences.getInt(pref_key_list_index, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
        // Auto-play needs both a playlist and a bound service; otherwise the pending index stays
        // for onServiceConnected.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean queueSet = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on another queue;
                // paused on this same playlist, the user's pause is respected. Either way the
                // request is consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !queueSet)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrack = false;
            } else if (playFirstTrack) {
                boolean queueSet = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !queueSet)) {
                    playTrack(0);
                }
                playFirstTrack = false;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics is recorded only for taps that reached playTrack.
        Analytics.trackEvent("Radio",
                "Play",
                "Radio184720");
    }

    /**
     * Selects trackIndex in the playlist, hands the playlist to the service and asks it to play
     * that index; without a bound service only the selection changes.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        // The item is fetched through the adapter, and a missing item ends the call before the
        // service is touched.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((AudioListAdapter) adapter).getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // The service receives the whole playlist before the play intent so the index in the
            // intent refers to this playlist.
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            // Restoring the old position is switched off so the chosen track plays from its start.
            audioService.setRestorePosition(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing trackTitle makes refreshNowPlaying show the new track's text.
            trackTitle = null;
            // audioService can stay non-null while serviceBound is false, because
            // onServiceDisconnected clears only the flag; then the play intent itself is used to
            // bind again, and onServiceConnected refreshes the display.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshNowPlaying();
            }
        }
    }

    /**
     * A named preferences file holds the repeat and shuffle modes, separate from getPreferences,
     * where savePosition keeps the list position and player state.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.sampledev.dev27.drmylesmunroe.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and to the playlist shown, stores it by enum name and
     * toasts the message when one is given; a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notificationString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                //noinspection deprecation
                editor.commit();
            }
        }
        if (notificationString != null && notificationString.length() > 0) {
            showToast(notificationString);
        }
    }

    /**
     * Sets the mode directly on both the playlist shown and the service's queue object, which may
     * be separate instances, then persists and announces it like setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notificationString) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        Playlist queue = null;
        if (audioService != null) {
            queue = audioService.getPlaylist();
        }
        if (queue != null) {
            queue.shuffleMode = mode;
        }
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                //noinspection deprecation
                editor.commit();
            }
        }
        if (notificationString != null && notificationString.length() > 0) {
            showToast(notificationString);
        }
    }

    /**
     * Returns the shuffle mode of this playlist, else of the service's queue, else sequential.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if (currentPlaylist != null) {
            shuffleMode = currentPlaylist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, and the playlist's player state and current index when
     * there is a playlist; nothing is stored without a layout manager.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0 so updateAdapter scrolls to the top.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(pref_key_list_index, firstPosition);
                    if (currentPlaylist != null) {
                        editor.putString(pref_key_player_state, currentPlaylist.playerState.name());
                        editor.putInt(pref_key_current_track, currentPlaylist.getCurrentIndex());
                    }
                    //noinspection deprecation
                    editor.commit();
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar or removed depending on showShareOption; the
        // refresh item exists only when the playlist can be refreshed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // refreshItem is kept so startRefreshing and stopRefreshing can expand and collapse
            // its action view.
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh that began before the menu existed set startProgressWhenReady, so its
            // spinner starts now.
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            // A null refreshItem makes startRefreshing defer instead of touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.finishOptionsMenu(inflater, menu);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns true for the items handled here and otherwise defers to the base class.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt so updateAdapter can
                // scroll back to it.
                savePosition();
                expandPlaylist();

                Analytics.trackEvent("Radio",
                        "Refresh",
                        "Radio184720");

                Analytics.logEvent("Radio", "Refresh", null);

                handled = true;
                break;
            case R.id.share:
                // The shared text comes first from the service's now playing text and link, then
                // from the selected playlist item, and finally from a generic title.
                String playbackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so the share never says the user is
                    // listening to no track.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        playbackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    // A linked item adds its uri after a space; for example a now playing text
                    // plus a link gives the formatted listening_to text, a space and the uri.
                    if (item != null && item.hasLink()) {
                        if (playbackDescription.length() > 0) {
                            playbackDescription = playbackDescription + " ";
                        }
                        playbackDescription = playbackDescription + item.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    playbackDescription =
                            describeItem(currentPlaylist.getCurrentItem());
                }
                // An empty description at this point falls back to TrackNames.getTitle for
                // currentTrack.
                if (playbackDescription.length() == 0) {
                    playbackDescription = getString(R.string.listening_to,
                            TrackNames.getTitle(this, currentTrack));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playbackDescription);
                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                // The stop action is sent to the service's own class, so the intent goes to the
                // running service.
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * True only when the service's queue and the playlist shown are the same playlist by
     * isSamePlaylist; broadcast handling and the prev and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /** {@inheritDoc} */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // The menu group id encodes the action and the item id carries the track index, which
        // onContextItemSelected decodes; no menu is built for an invalid index.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = currentPlaylist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens track info and appears only when the playlist returns an item for the
            // index.
            menu.add(6,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone radio as well as the flag.
        if (canSetRingtone && hasPhoneService()) {
            menu.add(1,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(2,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(3,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_share);
        }
        // 11 download and play and 12 download, 13 cancel the download or 19 delete it, by the
        // item's state in the bound cache service.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream() && audioCacheService != null) {
            // The cache service's entry for the uri decides which download actions are offered.
            CacheItem cacheItem = audioCacheService.getCacheItem(item.uri);
            if (cacheItem.state == CacheItem.CacheState.QUEUED ||
                    cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.downloaded) {
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no track index, so the base class handles it.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean handled = false;

        switch (menuItem.getGroupId()) {
            case 6:
                // Show track info
                if (this.currentPlaylist != null) {
                    // Storing the item before showDialog(3) lets onPrepareDialog pick it up and
                    // start the matching loader.
                    AudioItem item = this.currentPlaylist.getItem(itemId);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            case 1:
                if (canSetRingtone) {
                    // Write-settings access is checked first; if it is missing the user is sent to
                    // system settings and onActivityResult continues with the storage check.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, itemId);
                    } else {
                        checkWriteSettingsPermission(1, itemId);
                    }
                }
                handled = true;
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, itemId);
                    } else {
                        checkWriteSettingsPermission(2, itemId);
                    }
                }
                handled = true;
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, itemId);
                    } else {
                        checkWriteSettingsPermission(3, itemId);
                    }
                }
                handled = true;
                break;
            case 4:
                if (canShare) {
                    // intent stays null unless the item exists, so a failed lookup shows a toast
                    // and starts no activity.
                    Intent intent = null;
                    if (this.currentPlaylist != null) {
                        AudioItem item = this.currentPlaylist.getItem(itemId);
                        if (item != null) {
                            String text = describeItem(item);
                            // describeItem wraps its text in listening_to, so the fallback applies
                            // only when the formatted string itself is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        TrackNames.getTitle(this, this.currentTrack));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            case 11:
                // Download the track and play it when the download completes
                if (this.currentPlaylist != null) {
                    AudioItem item = this.currentPlaylist.getItem(itemId);
                    // Live streams and items that cannot be downloaded are skipped without a
                    // message.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // With flag 0, an existing PendingIntent that has an equal intent and the
                        // same request code is returned with its old extras. Fresh codes from
                        // IdGenerator keep each download's play and load intents separate.
                        int requestCode = IdGenerator.next();
                        Playlist audioQueue = this.currentPlaylist;
                        String trackName = item.title;
                        // The play intent fires only after the download completes and carries
                        // everything needed to find and play the track without this activity.
                        Intent playIntent = new Intent(
                                "com.sampledev.dev27.drmylesmunroe.audio.action.PLAY",
                                null,
                                Radio184720.this,
                                AudioService.class);
                        playIntent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.PLAYER_TYPE", 3);
                        if (audioQueue != null) {
                            playIntent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.PLAYLIST_ID",
                                    audioQueue.id);
                        }
                        // The action prefix lets the service address this radio's playlist
                        // manager.
                        playIntent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio184720_PlaylistManager.getActionPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.TITLE", trackName);
                        }
                        // The load intent is wrapped as a PendingIntent so the service can reload
                        // this radio's saved playlist before playing.
                        Intent loadIntent =
                                Radio184720_PlaylistManager.createLoadIntent(this,
                                        "Radio184720_playlist.json");
                        playIntent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode,
                                playIntent,
                                0);
                        // A null PendingIntent means the play request could not be built, which is
                        // reported as an error and skips the download.
                        if (autoPlayIntent != null) {
                            // When bound, the cache service is called directly; otherwise a
                            // DOWNLOAD intent with the same uri, auto-play flag and intent starts
                            // it.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(
                                        item.uri,
                                        false,
                                        true,
                                        autoPlayIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.sampledev.dev27.drmylesmunroe.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }

                            Analytics.trackEvent("Radio",
                                    "Play",
                                    "Radio184720");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            case 12:
                // Download the track
                if (this.currentPlaylist != null) {
                    AudioItem item = this.currentPlaylist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false
                        // queues the same download.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.sampledev.dev27.drmylesmunroe.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            case 13:
                // Cancel the download
                if (this.currentPlaylist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; without one the item is left
                    // alone.
                    AudioItem item = this.currentPlaylist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                handled = true;
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the track through playTrack.
                playTrack(itemId);

                Analytics.trackEvent("Radio",
                        "Play",
                        "Radio184720");

                handled = true;
                break;
            case 16:
                // Pause
                if (audioService != null && this.currentPlaylist != null) {
                    // Pause acts only when the service is playing this playlist and the chosen row
                    // is its current track.
                    boolean pauseCurrent =
                            this.currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            this.currentPlaylist.isCurrentIndex(itemId);
                    if (pauseCurrent) {
                        audioService.playerType = 3;
                        audioService.setRestorePosition(false);
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                handled = true;
                break;
            case 17:
                // Stop
                if (audioService != null && this.currentPlaylist != null) {
                    // Stop uses the same check as pause, so stopping another row has no effect.
                    boolean stopCurrent =
                            this.currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            this.currentPlaylist.isCurrentIndex(itemId);
                    if (stopCurrent) {
                        audioService.playerType = 3;
                        audioService.setRestorePosition(false);
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                handled = true;
                break;
            case 18:
                // Clear the saved progress
                if (audioService != null && this.currentPlaylist != null) {
                    // The saved progress is cleared in the cache for any row, and the live
                    // position is also reset when the row is the track now playing.
                    boolean isPlayingCurrent =
                            this.currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            this.currentPlaylist.isCurrentIndex(itemId);
                    boolean refreshAdapter = false;
                    if (isPlayingCurrent) {
                        audioService.playerType = 3;
                        audioService.setRestorePosition(false);
                        audioService.setPosition(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    this.currentPlaylist.getUri(itemId),
                                    0
                            );
                        }
                        refreshAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                this.currentPlaylist.getUri(itemId),
                                0
                        );
                        refreshAdapter = true;
                    }
                    // A full redraw lets each row show its cleared progress.
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case 19:
                // Delete the downloaded file
                if (this.currentPlaylist != null) {
                    AudioItem item = this.currentPlaylist.getItem(itemId);
                    if (item != null) {
                        // Without a bound cache service, a DELETE intent asks the service to
                        // remove the file.
                        if (audioCacheService != null) {
                            audioCacheService.removeFromCache(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.sampledev.dev27.drmylesmunroe.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.FROM_URI",
                                    item.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets a track as ringtone, notification or alarm once storage access is granted, remembering
     * the request in pendingType and pendingTrack while the permission flow runs.
     */
    private void checkStoragePermission(int groupId, final int position) {
        pendingType = groupId;
        pendingTrack = position;

        // Check if we are allowed to write to external storage
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If we don't have permission, show the reason and request that the user grants access.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains first;
            // OK asks for the permission and Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType, which equals the group
                                        // id (1 to 3), so onRequestPermissionsResult can pick the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Radio184720.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                // The result arrives in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
            }
        } else {
            // Permission is granted, do file stuff
            switch (groupId) {
                // Group ids 1, 2 and 3 map to the ringtone, notification and alarm types; other
                // ids do nothing.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is done, so nothing is left pending.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * The same listener serves both buttons; the which argument tells them apart, and
     * cancelListener covers back or an outside touch.
     */
    private void showConfirmDialog(String sMessage,
                                   DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(sMessage)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the group ids from checkStoragePermission, and pendingTrack
        // still holds the track chosen when the request began.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default :
                // Other request codes belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not.
        pendingType = -1;
        pendingTrack = -1;
    }

    private void checkWriteSettingsPermission(int groupId, final int position) {
        // The request is kept so onActivityResult can continue it after the user returns from
        // system settings.
        pendingType = groupId;
        pendingTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen for this app
                                // directly.
                                intent.setData(Uri.parse("package:com.sampledev.dev27.drmylesmunroe"));
                                // Request code 50 is the one onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * Before Android M (API 23) there is no write-settings permission to grant, so access is
     * assumed.
     */
    private boolean canWriteSettings() {
        boolean canOpen = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canOpen = Settings.System.canWrite(this);
        }
        return canOpen;
    }

    /**
     * Fills the trackInfo fields for a live stream from its metadata and shows the info dialog;
     * the item and metadata are final because a posted Runnable uses them.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastMetadata metadata) {
        // The loader and pending item are cleared first so a state save no longer reports a load
        // in progress.
        trackInfoLoader = null;
        trackInfoItem = null;
        // The dialog work is posted to the handler's thread, since this can be called from a
        // background task's listener.
        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    // removeDialog discards the progress dialog so the next showDialog(3) builds
                    // and prepares it again.
                    removeDialog(3);
                    // The metadata is compared by identity with ShoutcastMetadata.empty(); either
                    // that or null gives a title-only display.
                    if (metadata != null &&
                            metadata != ShoutcastMetadata.empty()) {
                        String linesep = System.getProperty("line.separator");
                        // A song title is appended after a blank line, so the text reads item
                        // title, empty line, current song.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + linesep + linesep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus reads as online; the block lists listeners,
                        // peak, maximum and bitrate on separate lines.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + linesep
                                + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                                + linesep
                                + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + linesep
                                + getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + linesep
                                + getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Empty artist, album and year make onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the view
                    // and a state save records the open dialog.
                    showingTrackInfo = true;
                    showDialog(2);
                    // The event label depends only on hasNewInfo for the item's uri.
                    if (hasNewInfo(item.uri)) {
                        Analytics.logEvent("Radio",
                                "Show Track Info",
                                "Valid 7.html");
                    } else {
                        Analytics.logEvent("Radio",
                                "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBad7Html; a null uri or a match gives
     * false.
     */
    private boolean hasNewInfo(String sourceUrl) {
        boolean hasNewInfo = false;
        if (sourceUrl != null &&
                !sourceUrl.equals(lastBad7Html)) {
            hasNewInfo = true;
        }
        return hasNewInfo;
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Managed dialogs: the framework calls this once per id until removeDialog, and
        // onPrepareDialog before each showing.
        switch (id) {
            case 2 :
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears showingTrackInfo so a saved state does
                                // not bring it back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3 :
                // An indeterminate spinner stands in while track info loads; the loaders remove it
                // before showing dialog 2.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader and removes the dialog so the next request
                        // starts a fresh load.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default :
                // Other dialog ids are handled by the base class.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing, including the re-show after recreation, so the view is
        // refilled from the fields restored in onCreate.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Sections are filled only while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section has a heading, a divider line and a text view, all shown when the
                // value is non-empty and all hidden otherwise.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restoring the scroll position is posted because before layout the scroll
                        // view has no content height to scroll into.
                        final ScrollView scrollView = trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                /** {@inheritDoc} */
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For id 3 the pending item decides which loader to start.
            final AudioItem item = trackInfoItem;
            // With no item to load, the progress dialog is swapped for the info dialog showing the
            // fields already held; the swap is posted to run after this prepare call.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
                Analytics.logEvent("Radio",
                        "Show Track Info",
                        "Error (AudioItem null)");
                return;
            }
            // Live streams get stream metadata, other tracks get tag info through TrackInfoLoader.
            if (item.type.isLiveStream()) {
                // Metadata is fetched only when hasNewInfo says the uri is not the one stored in
                // lastBad7Html; otherwise the dialog shows the title alone.
                if (hasNewInfo(item.uri)) {
                    trackInfoItem = item;
                    MetadataTask metadataTask = new MetadataTask(new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(ShoutcastMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    });
                    // Kept in trackInfoLoader so the cancel listener and onDestroy can stop it.
                    trackInfoLoader = metadataTask;
                    metadataTask.execute(item.uri);
                } else {
                    showTrackInfo(item, ShoutcastMetadata.empty());
                }
            } else {
                // trackInfoItem stays set while loading, which onSaveInstanceState records as a
                // pending load.
                trackInfoItem = item;
                TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album,
                                                  final String artist, final String year) {
                        // The loader and item are cleared before the UI work is posted, matching
                        // showTrackInfo.
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // An empty or null tag title falls back to the playlist title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // The live stream section is emptied, so it stays hidden for
                                    // files.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are read through a file descriptor from the APK; other items are loaded
                // by uri.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoLoader = assetInfoTask;
                    try {
                        String fileStem = item.uri;
                        String assetDir = currentPlaylist != null ? currentPlaylist.assetFolder : null;
                        // A set asset folder is put in front of the uri; for example uri song.mp3
                        // in folder audio opens audio/song.mp3.
                        if (assetDir != null && !"".equals(assetDir)) {
                            fileStem = assetDir + "/" + fileStem;
                        }
                        assetInfoTask.execute(getAssets().openFd(fileStem));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the loader is dropped and the dialog shows title and
                        // description only, because null metadata takes the title-only path in
                        // showTrackInfo.
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                } else {
                    // Kept in trackInfoLoader so it can be cancelled like the other loaders.
                    TrackInfoTask trackInfoTask = new TrackInfoTask(callback);
                    trackInfoLoader = trackInfoTask;
                    trackInfoTask.execute(item.uri);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Code 50 is the write-settings screen opened by checkWriteSettingsPermission; the result
        // code is ignored and the permission itself is checked again.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With both pending values still set, the storage check continues the original
                // request.
                if (pendingType != -1 && pendingTrack != -1) {
                    checkStoragePermission(pendingType, pendingTrack);
                }
            } else {
                // Still without access, the request is dropped.
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device counts as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager leaves the result true.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null &&
                telephonyManager.getPhoneType() ==
                        TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * Checks storage, the item and its type, then hands the track to SetRingtoneService, whose
     * broadcasts go to SetRingtoneReceiver; each failure shows a specific toast.
     */
    private void setAsSound(int position, int ringtoneType) {
        // Check to see if we have external storage
        boolean mExternalStorageAvailable;
        String state = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state counts as usable storage.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else {
            mExternalStorageAvailable = false;
        }
        if (mExternalStorageAvailable) {
            if (this.currentPlaylist != null) {
                // An invalid index is treated like a missing item and reported as such.
                AudioItem item = this.currentPlaylist.isValidIndex(position) ?
                        this.currentPlaylist.getItem(position) : null;
                if (item != null) {
                    // A live stream has no file that could become a sound, so the sound type is
                    // named in the error.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // allowed without one.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.sampledev.dev27.drmylesmunroe.SetRingtoneService.AUDIO_ITEM", item);
                        // The asset folder lets the service locate asset tracks the same way
                        // onPrepareDialog does.
                        setRingtone.putExtra("com.sampledev.dev27.drmylesmunroe.SetRingtoneService.AUDIO_FOLDER",
                                this.currentPlaylist.assetFolder);
                        setRingtone.putExtra("com.sampledev.dev27.drmylesmunroe.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String typeName = null;
        // Only the three RingtoneManager types used in this activity have names; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE : typeName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION :
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private String describeItem(AudioItem item) {
        // Describes the track by its title with album, artist and year if given, plus its link
        String trackTitle = "";
        // A null item leaves trackTitle empty and the result is listening_to formatted with an
        // empty string.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses separated by commas; for example title Song, no album,
                // artist Band, year 1999 gives Song (Band, 1999).
                if (hasAlbum || hasArtist || hasYear) {
                    String infoString = title + " (";
                    if (hasAlbum) {
                        infoString = infoString + album;
                        if (hasArtist) {
                            infoString = infoString + ", " + artist;
                        }
                        if (hasYear) {
                            infoString = infoString + ", " + year;
                        }
                    } else if (hasArtist) {
                        infoString = infoString + artist;
                        if (hasYear) {
                            infoString = infoString + ", " + year;
                        }
                    } else if (hasYear) {
                        infoString = infoString + year;
                    }
                    title = infoString + ")";
                }
                if (item.hasLink()) {
                    // With a link the uri follows after a space, as in Song (Band, 1999) and then
                    // the uri.
                    trackTitle = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    trackTitle = title;
                }
            } else {
                // Without a title the uri alone is used; with neither the text stays empty.
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Called when a view is clicked.
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Each branch needs audioService or currentPlaylist and does nothing or shows a toast
        // without them.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist first so the play intent's index refers to
                // it.
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Radio184720.this,
                        audioService.getClass());
                // Play resumes at the playlist's current index, or index 0 when there is no
                // playlist.
                int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.PLAYER_TYPE", 3);
                startService(intent);

                Analytics.trackEvent("Radio",
                        "Play",
                        "Radio184720");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Only when the service plays this playlist does the button control playback;
            // otherwise it just moves the selection in the list.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else {
                if (currentPlaylist != null) {
                    // A local next uses the MANUAL trigger and only redraws the rows; nothing
                    // starts playing.
                    currentPlaylist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {

            // SEQUENTIAL switches to SHUFFLE and any other mode switches back to SEQUENTIAL, each
            // with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; without a playlist it
            // starts from OFF.
            Playlist.RepeatMode mode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF :
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK :
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS :
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * The override has no body and does not call the base class.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True while the info dialog is meant to be visible; saved and restored with the instance
     * state.
     */
    boolean showingTrackInfo;
    /**
     * Read from the dialog's scroll view on save and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /*
     * Track info shown in the track info dialog, kept here so it survives restarts
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    /*
     * The AudioItem we are getting track info from
     */
    AudioItem trackInfoItem;

    /*
     * Loads the track info in the background
     */
    TrackInfoLoader trackInfoLoader;

    /**
     * Compared with a track's uri in hasNewInfo and kept in the instance state; volatile makes a
     * write from one thread visible to reads on another.
     */
    volatile String lastBad7Html;

    /**
     * Key for the playlist's current index, written by savePosition into getPreferences.
     */
    private static final String pref_key_current_track = "currentTrack";

    /*
     * The playlist shown in the list
     */
    private Playlist currentPlaylist;

    /*
     * Keeps track of the position in the list
     */
    private static final String pref_key_list_index = "listIndex";

    /**
     * Key for the playlist's player state name, written by savePosition.
     */
    private static final String pref_key_player_state = "playerState";

    /*
     * If true, the playlist is loaded and expanded in the background by the PlaylistManager
     */
    private boolean playlistExpandable;

    /*
     * Play the first item once the playlist is ready
     */
    private boolean playFirstTrack;

    /*
     * Set when the Activity is being recreated rather than finished
     */
    private boolean retainingInstance;

    /*
     * RecyclerView for displaying the items
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by updateAdapter for scrolling and by savePosition for reading the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null when the refresh item was
     * removed.
     */
    private MenuItem refreshItem;

    /*
     * Start the refresh progress once the refresh menu item exists
     */
    private boolean startProgressWhenReady;

    /*
     * Whether the menu shows a refresh action
     */
    private boolean needRefreshAction;

    /*
     * The sound type awaiting a permission, used in ringtone code so we don't have to
     * keep passing the value around.
     */
    private int pendingType = -1;

    /**
     * Passed to TrackNames.getTitle when a share text needs a fallback title.
     */
    int currentTrack = -1;

    /*
     * The track awaiting a permission to be set as a sound
     */
    private int pendingTrack = -1;

    /**
     * Refreshed from the player preference in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /*
     * We display messages using a single Toast that gets created the first time
     * it is needed and reused thereafter with the text changed
     */
    private Toast toast = null;

    /*
     * controlsColor is the color used for the background of controls
     */
    private int controlsColor;

    /*
     * themeColor is the color used for text and icons, blendedColor is its blend with the toolbar theme
     */
    private int themeColor = -536870913;
    /**
     * Set together with themeColor in applyThemeColor.
     */
    private int blendedColor = -536870913;

    /**
     * Created in onCreateDialog for id 2 and reused while that dialog exists.
     */
    private View trackInfoView;

    /*
     * Binds to AudioService for state and can get track info from it
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
     * is true from the bind call until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context menu entries onCreateContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean canSetRingtone = false;

    private boolean canSetNotification = false;

    private boolean canSetAlarm = false;

    private boolean canShare = true;

    private boolean showShareOption = true;

    /*
     * Blink state for the time elapsed indicator
     */
    private boolean blinkOn = false;

    /*
     * We use handler to post Runnables to the UI thread
     */
    private final Handler handler = new Handler();

    /*
     * Track to play once the service is connected, -1 for none
     */
    private int autoPlayTrack = -1;

    /**
     * Set from the display in onCreate, -1 until then.
     */
    private int rotation = -1;

    /*
     * The audioCacheService object
     */
    private boolean cacheBound;
    /**
     * Set in cacheConnection; the menu and download code fall back to intents when it is null.
     */
    private AudioCacheService audioCacheService;

    /*
     * The task used to sync the cache with the playlist
     */
    private CacheSyncTask cacheSyncTask;

    private ShoutcastMetadataObserverHolder cacheStatusObserver;

    /*
     * Defines callbacks for audio service binding and unbinding
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its IBinder gives direct access to it
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            // The flag is set before refreshNowPlaying and playTrack run, since playTrack rebinds
            // when it is false.
            serviceBound = true;
            refreshNowPlaying();
            // A paused service on this playlist starts the blinking elapsed time at once.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A service with a non-empty queue for the same playlist keeps its instance, which
                // is adopted here so the list and the service share index and state.
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        // Show the service's copy of our playlist
                        currentPlaylist = playlist;
                        audioService.playerType = 3;
                        audioService.setRestorePosition(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // A null or empty queue gets this playlist; a non-empty queue for another
                    // playlist is left as it is.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setRestorePosition(false);
                }
                // A pending auto-play is handled here when the service connected after
                // updateAdapter had run.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference and playTrack rebinds
            // when it sees the flag false.
            serviceBound = false;
        }
    };

    /*
     * Defines callbacks for cache service binding and unbinding
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a LocalBinder whose serviceRef leads to the service instance.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then this radio's cache file is merged into
            // it, so the sync task below works on the merged entries.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio184720_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The activity is assigned before execute because doInBackground reads all its data
            // through radio.
            cacheSyncTask.radio = Radio184720.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The observer is dropped along with the connection.
            cacheStatusObserver = null;
        }
    };

    /*
     * Used as a timer task to blink the timeCurrent TextView
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkOn and swaps visibility, so the elapsed time shows and hides on
            // alternate ticks; paused playback starts it and other states stop it with the view
            // left visible.
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /*
     * Callback to update progress
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Update progress if playing
            if (audioService != null) {
                // Reads the position each tick and re-posts itself one second later while the
                // service plays; once playback stops it no longer reschedules.
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 means none is known, so 0:00 is shown.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormat.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Not using SeekBar
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(TimeFormat.format(currentPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // setTimeText above has just looked up timeCurrent, so the view exists
                        // here when the layout has one.
                        timeCurrent.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView timeCurrent;

    /*
     * TextView for displaying the track title or status
     */
    private TextView trackTitle;

    /*
     * Status Text for display
     */
    private String statusText;

    /*
     * SeekBar for progress
     */
    private SeekBar seekBar;

    /*
     * Registered in onStart() and unregistered in onStop() - listens for
     * state-changing broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the service plays another playlist, so another
            // playlist's state never changes these controls.
            String receiverAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.sampledev.dev27.drmylesmunroe.broadcast.STATE_CHANGED".equals(receiverAction)) {
                String playerStateString = intent
                        .getStringExtra("com.sampledev.dev27.drmylesmunroe.extra.STATE");
                // valueOf needs the extra to be the exact name of a State constant.
                AudioService.State newState = AudioService.State.valueOf(
                        playerStateString);

                switch (newState) {
                    case Playing: {
                        // Playing shows pause, stops the blink and makes sure the time is visible.
                        refreshNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                        // Paused shows play and blinks the elapsed time.
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the service's text at once and resets the progress
                            // to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop nulled it.
                        if (seekBar == null) {
                            seekBar = Radio184720.this.
                                    findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears the title unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sampledev.dev27.drmylesmunroe.broadcast.POSITION_CHANGED"
                    .equals(receiverAction)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra(
                            "com.sampledev.dev27.drmylesmunroe.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    // Not using SeekBar
                    int seekPosition = intent.getIntExtra(
                            "com.sampledev.dev27.drmylesmunroe.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.sampledev.dev27.drmylesmunroe.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(receiverAction)) {
                String text = intent
                        .getStringExtra("com.sampledev.dev27.drmylesmunroe.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Once stopped, the title is cleared
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.sampledev.dev27.drmylesmunroe.broadcast.ERROR".equals(receiverAction)) {
                // An error message replaces the title line and is saved with it as statusText.
                String errorMessage = intent.getStringExtra("com.sampledev.dev27.drmylesmunroe.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * The receiver is registered and unregistered with the others; its onReceive takes no
         * action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens for broadcasts from the PlaylistManager about loading, expanding and saving the
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receiverAction = intent.getAction();
            if ("com.sampledev.dev27.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(receiverAction)) {
                // Whether the service's queue follows the old playlist must be checked before
                // currentPlaylist is replaced below.
                boolean fixPlayQueue = false;
                if (audioService != null) {
                    Playlist queue = audioService.getPlaylist();
                    if (queue == null || queue.isSamePlaylist(currentPlaylist)) {
                        fixPlayQueue = true;
                    }
                }

                // The loaded playlist gets repeat OFF and the shuffle mode of the playlist it
                // replaces, read before the replacement.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio184720_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // syncQueue moves the service's current track into the new playlist and hands
                    // the playlist to the service.
                    syncQueue(currentPlaylist);

                    updateAdapter();
                    // The loaded playlist is written back through the manager right after it is
                    // shown.
                    savePlaylist();
                    if (fixPlayQueue) {
                        // fixPlayQueue is true only when audioService was non-null, so the service
                        // is present here.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    refreshNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.sampledev.dev27.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(receiverAction)) {
                // No saved playlist could be loaded, so expand it instead
                expandPlaylist();
            } else if ("com.sampledev.dev27.drmylesmunroe.Radio184720.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(receiverAction)) {
                // The expand result is handled like the load result, except that no save is
                // requested because the expand intent asked the manager to save.
                boolean fixPlayQueue = false;
                if (audioService != null) {
                    Playlist queue = audioService.getPlaylist();
                    if (queue == null || queue.isSamePlaylist(currentPlaylist)) {
                        fixPlayQueue = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio184720_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncQueue(currentPlaylist);

                    updateAdapter();

                    if (fixPlayQueue) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshing();
            } else if ("com.sampledev.dev27.drmylesmunroe.Radio184720.PlaylistManager.broadcast.ERROR"
                    .equals(receiverAction)) {
                String status = intent.getStringExtra(
                        "com.sampledev.dev27.drmylesmunroe.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be the exact name of a PlaylistState constant.
                    PlaylistState state = PlaylistState.valueOf(status);
                    switch (state) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the spinner; saving and loading errors
                            // end the broadcast handling without any change.
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * AudioCacheServiceReceiver is used to listen for status-changing broadcasts from
     * AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * This receiver's onReceive takes no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Syncs the audio cache states with the playlist and the playing track.
     */
    final class CacheSyncTask extends
            AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute; every field is read through this reference from the
         * background thread.
         */
        Radio184720 radio;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true when any cache entry or playing state changes, which tells
            // onPostExecute to redraw the list.
            boolean needRefresh = false;
            Playlist playlist = radio.currentPlaylist;
            if (playlist != null && radio.audioCacheService != null) {
                // Both preferences are read once per run.
                boolean autoCacheOn = CachePreferences.isAutoCacheEnabled();
                boolean autoDownloadOn = CachePreferences.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // Only when the service plays this playlist is its current item compared with
                    // each track; otherwise AudioItem.none() stands in for the current item.
                    boolean playingOurQueue = radio.currentPlaylist.isSamePlaylist(
                            radio.audioService.getPlaylist());
                    AudioItem currentItem = playingOurQueue ?
                            radio.audioService.getCurrentItem() : AudioItem.none();
                    int trackCount = radio.currentPlaylist.size();
                    // The loop checks isCancelled on each track, so onStop's cancel ends it
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (radio.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A track marked downloaded keeps the mark only when auto-cache is
                                // on and its file exists; otherwise it is unmarked.
                                if (cacheItem.downloaded) {
                                    boolean hasPath = false;
                                    if (autoCacheOn && radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                radio.audioCacheService.getPath(url));
                                        hasPath = file.exists();
                                    }
                                    if (!hasPath) {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the mark becomes marked if the
                                    // file exists, or resets to NONE if not.
                                    boolean hasPath = false;
                                    if (autoCacheOn && radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                radio.audioCacheService.getPath(url));
                                        hasPath = file.exists();
                                    }
                                    if (hasPath) {
                                        radio.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                // The state is read again from cacheItem so the checks below use
                                // the state after the fix-up.
                                cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable files are enqueued
                                // again.
                                if (autoDownloadOn &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        radio.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this playlist is set to STOPPED.
                                    if (!playingOurQueue || !isCurrentItem) {
                                        radio.audioCacheService.setState(url,
                                                CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left unchanged otherwise.
                            if (playingOurQueue && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setState(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setState(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setState(url,
                                            CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Just sync system with audio cache
                    int trackCount = radio.currentPlaylist.size();
                    // Without a bound audio service only the download marks are fixed; playing
                    // states are left alone.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cacheItem.downloaded) {
                                    boolean hasPath = false;
                                    if (autoCacheOn && radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                radio.audioCacheService.getPath(url));
                                        hasPath = file.exists();
                                    }
                                    if (!hasPath) {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasPath = false;
                                    if (autoCacheOn && radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                radio.audioCacheService.getPath(url));
                                        hasPath = file.exists();
                                    }
                                    if (hasPath) {
                                        radio.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return needRefresh;
        }

        @Override
        protected void onPostExecute(Boolean needRefresh) {
            // A cancelled run never redraws, and an unchanged run skips the redraw.
            if (!isCancelled()) {
                if (needRefresh && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Hands the given playlist to the service, keeping the playing track selected when the
     * service's queue holds the same tracks.
     */
    private void syncQueue(Playlist playlist) {
        // With no service or no playlist nothing happens.
        if (audioService != null && playlist != null) {
            Playlist queue = audioService.getPlaylist();
            if (queue != null) {
                // Playlist.beginSync is called before the queue is examined.
                Playlist.beginSync();
                // The same instance needs no index matching; only the player state is copied.
                if (!queue.isSameInstance(currentPlaylist)) {
                    // A queue for another playlist ends the call before setPlaylist, so the
                    // service keeps playing its own queue.
                    if (!queue.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = queue.getCurrentIndex();
                    // The queue's index is kept only if its item is the service's current item;
                    // otherwise the item is found in the new playlist.
                    if (index == -1 || !AudioItem.areSame(queue.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                // Lookup by uri is the fallback when the item itself is not found;
                                // for example index 4 holding another track, with the playing
                                // track at index 2, gives 2.
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still at -1 or out of range leaves the new playlist's selection
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so the new playlist shows it as playing, paused or
                // stopped.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private void startRefreshing() {
        // An existing refresh item shows the spinner at once and cancels any deferred start.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        // The menu isn't ready yet, so start once it is
        startProgressWhenReady = true;
    }

    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The deferred flag is cleared too, so a menu built later does not start the spinner.
        startProgressWhenReady = false;
    }

    private void refreshNowPlaying() {
        // Nothing changes while the service is missing or plays another playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only after trackTitle was cleared, by onStop or playTrack, so
                // later text comes from NOW_PLAYING_TEXT_CHANGED broadcasts.
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setTimeText(TimeFormat.format(currentPos));
                } else {
                    setTimeText("0:00");
                }
                // While playing, progressUpdater takes over with one-second updates.
                if (audioService.isPlaying()) {
                    if (timeCurrent != null) {
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow the service's playing flag.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAgeMilliSecs) {
        // The manager answers with PLAYLIST_LOADED when it has a saved file no older than
        // maxAgeMilliSecs and PLAYLIST_NOT_LOADED otherwise; 0 asks for a reload at once.
        Intent intent = new Intent(
                "com.sampledev.dev27.drmylesmunroe.Radio184720.PlaylistManager.action.LOAD",
                null,
                this,
                Radio184720_PlaylistManager.class);
        intent.putExtra("com.sampledev.dev27.drmylesmunroe.PlaylistManager.extra.FILENAME",
                "Radio184720_playlist.json");
        intent.putExtra("com.sampledev.dev27.drmylesmunroe.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.sampledev.dev27.drmylesmunroe.Radio184720.PlaylistManager.action.SAVE",
                null,
                this,
                Radio184720_PlaylistManager.class);
        intent.putExtra("com.sampledev.dev27.drmylesmunroe.PlaylistManager.extra.FILENAME",
                "Radio184720_playlist.json");
        // The manager must hold the current playlist before the SAVE intent is handled, so it is
        // set before startService.
        Radio184720_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only while playing this playlist; in every other case play shows, including
        // playback of another playlist.
        final boolean playingQueue = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingQueue) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingQueue) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String displayString) {
        if (displayString != null && displayString.length() > 0) {
            // One Toast is reused, so each quick change of shuffle or repeat replaces the text
            // instead of adding another toast.
            if (toast == null) {
                toast = Toast.makeText(Radio184720.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(displayString);
                toast.show();
            }
        }
    }

    private void setTimeText(String timeText) {
        // The view is looked up once and kept; a layout without it makes this a no-op.
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when no view exists, so onSaveInstanceState still saves it.
        this.statusText = title;
        if (trackTitle == null) {
            trackTitle = findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }
}
