package net.brinenor.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stores the referrer of the store's INSTALL_REFERRER broadcast. A tracker hears the change and
 * sends the install event.
 */
public final class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // apply writes asynchronously, but the new value is readable at once and change listeners
        // are notified.
        PreferenceStore.setReferrer(context, intent.getStringExtra("referrer"));
    }
}
