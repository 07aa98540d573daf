/*
 * Receives the tracking id future's outcome; on success it opens the opt-out URL built from that
 * id, and a failure is only logged without opening anything.
 */
package net.brinenor.tracking.android;

final class OptOutCallback implements ResultCallback<String> {

    private TrackerImpl tracker;

    OptOutCallback(TrackerImpl tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onResult(String result, Exception exception) {
        if (exception != null) {
            Logger.warn("Failed to fetch the tracking id.", exception);
            return;
        }
        openUrl(result);
    }

    private void openUrl(final String token) {
        tracker.openUrl(Endpoints.buildOptOutUrl(token));
    }
}
