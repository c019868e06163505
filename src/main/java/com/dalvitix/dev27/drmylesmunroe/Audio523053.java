package com.dalvitix.dev27.drmylesmunroe;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The Audio screen: lists its tracks through Audio523053_PlaylistManager, plays them through
 * AudioService with a row click or its controls and shows a row's track info (dialog 2) from the
 * stream's Shoutcast page or the file's or asset's tags, through the TrackInfo* callbacks.
 */
public class Audio523053 extends AndromoActivity implements
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener {
    private static AndromoActivity.Feature helper = new AndromoActivity.Feature();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** {@inheritDoc} */
    @Override
    protected final boolean isFeatureEnabled() {
        return helper.isEnabled(this, "none");
    }

    /** {@inheritDoc} */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** {@inheritDoc} */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio523053_activity_title);
    }

    /** {@inheritDoc} */
    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    /** {@inheritDoc} */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActionBarTitle(R.string.Audio523053_activity_title);
        // The ViewStub puts the playback controls in place, as on the Radio screen.
        ViewStub music_controls = findViewById(R.id.music_controls);
        music_controls.setLayoutResource(R.layout.audio_controls);
        music_controls.setInflatedId(View.NO_ID);
        music_controls.inflate();
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // These keys must match the ones written in onSaveInstanceState. The item being looked up
        // is not saved, so a progress dialog shown again after a recreation ends in the "unable"
        // toast.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBadHtml");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            setTrackInfoMessage();
        }

        // A saved playlist younger than a day is loaded; otherwise PLAYLIST_NOT_LOADED leads to
        // an expansion.
        loadPlaylist();
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.sampledev.dev27.drmylesmunroe.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.dev27.drmylesmunroe.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sampledev.dev27.drmylesmunroe.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sampledev.dev27.drmylesmunroe.broadcast.TRACK_CHANGED");

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            String prefix = Audio523053_PlaylistManager.getActionPrefix();
            IntentFilter intentFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();

        // An expansion saves its own result, and a save already running is left to finish.
        if (currentPlaylist != null && !Audio523053_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        // A track-info load still under way must not show its dialog on this destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("LastBadHtml", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The screen has no options of its own, only the entries for the app's other screens.
        return super.finishOptionsMenu(getMenuInflater(), menu);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved file is
     * young enough, and that leads to an expansion.
     */
    private void loadPlaylist() {
        Intent intent = new Intent(
                Audio523053_PlaylistManager.getActionPrefix() + "action.LOAD",
                null,
                this,
                Audio523053_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.FILENAME",
                "Audio523053_playlist.json");
        intent.putExtra("com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist with this screen's id, which it fills from the resource
     * arrays and then saves to Audio523053_playlist.json.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                Audio523053_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null,
                getApplicationContext(),
                Audio523053_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio523053/audio_playlist_523053";
        builder.ownerClassName = getClass().getName();
        Audio523053_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio523053_track_files);
        intent.putExtra("com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio523053_track_titles);
        intent.putExtra("com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio523053_track_descriptions);
        intent.putExtra("com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio523053_track_types);
        intent.putExtra("com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.FILENAME",
                "Audio523053_playlist.json");
        intent.putExtra("com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through a static before the SAVE intent, so the manager
     * saves what is shown now.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                Audio523053_PlaylistManager.getActionPrefix() + "action.SAVE",
                null,
                this,
                Audio523053_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.FILENAME",
                "Audio523053_playlist.json");
        Audio523053_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * The first call creates the adapter; later calls swap in currentPlaylist.
     */
    private void updateAdapter() {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_radio184720));
        } else {
            adapter.setPlaylist(currentPlaylist);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 when there is no adapter position, and such clicks are ignored.
        if (position < 0) {
            return;
        }
        AudioItem item = ((AudioListAdapter) recyclerView.getAdapter()).getItem(position);
        // Nothing plays until the service is bound.
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(currentPlaylist);
        Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        intent.putExtra("com.sampledev.dev27.drmylesmunroe.extra.TRACK_INDEX", position);
        startService(intent);
        Analytics.trackEvent("Audio", "Play", "Audio523053");
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only acts while the service plays this playlist: the list shows the service's copy of it, so
     * its current track is bold, and the controls and title follow the service. The broadcasts
     * sent while the screen was stopped, or before it was recreated, are missed.
     */
    private void refreshNowPlaying() {
        if (isPlayingThisPlaylist()) {
            currentPlaylist = audioService.getPlaylist();
            updateAdapter();
            findViewById(R.id.play).setVisibility(audioService.isPlaying() ? View.GONE : View.VISIBLE);
            findViewById(R.id.pause).setVisibility(audioService.isPlaying() ? View.VISIBLE : View.GONE);
            ((TextView) findViewById(R.id.track_title)).setText(audioService.getNowPlayingText());
        }
    }

    /**
     * The controls' buttons, as on the Radio screen: play plays the current track (the first when
     * none) as a row click does, which resumes it when paused; previous and next go to the service
     * while it plays this playlist, and otherwise move the selection.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // The list's adapter is set with currentPlaylist.
            if (currentPlaylist != null) {
                onItemClick(Math.max(currentPlaylist.getCurrentIndex(), 0));
            }
        } else if (id == R.id.pause || id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (isPlayingThisPlaylist()) {
            startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass()));
        } else if (currentPlaylist != null) {
            if (id == R.id.prev) {
                currentPlaylist.previous();
            } else {
                currentPlaylist.next(Playlist.Trigger.MANUAL);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Group 6 is track info; the item id carries the track index.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
            return;
        }
        menu.setHeaderTitle(currentPlaylist.getItem(position).title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != 6 || currentPlaylist == null) {
            return super.onContextItemSelected(menuItem);
        }
        // trackInfoItem must be set before showDialog(3), because onPrepareDialog reads it to
        // start the fetch.
        trackInfoItem = currentPlaylist.getItem(menuItem.getItemId());
        showDialog(3);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 is the progress shown while the info
        // loads.
        switch (id) {
            case 2:
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setMessage(trackInfoMessage)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways out of the info dialog clear showingTrackInfo, so a
                                // later save does not bring it back.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // A reused dialog shows the message of the latest track info.
            ((android.support.v7.app.AlertDialog) dialog).setMessage(trackInfoMessage);
        } else if (id == 3) {
            // The fetch starts here, so a progress dialog shown again after a recreation, which
            // has lost trackInfoItem, ends in the "unable" toast.
            final AudioItem item = trackInfoItem;
            if (item == null) {
                handler.post(new TrackInfoUnavailableRunnable(this));
            } else if (item.type.isLiveStream()) {
                loadShoutcastMetadata();
            } else {
                // The loaders call back on their own thread; the tags go on to the main thread.
                TrackInfoLoader.Listener callback = new TrackInfoLoader.Listener() {
                    @Override
                    public void onTrackInfoLoaded(String title, final String album,
                                                  final String artist, final String year) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new TrackInfoMetadataListener(Audio523053.this, item)
                                        .onMediaMetadataLoaded(new MediaMetadata(artist, album, year));
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    // Asset paths are relative to the playlist's asset folder, if it has one.
                    String fileStem = item.uri;
                    String assetDir = currentPlaylist != null ? currentPlaylist.assetFolder : null;
                    if (assetDir != null && !"".equals(assetDir)) {
                        fileStem = assetDir + "/" + fileStem;
                    }
                    try {
                        trackInfoTask = new AssetInfoTask(callback).execute(getAssets().openFd(fileStem));
                    } catch (IOException e) {
                        handler.post(new TrackInfoFallbackRunnable(this, item));
                    }
                } else {
                    trackInfoTask = new TrackInfoTask(callback).execute(item.uri);
                }
            }
        }
    }

    /**
     * Shows a stream's Shoutcast metadata: the song title under the item title, and the status,
     * listener and bitrate lines. ShoutcastMetadata.empty(), the result of a failed load, shows
     * the title alone.
     */
    void showTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String linesep = System.getProperty("line.separator");
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + linesep + linesep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + linesep
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + linesep
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + linesep
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + linesep
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // A stream has no artist, album or year, so fields left over from an earlier track are
        // cleared.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        removeDialog(3);
        setTrackInfoMessage();
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Builds dialog 2's text: the title, then a labelled line for each field that is not empty.
     */
    void setTrackInfoMessage() {
        StringBuilder message = new StringBuilder();
        appendTrackInfoLine(message, 0, trackInfoTitle);
        appendTrackInfoLine(message, R.string.artist, trackInfoArtist);
        appendTrackInfoLine(message, R.string.album, trackInfoAlbum);
        appendTrackInfoLine(message, R.string.year, trackInfoYear);
        appendTrackInfoLine(message, R.string.stream, trackInfoShoutcast);
        appendTrackInfoLine(message, R.string.description, trackInfoDescription);
        trackInfoMessage = message.toString();
    }

    private void appendTrackInfoLine(StringBuilder message, int labelId, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        if (message.length() > 0) {
            message.append(System.getProperty("line.separator"));
        }
        if (labelId != 0) {
            message.append(getString(labelId)).append(": ");
        }
        message.append(value);
    }

    /**
     * After a second, a toast shows the track info message as it is then, so callers may start
     * the timer before the fields are filled.
     */
    void startToastTimer() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Audio523053.this, trackInfoMessage, Toast.LENGTH_LONG).show();
            }
        }, 1000);
    }

    /**
     * Starts reading the Shoutcast page of trackInfoItem when it is a live stream;
     * TrackInfoLoadListener hands the result to showTrackInfo. Does nothing for any other item.
     */
    void loadShoutcastMetadata() {
        final AudioItem item = trackInfoItem;
        if (item != null && item.type.isLiveStream()) {
            trackInfoTask = new MetadataTask(new TrackInfoLoadListener(this, item)).execute(item.uri);
        }
    }

    /**
     * Listens for AudioService's broadcasts while it plays this playlist: play and pause swap with
     * the state, the title shows the now-playing text (cleared on a stop), and the list is redrawn
     * so the current track shows in bold.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingThisPlaylist()) {
                return;
            }
            TextView trackTitle = findViewById(R.id.track_title);
            String receiverAction = intent.getAction();
            if ("com.sampledev.dev27.drmylesmunroe.broadcast.STATE_CHANGED".equals(receiverAction)) {
                AudioService.State state = AudioService.State.valueOf(
                        intent.getStringExtra("com.sampledev.dev27.drmylesmunroe.extra.STATE"));
                boolean playing = state == AudioService.State.Playing || state == AudioService.State.Preparing;
                findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
                findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
                if (state == AudioService.State.Stopped) {
                    trackTitle.setText("");
                }
            } else if ("com.sampledev.dev27.drmylesmunroe.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(receiverAction)) {
                trackTitle.setText(intent.getStringExtra("com.sampledev.dev27.drmylesmunroe.extra.NOW_PLAYING_TEXT"));
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Listens for the PlaylistManager's broadcasts: a loaded or expanded playlist fills the list,
     * and a playlist that could not be loaded is expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receiverAction = intent.getAction();
            if ((Audio523053_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(receiverAction)) {
                expandPlaylist();
            } else {
                Playlist playlist = Audio523053_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    updateAdapter();
                    refreshNowPlaying();
                }
            }
        }
    }

    /*
     * Track info shown in the track info dialog, kept here so it survives restarts
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    boolean showingTrackInfo;

    /*
     * The text of the track info dialog and its toast, built by setTrackInfoMessage
     */
    private String trackInfoMessage = "";

    /*
     * The AudioItem we are getting track info from
     */
    AudioItem trackInfoItem;

    /*
     * The load of the track info under way, cancelled in onDestroy
     */
    AsyncTask<?, Void, Void> trackInfoTask;

    /**
     * The page of the last Shoutcast load that failed as malformed or short; volatile because a
     * loader callback sets it. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /*
     * The playlist shown in the list
     */
    private Playlist currentPlaylist;

    /*
     * RecyclerView for displaying the items
     */
    private RecyclerView recyclerView;

    /*
     * We use handler to post Runnables to the UI thread
     */
    private final Handler handler = new Handler();

    /*
     * Binds to AudioService to play the rows
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /*
     * Defines callbacks for audio service binding and unbinding
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its IBinder gives direct access to it
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            refreshNowPlaying();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
}
