/*
 * Wraps the library's private SharedPreferences file, which holds the install referrer, a
 * first-launch flag and an install-sent flag. It also fetches the config for a tracking id over
 * the network, using the app key. Setters use apply, so a new value is visible in memory at once
 * and written to disk later. Listeners registered here hear each change, and that is how a
 * referrer stored by the broadcast receiver reaches a tracker.
 */
package net.brinenor.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The library's preferences, and the config loaded for the app key.
 */
final class PreferenceStore {

    private static final String preferencesName = "net.brinenor.tracking.android";
    private static final String referrerKey = "net.brinenor.tracking.android.install.referrer";
    private static final String firstLaunchKey = "net.brinenor.tracking.android.first.launch";
    private static final String installSentKey = "net.brinenor.tracking.android.install.sent";

    private final String appKey;

    PreferenceStore(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Fetches the config for a tracking id from the configuration endpoint.
     */
    TrackingConfig loadConfig(String trackId) throws IOException {
        // Network and parse failures arrive as an IOException from ApiClient.send.
        return (TrackingConfig) ApiClient.send(new RequestParams(appKey, trackId));
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences holds listeners weakly, so the caller must keep its own reference for the
     * listener to keep firing.
     */
    static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    static boolean isFirstLaunch(Context context) {
        // True until clearFirstLaunch has been called.
        return getPreferences(context).getBoolean(firstLaunchKey, true);
    }

    static void clearFirstLaunch(Context context) {
        getPreferences(context).edit().putBoolean(firstLaunchKey, false).apply();
    }

    static String getReferrer(Context context) {
        // Empty, not null, when no referrer is stored, so hasReferrer returns false.
        return getPreferences(context).getString(referrerKey, "");
    }

    static boolean hasReferrer(Context context) {
        return !TextUtils.isEmpty(getReferrer(context));
    }

    static void setReferrer(Context context, String referrer) {
        // A null referrer removes the key, so getReferrer returns an empty string again.
        getPreferences(context).edit().putString(referrerKey, referrer).apply();
    }

    static boolean isInstallSent(Context context) {
        return getPreferences(context).getBoolean(installSentKey, false);
    }

    static void setInstallSent(Context context) {
        getPreferences(context).edit().putBoolean(installSentKey, true).apply();
    }
}
