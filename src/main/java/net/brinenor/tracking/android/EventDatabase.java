/*
 * Keeps queued events in a SQLite table and runs every read and write on one single-thread
 * executor, so transactions run one at a time in submission order. Callers get the process-wide
 * instance, submit a Transaction, and receive a Future that reports whether it committed.
 */
package net.brinenor.tracking.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The queued events, as rows of the table records. All work runs on one background thread.
 */
final class EventDatabase extends SQLiteOpenHelper {

    /**
     * Work on the database. Returning true commits it.
     */
    interface Transaction {
        boolean run(SQLiteDatabase writable);
    }

    private static EventDatabase instance;

    /**
     * A single thread for all transactions, so a later submission never runs before an earlier
     * one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private EventDatabase(Context context) {
        super(context, "net.brinenor.tracking.android.db", null, 1);
    }

    static synchronized EventDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to an Activity.
            instance = new EventDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses a deleted id, so ordering by _id gives insertion order.
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs the transaction on the database thread; the future gives what it returned.
     */
    java.util.concurrent.Future<Boolean> execute(final Transaction transaction) {
        return executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SQLiteDatabase writable = getWritableDatabase();
                writable.beginTransaction();
                try {
                    // An exception from run skips the commit and reaches the caller as an
                    // ExecutionException from the future.
                    boolean commit = transaction.run(writable);
                    if (commit) {
                        writable.setTransactionSuccessful();
                    }
                    return commit;
                } finally {
                    // Without setTransactionSuccessful this rolls back, so returning false undoes
                    // every change.
                    writable.endTransaction();
                }
            }
        });
    }
}
