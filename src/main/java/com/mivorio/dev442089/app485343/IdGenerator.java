/*
 * Counts up from 1 with an AtomicInteger, so concurrent callers never get the same value until the
 * int wraps around.
 */
package com.mivorio.dev442089.app485343;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ on every call, so that PendingIntents built from matching
 * intents are not merged.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
