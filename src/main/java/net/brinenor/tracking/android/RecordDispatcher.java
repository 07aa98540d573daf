/*
 * Runs as a database transaction that reads every stored event row, stamps each row with the
 * tracking id and times, and sends them all in one PutRecords call to the sender's stream. Rows
 * the service accepts are deleted one at a time, and rejected rows stay. When an exception
 * escapes, the method either keeps all rows or clears the whole table. The boolean result reports
 * whether any row was deleted.
 */
package net.brinenor.tracking.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

final class RecordDispatcher implements EventDatabase.Transaction {

    private KinesisSender sender;

    RecordDispatcher(KinesisSender sender) {
        this.sender = sender;
    }

    @Override
    public boolean run(SQLiteDatabase writable) {
        List<KinesisSender.EventRecord> rows = new ArrayList<KinesisSender.EventRecord>();

        // Every row is read with no limit or order, so one flush sends the whole table in a single
        // request.
        Cursor cursor = writable.query("records", null, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                byte[] encoded = cursor.getBlob(cursor.getColumnIndex("data"));

                rows.add(new KinesisSender.EventRecord(rowId, encoded));
            }
            cursor.close();
        }

        if (rows.isEmpty()) {
            Logger.debug("No events.");
            // With no rows, false reports that nothing was deleted.
            return false;
        }

        boolean deleteEvents = false;
        // req is still null if the failure comes before the request is built, and it is then
        // passed as null to the SDK retry check.
        PutRecordsRequest req = null;
        try {
            Logger.debug("Dispatch " + rows.size() + " records.");
            // Blocks until the tracking id is fetched. A failed or interrupted fetch keeps all rows
            // for the next flush.
            String trackId = TrackingIdProvider.getInstance().fetch(sender.context).get();
            TrackingConfig config = sender.prefsStore.loadConfig(trackId);

            // An opted-out config throws here and falls to the last catch branch, which deletes
            // every stored row.
            if (config.optedOut) {
                throw new IllegalStateException("App is optout.");
            }

            List<PutRecordsRequestEntry> entries = new ArrayList<PutRecordsRequestEntry>(rows.size());

            // Both values are whole seconds, and only adjustedTime adds the config's timeOffset:
            // at 1000 s with an offset of -5, adjustedTime is 995 and sendTimestamp is 1000.
            long adjustedTime = System.currentTimeMillis()/1000L + config.timeOffset;
            long sendTimestamp = System.currentTimeMillis()/1000L;
            for (int i = 0; i < rows.size(); i++) {
                KinesisSender.EventRecord record = rows.get(i);
                // attachParams rewrites only the in-memory bytes, not the stored blob, so a row
                // that is kept is stamped again on the next flush.
                record.attachParams(trackId, adjustedTime, sendTimestamp);
                // Every entry uses the tracking id as its partition key.
                entries.add(new PutRecordsRequestEntry()
                        .withData(ByteBuffer.wrap(record.data))
                        .withPartitionKey(trackId));
            }
            req = new PutRecordsRequest()
                    .withRecords(entries)
                    .withStreamName(sender.streamName);

            PutRecordsResult result = sender.kinesisClient.putRecords(req);

            // Result entries are matched to rows by index, because the service lists results in
            // request order; if entry 1 of 3 has an error code, rows 0 and 2 are deleted and row 1
            // is kept.
            for (int i = 0; i < result.getRecords().size(); i++) {
                PutRecordsResultEntry resultEntry = result.getRecords().get(i);
                if (TextUtils.isEmpty(resultEntry.getErrorCode())) {
                    // Succeeded to put event to your Amazon Kinesis stream.
                    KinesisSender.EventRecord record = rows.get(i);
                    Logger.debug("Delete sent record which id is " + record.id + ".");
                    writable.delete("records", "_id = ?", new String[]{String.valueOf(record.id)});
                    deleteEvents = true;
                } else {
                    Logger.warn("Failed to put record. " + resultEntry.getErrorCode() + ", " + resultEntry.getErrorMessage());
                }
            }
            Logger.debug("Finished.");
        } catch (Exception e) {
            Logger.warn("Failed to dispatch records", e);
            // Amazon errors keep every row when the SDK's default retry condition or
            // isTransientError counts the error as transient, and so does a failed tracking id
            // fetch. Otherwise the whole table is cleared.
            if (e instanceof AmazonClientException) {
                // 1) do nothing for transient errors,
                if (PredefinedRetryPolicies.DEFAULT_RETRY_CONDITION
                        .shouldRetry(req, (AmazonClientException) e, 1)) {
                    Logger.warn("Keep unsent records.");
                } else if (e instanceof AmazonServiceException &&
                        KinesisSender.isTransientError((AmazonServiceException) e)) {
                    Logger.warn("Keep unsent records.");
                } else {
                    // 2) drop unsent events for invalid parameters,
                    // 3) drop all unsent events for other non-transient errors.
                    Logger.warn("Drop unsent records.");
                    writable.delete("records", null, null);
                    deleteEvents = true;
                }
            } else if (e instanceof ExecutionException || e instanceof InterruptedException) {
                // ExecutionException comes from a failed tracking id future, and
                // InterruptedException comes from an interrupted wait.
                Logger.warn("Keep unsent records.");
            } else {
                // Any other exception clears the table, including the opt-out
                // IllegalStateException and runtime failures while building the request.
                Logger.warn("Drop unsent records.");
                writable.delete("records", null, null);
                deleteEvents = true;
            }
        }
        // This is true when at least one row was deleted, either one at a time after a put or by
        // clearing the table.
        return deleteEvents;
    }
}
