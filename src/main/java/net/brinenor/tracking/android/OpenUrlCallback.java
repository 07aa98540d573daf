/*
 * Receives the tracking id future's outcome; on success it opens the install URL built from the
 * tracker's app key and that id, and a failure is only logged.
 */
package net.brinenor.tracking.android;

final class OpenUrlCallback implements ResultCallback<String> {

    private TrackerImpl tracker;

    OpenUrlCallback(TrackerImpl tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onResult(String result, Exception exception) {
        if (exception != null) {
            Logger.warn("Failed to fetch the tracking id.", exception);
            return;
        }
        openPage(result);
    }

    private void openPage(final String token) {
        tracker.openUrl(Endpoints.buildInstallUrl(tracker.appKey, token));
    }
}
