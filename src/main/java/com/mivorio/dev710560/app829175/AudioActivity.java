/*
 * Shared base of the track-list screens: each subclass supplies its PlaylistManager hooks, its
 * track-info fields and the listener for a tapped track's load. Control runs onCreate, then a LOAD
 * service start, then a local broadcast to playlistReceiver, which either seeds and expands a new
 * playlist or lists tracks through showTracks. A tap starts TrackInfoLoader; subclasses route its
 * result through dispatchTrackResult and update dialog 2 with the clear, fill and prepare helpers,
 * which do nothing until onCreateDialog has made the dialog.
 */
package com.mivorio.dev710560.app829175;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the Audio<N> screens do alike. On create it lists the current playlist's tracks: it starts
 * its PlaylistManager's LOAD of "playlist"; on PLAYLIST_NOT_LOADED it sets a new Playlist as
 * current and starts EXPAND with the shipped arrays and SAVE_AFTER_EXPANDING; on PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED it shows the tracks. A tap shows progress dialog 3 and loads the track's tags
 * for the screen's listener. Dialog 2 shows the screen's track-info fields.
 */
abstract class AudioActivity extends Activity {
    /**
     * Used both as the file name LOAD reads and as the id of a newly made playlist.
     */
    static final String PLAYLIST_FILE = "playlist";
    // The extras every PlaylistManager reads
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app829175.PlaylistManager.extra.";

    private DetachingRecyclerView trackList;
    private ScrollView trackInfoScroll; // dialog 2's view, once dialog 2 is made
    /**
     * Null until dialog 2 is first created, which is why the view helpers check it.
     */
    private TextView trackInfoView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action the filter lets through, PLAYLIST_LOADED or PLAYLIST_EXPANDED,
            // falls to the else branch and lists the tracks.
            if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Playlist playlist = new Playlist();
                playlist.id = PLAYLIST_FILE;
                playlist.title = getTitle().toString();
                // Stored as current before EXPAND starts, so the else branch later reads it back
                // through currentPlaylist.
                setPlaylist(playlist);
                // The LOAD intent carries the component and the file name that EXPAND saves to.
                Intent expand = new Intent(loadIntent(PLAYLIST_FILE)).setAction(actionPrefix() + "action.EXPAND");
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                // Asks the manager to write the expanded playlist back under the LOAD intent's
                // file name.
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // showTracks dereferences the playlist and its arrays, so the manager must have a
                // current playlist by this broadcast.
                showTracks(currentPlaylist());
            }
        }
    };

    /** The screen's PlaylistManager intent that loads the file. */
    abstract Intent loadIntent(String filename);

    /** The screen's PlaylistManager prefix of actions and broadcasts. */
    abstract String actionPrefix();

    /** The screen's PlaylistManager current playlist. */
    abstract Playlist currentPlaylist();

    /**
     * Stores the playlist through the screen's PlaylistManager setter that pairs with
     * currentPlaylist's getter.
     */
    abstract void setPlaylist(Playlist playlist);

    /** The screen's listener for the track-info load of a tapped track. */
    abstract TrackInfoLoader.AudioLoadListener loadListener(AudioItem item);

    /** What dialog 2 shows: the screen's track-info fields. */
    abstract String trackInfoText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        // Built from actionPrefix so each screen hears only its own manager's broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // An intent matches only if each of its categories is in the filter, so broadcasts
        // carrying CATEGORY_DEFAULT need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Started only after the receiver is registered, so a quick reply from the manager is not
        // missed.
        startService(loadIntent(PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistered so the receiver does not outlive the activity and call back into a
        // destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Builds one item per file, numbered from 1: a playlist of three files gives items 1, 2 and 3.
     * titles, descriptions and trackTypes must be at least as long as files, or the loop throws
     * ArrayIndexOutOfBoundsException. Each call sets a fresh adapter, replacing any earlier list.
     */
    private void showTracks(Playlist playlist) {
        final List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < playlist.files.length; i++) {
            items.add(new AudioItem(i + 1, playlist.titles[i], playlist.descriptions[i], playlist.files[i], playlist.trackTypes[i]));
        }
        trackList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // simple_list_item_1's root is a TextView, which the cast in onBindViewHolder
                // relies on.
                View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = items.get(position);
                ((TextView) holder.itemView).setText(item.title);
                // Set on every bind, so a recycled row's listener is replaced and always loads the
                // item now at that position.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The progress dialog is shown before the load starts; every tap makes a
                        // new TrackInfoLoader.
                        showDialog(3);
                        new TrackInfoLoader(AudioActivity.this).load(item, loadListener(item));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
    }

    /**
     * Hands a track-info load's result on, on the UI thread: no result to the error Runnable, a
     * result without TrackInfo to the fallback Runnable, else its TrackInfo to the callback.
     */
    void dispatchTrackResult(final TrackResult result, final TrackInfoCallback callback, final Runnable fallback,
            final Runnable error) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so
        // handlers may touch views whatever thread the load reports on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    error.run();
                } else if (result.trackInfo == null) {
                    fallback.run();
                } else {
                    callback.onTrackInfo(result.trackInfo);
                }
            }
        });
    }

    /** Dialog 2 no longer shows the previous track. */
    void clearTrackInfoView() {
        if (trackInfoView != null) {
            trackInfoView.setText("");
        }
    }

    /** Dialog 2 shows the screen's fields. */
    void fillTrackInfoView() {
        if (trackInfoView != null) {
            trackInfoView.setText(trackInfoText());
        }
    }

    /** Dialog 2, kept between tracks, starts at the top of the track's text. */
    void prepareTrackInfoView() {
        if (trackInfoScroll != null) {
            trackInfoScroll.scrollTo(0, 0);
        }
    }

    /** The non-empty fields, one a line. */
    static String lines(String... fields) {
        // Empty and null fields are skipped: ("a", "", null, "b") gives "a\nb", and all-empty
        // input gives "".
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && !field.isEmpty()) {
                // A newline goes in only once text exists, so there is never a leading or trailing
                // newline.
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity keeps a dialog made by showDialog, so this runs once per id and the two view
        // fields are set only once.
        if (id == 2) {
            trackInfoScroll = (ScrollView) getLayoutInflater().inflate(R.layout.track_info, null);
            trackInfoView = trackInfoScroll.findViewById(R.id.track_info);
            // Filled at creation, since fillTrackInfoView did nothing while trackInfoView was
            // still null.
            trackInfoView.setText(trackInfoText());
            // A null listener on OK means the button only dismisses the dialog.
            return new AlertDialog.Builder(this).setView(trackInfoScroll).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        // Any id other than 2 or 3 goes to Activity, which makes no dialog for it.
        return super.onCreateDialog(id);
    }
}
