package com.dalvitix.dev27.drmylesmunroe;

/** The type of Radio184720's cacheStatusObserver field, which nothing sets; it holds nothing. */
final class ShoutcastMetadataObserverHolder {
}
