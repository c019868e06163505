package com.dalvitix.dev27.drmylesmunroe;

import android.os.Parcel;
import android.os.Parcelable;

/** SKELETON: to be written for real. */
public class AudioItem implements Parcelable {

	public enum Type {
		STREAM, FILE, ASSET;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type = Type.FILE;

	public AudioItem() {
	}

	public boolean hasLink() { return false; }

	public boolean isDownloadable() { return false; }

	public boolean isAsset() { return type == Type.ASSET; }

	public boolean isSameItem(AudioItem other) { return areSame(this, other); }

	public static boolean areSame(AudioItem a, AudioItem b) { return a == b; }

	public static AudioItem none() { return null; }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) { }

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
