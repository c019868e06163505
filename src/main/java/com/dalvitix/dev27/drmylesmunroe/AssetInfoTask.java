package com.dalvitix.dev27.drmylesmunroe;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset track from its open descriptor (see TrackInfoLoader.readTags). */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

	private final TrackInfoLoader.Listener listener;

	public AssetInfoTask(TrackInfoLoader.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... descriptors) {
		final AssetFileDescriptor descriptor = descriptors[0];
		readTags(listener, retriever -> retriever.setDataSource(descriptor.getFileDescriptor(),
			descriptor.getStartOffset(), descriptor.getLength()));
		return null;
	}
}
