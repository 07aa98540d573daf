/*
 * End-to-end tests that drive a real tracker under Robolectric against the ConfigServer test
 * server. They check the rows queued in the records table and the records the Kinesis client
 * received for each stream. Most tests make tracking calls and then call settle, which reads
 * exactly the rows queued before its marker. The flush helpers send with a fresh KinesisSender and
 * then wait for the database thread, so the checks run after the send.
 */
package net.brinenor.tracking.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private static final String appKey = "app-key";
    private ConfigServer server;

    private Application app;
    private String trackingId;

    @Before
    public void setUp() throws Exception {
        // Started in the test, where Robolectric's security provider serves its TLS.
        server = new ConfigServer(appKey);
        // Each test has a new application, so the database singleton is opened anew.
        Field instance = EventDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // This is the same id the tracker reads from preferences; get returns at once because
        // fetch finishes its future before returning.
        trackingId = TrackingIdProvider.getInstance().fetch(app).get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Nex8Tracker start() {
        return Nex8TrackerFactory.newTracker(app, appKey);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Makes up to 500 tries 20 ms apart, about 10 seconds in all. It idles the main looper on
        // each try so that main-thread callbacks and activity starts can run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out.");
    }

    private List<JSONObject> rows() throws Exception {
        final List<JSONObject> rows = new ArrayList<JSONObject>();
        EventDatabase.getInstance(app).execute(writable -> {
            // Ordered by _id, so rows come back in insertion order; column 1 is the data blob.
            try (Cursor cursor = writable.query("records", null, null, null, null, null, "_id")) {
                while (cursor.moveToNext()) {
                    rows.add(new JSONObject(new String(cursor.getBlob(1), StandardCharsets.UTF_8)));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Returning false rolls the transaction back, so this read leaves the table unchanged.
            return false;
        }).get();
        return rows;
    }

    /**
     * Tracks a marker event and waits for it, so every call made before it has been queued.
     * Returns the rows before the marker.
     */
    private List<JSONObject> settle(Nex8Tracker tracker) throws Exception {
        // A displayedItems item needs only a non-empty code, so a zero price and quantity still
        // pass.
        tracker.displayedItems(new Item("marker", 0, 0));
        final List<JSONObject> rows = new ArrayList<JSONObject>();
        await(() -> {
            rows.clear();
            rows.addAll(rows());
            // The marker must be the newest row; until it is written, earlier rows may be present
            // without it.
            return !rows.isEmpty() && rows.get(rows.size() - 1).toString().contains("marker");
        });
        // Drops the marker, leaving only the rows under test.
        return rows.subList(0, rows.size() - 1);
    }

    private JSONObject single(Nex8Tracker tracker, String event) throws Exception {
        List<JSONObject> rows = settle(tracker);
        assertEquals(1, rows.size());
        assertEquals(event, rows.get(0).getString("event"));
        // Every row carries the device's tracking id fetched in setUp.
        assertEquals(trackingId, rows.get(0).getString("_t"));
        return rows.get(0);
    }

    private List<JSONObject> stream(String name) throws Exception {
        List<JSONObject> records = new ArrayList<JSONObject>();
        for (PutRecordsRequestEntry entry : AmazonKinesisClient.getRecords(name)) {
            // Only records whose partition key is this device's tracking id count.
            if (trackingId.equals(entry.getPartitionKey())) {
                records.add(new JSONObject(new String(entry.getData().array(), StandardCharsets.UTF_8)));
            }
        }
        return records;
    }

    private void flush(KinesisSender sender) throws Exception {
        sender.flush();
        // A no-op transaction on the single database thread; once it has run, everything submitted
        // before it has run too.
        EventDatabase.getInstance(app).execute(writable -> false).get();
    }

    private void flush(Nex8Tracker tracker) throws Exception {
        // A fresh sender that shares the tracker's PreferenceStore, so the test controls when a
        // flush happens.
        flush(new KinesisSender(app, ((TrackerImpl) tracker).prefsStore));
    }

    @Test
    public void openedAppSendsOpenedEventInstallPageAndStoredReferrer() throws Exception {
        // The referrer is stored before the tracker starts, as if the broadcast had come earlier.
        PreferenceStore.setReferrer(app, "utm_source=stored");
        Nex8Tracker tracker = start();
        tracker.openedApp();
        List<JSONObject> rows = settle(tracker);
        assertEquals(2, rows.size());
        assertEquals("openedApp", rows.get(0).getString("event"));
        // The install event follows openedApp and carries the stored referrer.
        assertEquals("install", rows.get(1).getString("event"));
        assertEquals("utm_source=stored", rows.get(1).getString("referrer"));
        // Lets the main thread open the install page, which carries the app key and the tracking
        // id.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://collector.example/install?_y=app-key&_t=" + trackingId,
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void referrerBroadcastSendsOneInstallEvent() throws Exception {
        Nex8Tracker tracker = start();
        // A broadcast after start stores the referrer, and the tracker hears the change.
        new InstallReferrerReceiver().onReceive(app,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
        tracker.openedApp();
        List<JSONObject> rows = settle(tracker);
        assertEquals(2, rows.size());
        // The install event is queued before the later openedApp call.
        assertEquals("install", rows.get(0).getString("event"));
        assertEquals("utm_source=store", rows.get(0).getString("referrer"));
        assertEquals("openedApp", rows.get(1).getString("event"));
    }

    @Test
    public void displayedItemsQueuesItems() throws Exception {
        Nex8Tracker tracker = start();
        // Items keep their order in the JSON array, so index 1 is B2.
        tracker.displayedItems(new Item("A1", 0, 0), new Item("B2", 0, 0));
        JSONObject row = single(tracker, "displayedItems");
        assertEquals("B2", row.getJSONArray("items").getJSONObject(1).getString("code"));
    }

    @Test
    public void addedToShippingCartQueuesItems() throws Exception {
        Nex8Tracker tracker = start();
        // A valid price and a quantity of at least 1 pass the cart check.
        tracker.addedToShippingCart(new Item("A1", 120.5, 2));
        JSONObject item = single(tracker, "addToCart").getJSONArray("items").getJSONObject(0);
        assertEquals("A1", item.getString("code"));
        assertEquals(120.5, item.getDouble("price"), 0);
        assertEquals(2, item.getInt("quantity"));
    }

    @Test
    public void boughtItemsQueuesTransactionPricesAndItems() throws Exception {
        Nex8Tracker tracker = start();
        // The four prices land in the prices array in argument order.
        tracker.boughtItems("T-1", 1, 2, 3, 4, new Item("A1", 10, 1));
        JSONObject row = single(tracker, "purchase");
        assertEquals("T-1", row.getString("transactionId"));
        assertEquals("[1,2,3,4]", row.getJSONArray("prices").toString());
        assertEquals("A1", row.getJSONArray("items").getJSONObject(0).getString("code"));
    }

    @Test
    public void sessionEventIsSentOnceTheLastActivityEnds() throws Exception {
        Nex8Tracker tracker = start();
        Activity first = Robolectric.buildActivity(Activity.class).get();
        Activity second = Robolectric.buildActivity(Activity.class).get();
        // Taken before the session starts, so the stamped start time should be no more than one
        // second after it.
        long now = System.currentTimeMillis() / 1000L;
        tracker.startSession(first);
        tracker.startSession(second);
        // Ending the first activity leaves the second one started, so the session has not ended
        // yet.
        tracker.endSession(first);
        tracker.endSession(second);
        // The session event reaches the stream without an explicit flush.
        await(() -> !stream("nextrackstream").isEmpty());
        List<JSONObject> records = stream("nextrackstream");
        assertEquals(1, records.size());
        assertEquals("session", records.get(0).getString("event"));
        assertTrue(records.get(0).getLong("sessionStartTime") - now <= 1);
        // Nothing stays queued once the session event has been sent.
        assertTrue(settle(tracker).isEmpty());
    }

    @Test
    public void registeredMemberQueuesMember() throws Exception {
        Nex8Tracker tracker = start();
        tracker.registeredMember(new Member("member-1"));
        assertEquals("member-1", single(tracker, "register").getString("loginAccountId"));
    }

    @Test
    public void loggedInQueuesMember() throws Exception {
        Nex8Tracker tracker = start();
        tracker.loggedIn(new Member("member-1"));
        assertEquals("member-1", single(tracker, "login").getString("loginAccountId"));
    }

    @Test
    public void optOutTrackingOpensOptOutPage() throws Exception {
        // Opting out opens the opt-out page for this tracking id as a VIEW intent once the main
        // looper runs.
        start().optOutTracking();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://portal.example/optout?_t=" + trackingId, intent.getDataString());
    }

    @Test
    public void getOptOutUrlHandsUrlToCallback() throws Exception {
        final List<String> urls = new ArrayList<String>();
        // The URL reaches the callback on the main thread, so the looper must idle first.
        start().getOptOutURL(urls::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("https://portal.example/optout?_t=" + trackingId), urls);
    }

    @Test
    public void flushSendsStampedRecordsAndDeletesRows() throws Exception {
        Nex8Tracker tracker = start();
        tracker.loggedIn(new Member("member-1"));
        settle(tracker);
        // Sends the login row and the marker row that settle left behind.
        flush(tracker);
        List<JSONObject> records = stream("nextrackstream");
        // Two records: the login event and the marker.
        assertEquals(2, records.size());
        assertEquals("member-1", records.get(0).getString("loginAccountId"));
        assertEquals(trackingId, records.get(0).getString("_t"));
        long now = System.currentTimeMillis() / 1000L;
        // The sent login record carries two time stamps, each within 2 seconds of now.
        assertTrue(Math.abs(records.get(0).getLong("_k") - now) <= 2);
        assertTrue(Math.abs(records.get(0).getLong("_c") - now) <= 2);
        // Rows that were sent are deleted.
        assertTrue(rows().isEmpty());
    }

    @Test
    public void debugLinesShowOnlyInDebugMode() throws Exception {
        Nex8Tracker tracker = start();
        tracker.setTrackingMode(TrackingMode.Debug);
        // Nothing is queued, so the flush logs No events. at debug level.
        flush(tracker);
        assertTrue(ShadowLog.getLogsForTag("BrinenorTracking").stream().anyMatch(log -> "No events.".equals(log.msg)));
        tracker.setTrackingMode(TrackingMode.Normal);
        ShadowLog.reset();
        flush(tracker);
        // Back in Normal mode, the same flush writes no debug lines.
        assertTrue(ShadowLog.getLogsForTag("BrinenorTracking").stream().noneMatch(log -> log.type == Log.DEBUG));
    }

    @Test
    public void metaDataSelectsStagingAndDispatchInterval() throws Exception {
        Bundle metaData = new Bundle();
        // The DEV flag selects the staging opt-out host and the dev stream.
        metaData.putBoolean("net.brinenor.tracking.android.DEV", true);
        // A dispatch interval of 1 second lets the timer send openedApp without an explicit flush.
        metaData.putInt("net.brinenor.tracking.android.DISPATCH_INTERVAL", 1);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        Nex8Tracker tracker = start();
        final List<String> urls = new ArrayList<String>();
        tracker.getOptOutURL(urls::add);
        tracker.openedApp();
        await(() -> !stream("nextrackstream-dev").isEmpty());
        assertEquals("openedApp", stream("nextrackstream-dev").get(0).getString("event"));
        assertEquals("https://portal-staging.example/optout?_t=" + trackingId, urls.get(0));
    }

    @Test
    public void invalidItemsAndPricesQueueNothing() throws Exception {
        Nex8Tracker tracker = start();
        // Each call breaks one rule. In order: no items, an empty code, a negative price, one item
        // with quantity 0 that sinks the whole call, an empty transaction id, a negative purchase
        // price, and a negative item price.
        tracker.displayedItems();
        tracker.displayedItems(new Item("", 0, 0));
        tracker.addedToShippingCart(new Item("A1", -1, 1));
        tracker.addedToShippingCart(new Item("A1", 1, 1), new Item("A2", 1, 0));
        tracker.boughtItems("", 1, 1, 1, 1, new Item("A1", 1, 1));
        tracker.boughtItems("T-1", 1, 1, 1, -1, new Item("A1", 1, 1));
        tracker.boughtItems("T-1", 1, 1, 1, 1, new Item("A1", -1, 1));
        assertTrue(settle(tracker).isEmpty());
    }

    @Test
    public void loginWithoutAccountIdAndUnstartedSessionSendNothing() throws Exception {
        Nex8Tracker tracker = start();
        // Null and empty account ids are both skipped.
        tracker.loggedIn(new Member(null));
        tracker.loggedIn(new Member(""));
        // Ending an activity that was never started yields no session start time, so nothing is
        // sent.
        tracker.endSession(Robolectric.buildActivity(Activity.class).get());
        assertTrue(settle(tracker).isEmpty());
        assertTrue(stream("nextrackstream").isEmpty());
    }

    @Test
    public void transientErrorsKeepRowsAndInvalidRowsDrop() throws Exception {
        Nex8Tracker tracker = start();
        // Queues openedApp, and settle adds the marker, so two rows are waiting.
        tracker.openedApp();
        settle(tracker);
        final AmazonServiceException error = new AmazonServiceException("failed");
        KinesisSender sender = new KinesisSender(app, ((TrackerImpl) tracker).prefsStore);
        // Every put fails with the service error configured below.
        sender.kinesisClient = new AmazonKinesisClient(null) {
            @Override
            public PutRecordsResult putRecords(PutRecordsRequest request) {
                throw error;
            }
        };
        error.setStatusCode(400);
        // An InternalFailure with status 400 keeps both rows for a later retry.
        error.setErrorCode("InternalFailure");
        flush(sender);
        assertEquals(2, rows().size());
        // Until the user unlocks the device, its preferences, and so the tracking id, can't be read.
        flush(new KinesisSender(new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                throw new IllegalStateException("Locked.");
            }
        }, ((TrackerImpl) tracker).prefsStore));
        assertEquals(2, rows().size());
        // A ValidationError drops the rows instead of keeping them.
        error.setErrorCode("ValidationError");
        flush(sender);
        assertTrue(rows().isEmpty());
    }

    @Test
    public void optedOutIdDropsQueuedRows() throws Exception {
        Nex8Tracker tracker = start();
        tracker.openedApp();
        settle(tracker);
        // Requests the opt-out URL from the test server; the flush that follows must then drop the
        // rows without sending them.
        assertNotNull(new URL(Endpoints.buildOptOutUrl(trackingId)).openStream().readAllBytes());
        flush(tracker);
        assertTrue(rows().isEmpty());
        assertTrue(stream("nextrackstream").isEmpty());
    }
}
