package com.dalvitix.dev27.drmylesmunroe;

/** SKELETON: to be written for real. */
public enum PlayerType {
	STREAM
}
