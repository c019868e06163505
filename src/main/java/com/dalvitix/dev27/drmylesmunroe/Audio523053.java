package com.dalvitix.dev27.drmylesmunroe;

/** SKELETON: to be written for real. */
public class Audio523053 extends AndromoActivity {

	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	volatile String lastBadHtml;

	@Override
	protected boolean isFeatureEnabled() {
		return new AndromoActivity.Feature().isEnabled(this, "none");
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio523053_activity_title);
	}

	@Override
	protected String getAnalyticsCategory() {
		return "Audio";
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	void showTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
	}

	void setTrackInfoMessage() {
	}

	void startToastTimer() {
	}

	void loadShoutcastMetadata() {
	}
}
