/*
 * Stand-in for one Kinesis record to put: its bytes and partition key.
 */
package com.amazonaws.services.kinesis.model;

import java.nio.ByteBuffer;

public class PutRecordsRequestEntry {

    private ByteBuffer data;
    private String partitionKey;

    public PutRecordsRequestEntry withData(ByteBuffer data) {
        this.data = data;
        return this;
    }

    public PutRecordsRequestEntry withPartitionKey(String partitionKey) {
        this.partitionKey = partitionKey;
        return this;
    }

    public ByteBuffer getData() {
        return data;
    }

    public String getPartitionKey() {
        return partitionKey;
    }
}
