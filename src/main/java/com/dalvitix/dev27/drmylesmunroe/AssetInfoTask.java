package com.dalvitix.dev27.drmylesmunroe;

import android.content.res.AssetFileDescriptor;

/** SKELETON: to be written for real. */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

	public AssetInfoTask(TrackInfoLoader.Listener listener) {
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... descriptors) {
		return null;
	}
}
