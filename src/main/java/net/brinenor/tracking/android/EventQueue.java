/*
 * Serializes events into rows on the database thread and triggers the sender. The sender runs
 * either at once or on a repeating timer that start sets up. add returns before the row is
 * written.
 */
package net.brinenor.tracking.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Stores events as rows and hands them to the sender.
 */
final class EventQueue {

    private final Context context;
    private final EventDatabase database;
    private final EventSender sender;

    EventQueue(Context context, PreferenceStore prefsStore) {
        this.context = context;
        database = EventDatabase.getInstance(context);
        sender = new KinesisSender(context, prefsStore);
    }

    void add(Event event) {
        add(event, false);
    }

    /**
     * Stores the event; with flushNow, sends the queue right after.
     */
    void add(Event event, boolean flushNow) {
        final ContentValues values = new ContentValues();
        // Serialized now, on the caller's thread, so the row holds the event as it was at this
        // call.
        values.put("data", event.toBytes());
        database.execute(new EventDatabase.Transaction() {
            @Override
            public boolean run(SQLiteDatabase writable) {
                // insert returns -1 on failure, which rolls back the transaction.
                return writable.insert("records", null, values) != -1L;
            }
        });
        if (flushNow) {
            sender.flush();
        }
    }

    /**
     * Flushes every dispatch interval on a background thread.
     */
    void start() {
        // The interval is given in seconds, so a value of 1 becomes 1000 ms; Timer rejects a
        // period of zero or less.
        long interval = Endpoints.getDispatchInterval(context) * 1000L;
        new Timer("net.brinenor.tracking.android.dispatch", true).schedule(new TimerTask() {
            @Override
            public void run() {
                sender.flush();
            }
        }, interval, interval);
    }
}
