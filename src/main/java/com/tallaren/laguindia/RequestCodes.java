package com.tallaren.laguindia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes so that each PendingIntent is distinct.
 */
public class RequestCodes {
	private static final AtomicInteger next = new AtomicInteger(1);

	public static int next() {
		return next.getAndIncrement();
	}
}
