package com.dalvitix.dev27.drmylesmunroe;

/** How the screens play their tracks: streamed from where they are. */
public enum PlayerType {
	STREAM
}
