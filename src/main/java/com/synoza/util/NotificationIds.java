package com.synoza.util;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids for push notifications that must not replace one another. */
public final class NotificationIds {
    private static final AtomicInteger LAST_ID = new AtomicInteger(10000);

    private NotificationIds() {
    }

    public static int nextId() {
        return LAST_ID.incrementAndGet();
    }
}
