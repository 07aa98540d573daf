package net.brinenor.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * An internal tracker class.
 */
final class TrackerImpl implements Nex8Tracker {

    final Context context;
    final String appKey;
    private String appVersion = "";

    private SessionTracker sessionTracker;
    PreferenceStore prefsStore;
    EventQueue eventQueue;

    /**
     * Set by the field initializer, so it already exists when the constructor registers it and
     * when listeners or tasks unregister it through this field.
     */
    SharedPreferences.OnSharedPreferenceChangeListener referrerListener = new ReferrerListener(this);

    /**
     * Work that needs a tracking id. runAsync calls handle once the tracking id fetch reports
     * back, passing the resulting config.
     */
    interface ResponseHandler {
        void handle(TrackingConfig response);
    }

    /**
     * Instantiate a Tracker for a given app key.
     *
     * @param appKey the app key in string
     * @param context the context which can be your Activity reference
     */
    TrackerImpl(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;

        // The event queue is created and started before the referrer listener is registered,
        // because a referrer change ends in an install event on this queue.
        sessionTracker = new SessionTracker();
        prefsStore = new PreferenceStore(appKey);
        eventQueue = new EventQueue(context, prefsStore);
        eventQueue.start();
        PreferenceStore.registerListener(context, referrerListener);
    }

    /**
     * True only when items is non-null and non-empty and every item passes isValid for the given
     * code. Null, an empty array or the first failing item logs an error and returns false.
     */
    private static boolean validateItems(int intent, Item... items) {
        if (items != null && items.length > 0) {
            for (Item item : items) {
                if (!item.isValid(intent)) {
                    Logger.error("There are invalid item parameters.");
                    return false;
                }
            }
        } else {
            Logger.error("No items.");
            return false;
        }
        return true;
    }

    /**
     * Set the operation mode to debugging.
     *
     * @param trackingMode the mode(Normal/Debug)
     */
    @Override
    public void setTrackingMode(TrackingMode trackingMode) {
        Logger.setDebug(TrackingMode.Debug == trackingMode);
    }

    /**
     * Report opening the application.
     */
    @Override
    public void openedApp() {
        runAsync(new OpenedAppTask(this));
    }

    /**
     * Opt-out tracking for this user on this device.
     */
    @Override
    public void optOutTracking() {
        TrackingIdProvider.getInstance().fetch(context).setCallback(new OptOutCallback(this));
    }

    /**
     * Get a URL string for opt-out tracking.
     */
    @Override
    public void getOptOutURL(final Callback callback) {
        // A null callback makes this a no-op, and no tracking id is fetched.
        if (callback != null)
            TrackingIdProvider.getInstance().fetch(context).setCallback(new OptOutUrlCallback(this, callback));
    }

    /**
     * Report items displayed on app for recommendation.
     *
     * @param items items
     */
    @Override
    public void displayedItems(Item... items) {
        if (validateItems(2, items)) {
            runAsync(new DisplayedItemsTask(this, items));
        }
    }

    /**
     * Report adding items to a user's shipping cart.
     *
     * @param items items
     */
    @Override
    public void addedToShippingCart(Item... items) {
        if (validateItems(1, items)) {
            runAsync(new AddToCartTask(this, items));
        }
    }

    /**
     * Report the customer bought the items.
     */
    @Override
    public void boughtItems(String transactionId, double priceS1, double priceS2, double priceS3, double priceS4,
                            Item... items) {
        // Needs a non-empty transactionId, all four prices accepted by PriceValidator and valid
        // items. Every failing case ends at the log line below.
        boolean isValid = false;
        if (!TextUtils.isEmpty(transactionId)) {
            double[] prices = {priceS1, priceS2, priceS3, priceS4};

            isValid = true;
            for (double price : prices) {
                if (!PriceValidator.isValid(price)) {
                    isValid = false;
                    break;
                }
            }

            if (isValid && validateItems(1, items)) {
                runAsync(new BoughtItemsTask(this, transactionId, priceS1, priceS2, priceS3, priceS4, items));
                return;
            }
        }
        Logger.error("There are invalid prices.");
    }

    /**
     * Call this method in Activity#onStart() for activity lifecycle tracking
     * @param activity the activity which may be your Activity reference
     */
    @Override
    public void startSession(Activity activity) {
        sessionTracker.start(activity);
    }

    /**
     * Call this method in Activity#onStop() for activity lifecycle tracking.
     * @param activity the activity which may be your Activity reference
     */
    @Override
    public void endSession(Activity activity) {
        // A value of -1 from end means no session ended, so nothing is sent.
        long sessionStartTime = sessionTracker.end(activity);
        if (-1L != sessionStartTime) {
            runAsync(new SessionEndTask(this, sessionStartTime));
        }
    }

    /**
     * Send membership information for tracking.
     *
     * @param member member
     */
    @Override
    public void registeredMember(Member member) {
        if (member != null) {
            runAsync(new RegisterTask(this, member));
        }
    }

    /**
     * Send login membership information for tracking.
     *
     * @param member member
     */
    @Override
    public void loggedIn(Member member) {
        if (member != null && member.hasLoginAccountId()) {
            runAsync(new LoginTask(this, member));
        } else {
            Logger.error("The loginAccountId must not be empty.");
        }
    }

    void trackReferrer(final String referrer) {
        runAsync(new ReferrerTask(this, referrer));
    }

    /**
     * The sent flag is set before the event is queued, so a later openedApp check sees the install
     * as already sent.
     */
    void sendInstall(TrackingConfig response, String referrer) {
        PreferenceStore.setInstallSent(context);
        eventQueue.add(new InstallEvent(response.trackingId, getAppVersion(), referrer));
    }

    void runAsync(ResponseHandler task) {
        // Every tracked call goes through here. The event is built only after the tracking id
        // fetch reports back, so it carries the fetched trackingId.
        TrackingIdProvider.getInstance().fetch(context).setCallback(new TaskCallback(this, task));
    }

    void openInstallPage() {
        TrackingIdProvider.getInstance().fetch(context).setCallback(new OpenUrlCallback(this));
    }

    void openUrl(final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // This flag is required when starting an activity from a non-Activity context such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    String getReferrer() {
        return PreferenceStore.getReferrer(context);
    }

    final String getAppVersion() {
        // The version is cached once it is non-empty. An empty versionName or a failed lookup is
        // tried again on the next call.
        if (TextUtils.isEmpty(appVersion)) {
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            } catch (Exception e) {
                appVersion = "";
            }
        }
        return appVersion;
    }
}
