/*
 * The public tracking calls an app makes: lifecycle, opt-out, item, purchase, session and member
 * events. Nex8TrackerFactory.newTracker returns the implementation.
 */
package net.brinenor.tracking.android;

import android.app.Activity;

/**
 * A tracker for one app key. Create it with Nex8TrackerFactory.
 */
public interface Nex8Tracker {

    void setTrackingMode(TrackingMode trackingMode);

    void openedApp();

    void optOutTracking();

    void getOptOutURL(Callback callback);

    void displayedItems(Item... items);

    void addedToShippingCart(Item... items);

    /**
     * Takes a transaction id, four prices and the items bought.
     */
    void boughtItems(String transactionId, double priceS1, double priceS2, double priceS3, double priceS4,
                     Item... items);

    void startSession(Activity activity);

    void endSession(Activity activity);

    void registeredMember(Member member);

    void loggedIn(Member member);
}
