/*
 * Each load call starts its own named thread, so several loads may run at once and finish in any
 * order. read keeps a stage code that tells a failed data source apart from a failed read, and the
 * retriever is released on every path after it is created.
 */
package com.mivorio.dev710560.app829175;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

/**
 * Reads one track's tags with MediaMetadataRetriever on a background thread and reports to an
 * AudioLoadListener, on that thread: a result without TrackInfo when the track has no url; on a
 * failure onError(message, ERROR_DATA_SOURCE or ERROR_READ) and then a null result.
 */
final class TrackInfoLoader {
    /** The track's url can't be set as the retriever's data source. */
    static final int ERROR_DATA_SOURCE = -1;
    /** The data source was set, but reading its tags failed. */
    static final int ERROR_READ = -3;

    interface AudioLoadListener {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }

    private final Context context;

    TrackInfoLoader(Context context) {
        // Only the application context is kept, so a thread that is still running does not hold on
        // to an Activity.
        this.context = context.getApplicationContext();
    }

    void load(final AudioItem item, final AudioLoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(item, listener);
            }
        }, "TrackInfoLoader").start();
    }

    private void read(AudioItem item, AudioLoadListener listener) {
        if (item.url == null || item.url.isEmpty()) {
            // Null and empty urls skip the retriever entirely. The result wraps no TrackInfo,
            // which differs from the null result given on a failure.
            listener.onResult(new TrackResult(null));
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info = new TrackInfo();
        // The code starts at ERROR_DATA_SOURCE and moves to ERROR_READ once setDataSource returns.
        // So a bad url reports -1, and a failing extract reports -3.
        int code = ERROR_DATA_SOURCE;
        try {
            retriever.setDataSource(context, Uri.parse(item.url));
            code = ERROR_READ;
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            listener.onError(e.getMessage(), code);
            listener.onResult(null);
            return;
        } finally {
            try {
                // Runs both on the success path and after the error path's return, so the
                // retriever is freed either way.
                retriever.release();
            } catch (IOException ignored) {
                // nothing left to free
            }
        }
        listener.onResult(new TrackResult(info));
    }
}
