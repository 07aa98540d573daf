/*
 * Stand-in for the result of one Kinesis record. The stand-in stream takes every record, so no
 * entry carries an error code or message.
 */
package com.amazonaws.services.kinesis.model;

public class PutRecordsResultEntry {

    /**
     * Unlike the SDK class, this stub has no getter for the sequence number.
     */
    private String sequenceNumber;

    public PutRecordsResultEntry withSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
        return this;
    }

    public String getErrorCode() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }
}
