package com.dalvitix.dev27.drmylesmunroe;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes, so no two PendingIntents made here share one. */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
