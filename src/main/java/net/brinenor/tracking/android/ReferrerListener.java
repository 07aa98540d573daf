/*
 * Watches the preferences for the install referrer key, and when that key changes, stops listening
 * and passes the new value to the tracker's trackReferrer.
 */
package net.brinenor.tracking.android;

import android.content.SharedPreferences;

final class ReferrerListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    private TrackerImpl tracker;

    ReferrerListener(TrackerImpl tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to other keys are ignored; getString gives an empty string if the key was
        // removed rather than set.
        if ("net.brinenor.tracking.android.install.referrer".equals(key)) {
            Logger.debug("onSharedPreferenceChanged: " + key);
            // Unregister listener and call trackReferrer() to send it.
            PreferenceStore.unregisterListener(tracker.context, tracker.referrerListener);
            tracker.trackReferrer(sharedPreferences.getString(key, ""));
        }
    }
}
