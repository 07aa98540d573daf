package net.brinenor.tracking.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A utility class for build endpoint information.
 */
final class Endpoints {

    enum Endpoint { Install, Optout, Configuration }

    private static final int defaultDispatchInterval = 60;
    private static final String dispatchIntervalKey = "net.brinenor.tracking.android.DISPATCH_INTERVAL";
    private static final String devMetaKey = "net.brinenor.tracking.android.DEV";

    /**
     * Each endpoint has a production host and a development host; getHost picks one by devMode.
     */
    private static final Map<Endpoint, String> productionHosts = new HashMap<Endpoint, String>();
    private static final Map<Endpoint, String> devHosts = new HashMap<Endpoint, String>();
    private static final Map<Endpoint, String> paths = new HashMap<Endpoint, String>();
    static {
        productionHosts.put(Endpoint.Install, "collector.example");
        productionHosts.put(Endpoint.Optout, "portal.example");
        productionHosts.put(Endpoint.Configuration, "config.example");
        devHosts.put(Endpoint.Install, "collector-staging.example");
        devHosts.put(Endpoint.Optout, "portal-staging.example");
        devHosts.put(Endpoint.Configuration, "config-staging.example");
        paths.put(Endpoint.Install, "install");
        paths.put(Endpoint.Optout, "optout");
        paths.put(Endpoint.Configuration, "gc");
    }

    /**
     * Stays false, selecting production hosts and stream, until loadDevMode reads a true DEV flag
     * from the manifest meta-data.
     */
    private static boolean devMode = false;

    /**
     * Load Meta data and decide development mode or not.
     *
     * @param context a context
     */
    static void loadDevMode(Context context) {
        Bundle bundle = readMetaData(context);
        // A missing meta-data bundle or a missing key counts as production.
        devMode = (bundle != null && bundle.getBoolean(devMetaKey, false));
    }

    /**
     * Return "https".
     *
     * @return "https"
     */
    static String getScheme() {
        return "https";
    }

    /**
     * Return host string for production or development.
     *
     * @param endpoint endpoint
     * @return host string
     */
    static String getHost(Endpoint endpoint) {
        return !devMode ? productionHosts.get(endpoint) : devHosts.get(endpoint);
    }

    /**
     * Return path string.
     *
     * @param endpoint endpoint
     * @return path string
     */
    static String getPath(Endpoint endpoint) {
        // Returns null for an endpoint without a path entry. All three enum values have one.
        return paths.get(endpoint);
    }

    static String getStreamName() {
        return !devMode ? "nextrackstream" : "nextrackstream-dev";
    }

    /**
     * Create install URL
     *
     * @param appKey app key
     * @param token app tracking id
     * @return URL string
     */
    static String buildInstallUrl(String appKey, String token) {
        // appendQueryParameter encodes the values; _y carries the app key and _t the token.
        return new Uri.Builder().scheme(getScheme())
                .authority(getHost(Endpoint.Install))
                .path(getPath(Endpoint.Install))
                .appendQueryParameter("_y", appKey)
                .appendQueryParameter("_t", token)
                .toString();
    }

    /**
     * Create opt-out URL
     *
     * @param token app tracking id
     * @return URL string
     */
    static String buildOptOutUrl(String token) {
        return new Uri.Builder().scheme(getScheme())
                .authority(getHost(Endpoint.Optout))
                .path(getPath(Endpoint.Optout))
                .appendQueryParameter("_t", token)
                .toString();
    }

    /**
     * Return dispatch interval (in seconds).
     *
     * @param context context
     * @return dispatch interval
     */
    static int getDispatchInterval(Context context) {
        Bundle bundle = readMetaData(context);
        // The interval is in seconds. It is 60 when there is no meta-data or no interval key.
        return bundle != null
                ? bundle.getInt(dispatchIntervalKey, defaultDispatchInterval)
                : defaultDispatchInterval;
    }

    private static boolean isDevMode(Context context) {
        Bundle bundle = readMetaData(context);
        return (bundle != null && bundle.getBoolean(devMetaKey, false));
    }

    /**
     * Returns null when the package lookup fails. metaData itself is null when the manifest
     * declares none, and callers treat both cases alike.
     */
    private static Bundle readMetaData(Context context) {
        Bundle bundle;
        try {
            bundle = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA)
                    .metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug("Failed to get MetaData.", e);
            bundle = null;
        }
        return bundle;
    }

}
