package com.dalvitix.dev27.drmylesmunroe;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track from its open descriptor, then closes it (see TrackInfoLoader.readTags). */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

	private final TrackInfoLoader.Listener listener;

	public AssetInfoTask(TrackInfoLoader.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... descriptors) {
		final AssetFileDescriptor descriptor = descriptors[0];
		readTags(listener, new Source() {
			@Override
			public void setTo(MediaMetadataRetriever retriever) {
				retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			}
		});
		try {
			descriptor.close();
		} catch (IOException e) {
			// nothing more to free
		}
		return null;
	}
}
