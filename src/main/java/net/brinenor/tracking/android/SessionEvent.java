/*
 * A session event with the session's start time, in epoch seconds as SessionTracker records it.
 */
package net.brinenor.tracking.android;

final class SessionEvent extends Event {

    SessionEvent(String trackingId, String appVersion, String referrer, long sessionStartTime) {
        super("session", trackingId, appVersion, referrer);
        json.put("sessionStartTime", sessionStartTime);
    }
}
