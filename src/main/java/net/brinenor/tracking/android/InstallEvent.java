/*
 * An install event carrying only the shared fields, including the referrer.
 */
package net.brinenor.tracking.android;

final class InstallEvent extends Event {

    InstallEvent(String trackingId, String appVersion, String referrer) {
        super("install", trackingId, appVersion, referrer);
    }
}
