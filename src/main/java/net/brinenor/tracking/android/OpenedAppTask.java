/*
 * Handles an app open once the tracking config arrives: it queues an OpenedAppEvent, then on a
 * first launch clears the flag and may open the install page, and sends any stored referrer not
 * yet reported.
 */
package net.brinenor.tracking.android;

final class OpenedAppTask implements TrackerImpl.ResponseHandler {

    private TrackerImpl tracker;

    OpenedAppTask(TrackerImpl tracker) {
        this.tracker = tracker;
    }

    @Override
    public void handle(TrackingConfig response) {
        tracker.eventQueue.add(new OpenedAppEvent(response.trackingId, tracker.getAppVersion(), tracker.getReferrer()));

        if (PreferenceStore.isFirstLaunch(tracker.context)) {
            // The flag is cleared whether or not showInstallPage is set.
            PreferenceStore.clearFirstLaunch(tracker.context);
            if (response.showInstallPage) {
                tracker.openInstallPage();
            }
        }

        if (PreferenceStore.hasReferrer(tracker.context) && !PreferenceStore.isInstallSent(tracker.context)) {
            // The referrer listener is removed before sending, so it does not also call
            // trackReferrer for the same install.
            PreferenceStore.unregisterListener(tracker.context, tracker.referrerListener);
            tracker.sendInstall(response, PreferenceStore.getReferrer(tracker.context));
        }
    }
}
