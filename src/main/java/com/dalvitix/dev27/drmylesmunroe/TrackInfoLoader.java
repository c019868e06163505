package com.dalvitix.dev27.drmylesmunroe;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background load of a track's info that the Radio screen can cancel: MetadataTask reads a
 * station's status, TrackInfoTask and AssetInfoTask a track's tags through readTags.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, Void> {

	public interface Listener {
		void onTrackInfoLoaded(String title, String album, String artist, String year);
	}

	/** Sets the retriever's data source to the track. */
	interface Source {
		void setTo(MediaMetadataRetriever retriever);
	}

	/**
	 * Reads the track's title, album, artist and year and hands them to the listener on this
	 * (background) thread, unless the task was cancelled: a missing tag is an empty string, and
	 * all four are empty when the track can't be read.
	 */
	final void readTags(Listener listener, Source source) {
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
			MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
		String[] tags = {"", "", "", ""};
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			source.setTo(retriever);
			for (int i = 0; i < keys.length; i++) {
				String tag = retriever.extractMetadata(keys[i]);
				tags[i] = tag != null ? tag : "";
			}
		} catch (RuntimeException e) {
			tags = new String[] {"", "", "", ""};
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
		if (!isCancelled()) {
			listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
		}
	}
}
