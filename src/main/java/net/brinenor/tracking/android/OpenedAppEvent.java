package net.brinenor.tracking.android;

/**
 * Has only the common fields set by Event.
 */
final class OpenedAppEvent extends Event {

    OpenedAppEvent(String trackingId, String appVersion, String referrer) {
        super("openedApp", trackingId, appVersion, referrer);
    }
}
