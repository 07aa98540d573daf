/*
 * Stand-in for the Amazon Kinesis client and its stream, which no registry here serves.
 * putRecords appends to an in-memory stream per stream name; the credentials provider is kept
 * and never asked for credentials, so no sign-in service is reached.
 */
package com.amazonaws.services.kinesis;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmazonKinesisClient {

    /**
     * Held in memory and shared by every client instance, unlike Kinesis, which keeps records on
     * the service side.
     */
    private static final Map<String, List<PutRecordsRequestEntry>> streams =
            new HashMap<String, List<PutRecordsRequestEntry>>();

    private final AWSCredentialsProvider credentialsProvider;
    private Region region;

    public AmazonKinesisClient(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public PutRecordsResult putRecords(PutRecordsRequest request) {
        List<PutRecordsResultEntry> results = new ArrayList<PutRecordsResultEntry>();
        synchronized (streams) {
            List<PutRecordsRequestEntry> stream = streams.get(request.getStreamName());
            if (stream == null) {
                stream = new ArrayList<PutRecordsRequestEntry>();
                streams.put(request.getStreamName(), stream);
            }
            for (PutRecordsRequestEntry record : request.getRecords()) {
                stream.add(record);
                results.add(new PutRecordsResultEntry().withSequenceNumber(String.valueOf(stream.size())));
            }
        }
        return new PutRecordsResult().withRecords(results);
    }

    /**
     * The records that reached a stream so far, in order.
     */
    public static List<PutRecordsRequestEntry> getRecords(String streamName) {
        synchronized (streams) {
            List<PutRecordsRequestEntry> stream = streams.get(streamName);
            return stream == null ? new ArrayList<PutRecordsRequestEntry>() : new ArrayList<PutRecordsRequestEntry>(stream);
        }
    }
}
