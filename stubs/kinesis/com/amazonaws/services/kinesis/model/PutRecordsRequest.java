/*
 * Stand-in for the Kinesis PutRecords request: a stream name and its records.
 */
package com.amazonaws.services.kinesis.model;

import com.amazonaws.AmazonWebServiceRequest;

import java.util.List;

public class PutRecordsRequest extends AmazonWebServiceRequest {

    private List<PutRecordsRequestEntry> records;
    private String streamName;

    public PutRecordsRequest withRecords(List<PutRecordsRequestEntry> records) {
        this.records = records;
        return this;
    }

    public PutRecordsRequest withStreamName(String streamName) {
        this.streamName = streamName;
        return this;
    }

    public List<PutRecordsRequestEntry> getRecords() {
        return records;
    }

    public String getStreamName() {
        return streamName;
    }
}
