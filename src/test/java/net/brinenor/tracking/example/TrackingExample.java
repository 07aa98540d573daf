/*
 * Drives the tracking library as an app would. It starts the local config server, gives the app a
 * version name, makes a Debug-mode tracker and sends a fixed run of events, an install referrer
 * broadcast and a session. Between steps it idles the main looper until the in-memory stream holds
 * enough records, then prints them. The server is stopped even on failure, which frees port 443.
 */
package net.brinenor.tracking.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;

import net.brinenor.tracking.android.InstallReferrerReceiver;
import net.brinenor.tracking.android.Item;
import net.brinenor.tracking.android.Member;
import net.brinenor.tracking.android.Nex8Tracker;
import net.brinenor.tracking.android.Nex8TrackerFactory;
import net.brinenor.tracking.android.TrackingMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import stubs.ConfigServer;

/**
 * The library used as an app would use it, under Robolectric, against the stand-ins in stubs/.
 * Run it with: mvn -B test -Dtest=TrackingExample
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {

    @Test
    public void run() throws Exception {
        // The server's config answer sets showInstallPage true only for the app keys given here,
        // so this key matches the tracker's below.
        ConfigServer server = new ConfigServer("example-app-key");
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Sets the version name on Robolectric's record of the app's package, where
            // PackageManager lookups for this package find it.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1.0";
            Nex8Tracker tracker = Nex8TrackerFactory.newTracker(app, "example-app-key");
            tracker.setTrackingMode(TrackingMode.Debug);

            tracker.openedApp();
            tracker.displayedItems(new Item("shirt-01", 0, 0), new Item("cap-07", 0, 0));
            tracker.addedToShippingCart(new Item("shirt-01", 29.9, 2));
            tracker.boughtItems("order-1001", 59.8, 5.0, 0, 64.8, new Item("shirt-01", 29.9, 2));
            tracker.registeredMember(new Member("member-42"));
            tracker.loggedIn(new Member("member-42"));
            tracker.getOptOutURL(url -> System.out.println("opt-out URL: " + url));
            // The store's broadcast comes a moment later.
            runMainLooper(50, 1);
            new InstallReferrerReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
                    .putExtra("referrer", "utm_source=example"));

            // Ending the session sends its event and every event queued before it.
            Activity activity = Robolectric.buildActivity(Activity.class).get();
            tracker.startSession(activity);
            tracker.endSession(activity);
            // Waits up to 500 × 20 ms, about ten seconds, or until at least eight records are
            // there.
            runMainLooper(500, 8);
            // getRecords returns a copy, so records put while this loop runs are not seen.
            for (PutRecordsRequestEntry record : AmazonKinesisClient.getRecords("nextrackstream")) {
                System.out.println("record: " + new String(record.getData().array(), StandardCharsets.UTF_8));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the main looper for up to tries * 20 ms, until the stream holds that many records.
     */
    private static void runMainLooper(int tries, int records) throws InterruptedException {
        // Either limit ends the loop: with tries 50 and records 1, it stops after the first pass
        // that finds a record, or after fifty passes.
        for (int i = 0; i < tries && AmazonKinesisClient.getRecords("nextrackstream").size() < records; i++) {
            // Runs the tasks queued on the main looper; the sleep then gives other threads time to
            // put their records.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
