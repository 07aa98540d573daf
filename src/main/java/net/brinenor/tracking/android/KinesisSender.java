package net.brinenor.tracking.android;

import android.content.Context;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisClient;

final class KinesisSender implements EventSender {

    private static final String awsAccountId = "YOUR_AWS_ACCOUNT_ID";
    private static final String identityPoolId = "YOUR_IDENTITY_POOL_ID";
    private static final String roleArn = "YOUR_UNAUTH_ROLE_ARN";

    final Context context;
    final PreferenceStore prefsStore;

    private EventDatabase eventStore;
    AmazonKinesisClient kinesisClient;
    String streamName;

    /**
     * One queued row. id is the database row id, used to delete the row once it has been sent.
     */
    static final class EventRecord {
        final int id;
        byte[] data;

        EventRecord(int id, byte[] bytes) {
            this.id = id;
            data = bytes;
        }

        /**
         * Rewrites the payload in memory only; the stored row keeps its original bytes. A row that
         * stays queued is stamped again with fresh values on the next flush.
         */
        final void attachParams(String trackId, long adjustedTime, long sendTime) {
            data = new JsonBuilder(new String(data))
                    .put("_t", trackId).put("_c", adjustedTime).put("_k", sendTime)
                    .build()
                    .getBytes();
        }
    }

    /**
     * Constructor
     *
     * @param context a context
     * @param prefsStore the preference store
     */
    KinesisSender(Context context, PreferenceStore prefsStore) {
        this.context = context;
        this.prefsStore = prefsStore;
        eventStore = EventDatabase.getInstance(context);

        // Credentials come from the Cognito pool in US_EAST_1, while the Kinesis client is pointed
        // at AP_NORTHEAST_1.
        CognitoCredentialsProvider cognitoProvider = new CognitoCredentialsProvider(
                awsAccountId, identityPoolId, roleArn, "", Regions.US_EAST_1);

        kinesisClient = new AmazonKinesisClient(cognitoProvider);
        kinesisClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
        streamName = Endpoints.getStreamName();
    }

    static final String[] errorCodes = {
            "ValidationError", "MissingParameter", "MissingAction",
            "MalformedQueryString", "InvalidQueryParameter",
            "InvalidParameterValue", "InvalidParameterCombination"
    };

    /*
    Error codes of client-side request errors; any other service error code is treated as transient.
     */
    static boolean isTransientError(AmazonServiceException e) {
        // Matching ignores case. A null error code matches nothing and so counts as transient.
        String code = e.getErrorCode();
        for (String s : errorCodes) {
            if (s.equalsIgnoreCase(code)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Send events stored in a local database.
     */
    @Override
    public void flush() {
        /*
        On failure, unsent events are
            1) kept for transient errors and a failed tracking id fetch,
            2) all dropped for any other error.
         */
        eventStore.execute(new RecordDispatcher(this));
    }
}
