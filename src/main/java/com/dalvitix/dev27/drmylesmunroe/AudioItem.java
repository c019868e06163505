package com.dalvitix.dev27.drmylesmunroe;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (a URL, a file or an asset name), its names and its type.
 */
public class AudioItem implements Parcelable {

	/** A track's type, named in the playlists' type arrays as "stream", "file" or "asset". */
	public enum Type {
		STREAM, FILE, ASSET;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type of the given name; an unknown name is a file. */
		public static Type fromName(String name) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			return FILE;
		}
	}

	private static final AudioItem NONE = new AudioItem("", "", "", Type.FILE);

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** True when the track is a web address, which a share text can carry. */
	public boolean hasLink() {
		String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** True for a file on the web, which the cache can download. */
	public boolean isDownloadable() {
		return type == Type.FILE && hasLink();
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isSameItem(AudioItem other) {
		return areSame(this, other);
	}

	/** The same track: the same address, title and type. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		return a != null && b != null && equal(a.uri, b.uri) && equal(a.title, b.title) && a.type == b.type;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The item that stands for no track. */
	public static AudioItem none() {
		return NONE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.FILE);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
