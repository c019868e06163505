package com.dalvitix.dev27.drmylesmunroe;

/** SKELETON: to be written for real. */
final class ShoutcastMetadataObserverHolder {
}
