package net.brinenor.tracking.android;

/**
 * Hands the opt-out URL for the fetched token to the app's callback.
 */
final class OptOutUrlCallback implements ResultCallback<String> {

    private Callback callback;

    OptOutUrlCallback(TrackerImpl tracker, Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(String result, Exception exception) {
        if (exception != null) {
            // The app's callback is never called in this case; the failure is only logged.
            Logger.warn("Failed to fetch the tracking id.", exception);
            return;
        }
        // Called with the fetched tracking id.
        callback.onResult(Endpoints.buildOptOutUrl(result));
    }
}
