/*
 * Stand-in for the Kinesis PutRecords result: one entry per record, in request order.
 */
package com.amazonaws.services.kinesis.model;

import java.util.List;

public class PutRecordsResult {

    private List<PutRecordsResultEntry> records;

    public PutRecordsResult withRecords(List<PutRecordsResultEntry> records) {
        this.records = records;
        return this;
    }

    public List<PutRecordsResultEntry> getRecords() {
        return records;
    }
}
