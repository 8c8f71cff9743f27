/*
 * Configures and creates traffic tests by passing type 19 to the shared TestBuilder. The builder
 * first fills testParameter with the default duration, buffer time and user agent, and fills
 * defaultValues with negative placeholders. Each setter overwrites one key and returns the builder
 * for chaining. buildTrafficTest creates the test through the inherited instantiate, and the new
 * TrafficTest registers itself with TestManager in its constructor.
 */
package com.calbelix.mobileiq.test;

import android.support.annotation.NonNull;

import com.calbelix.log.file.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficTest extends BaseTest {

    /**
     * Only reachable through the builder; each instance is added to TestManager when it is
     * created.
     */
    private TrafficTest(String name, @NonNull JSONObject config) {
        super(name, config);
        TestManager.getInstance().addTest(this);
    }

    public static class TrafficTestBuilder extends TestBuilder<TrafficTestBuilder> {

        private static final String TAG = TrafficTestBuilder.class.getSimpleName();

        public TrafficTestBuilder() {
            super(19);
        }

        public TrafficTestBuilder(String config) throws JSONException {
            super(19, config);
        }

        public TrafficTestBuilder(JSONObject config) {
            super(19, config);
        }

        public TrafficTestBuilder setUserAgent(String value) {
            // Writes into testParameter, which holds the run settings, while the result setters
            // below write into defaultValues.
            return putValue(testParameter, "userAgent", value);
        }

        @Override
        public Object build() {
            // The same as buildTrafficTest(), so the result may be null.
            return buildTrafficTest();
        }

        @Override
        protected void initTestParameter(JSONObject testParameter) {
            // Starting values that setTestDuration, setBufferTime and setUserAgent overwrite.
            putValue(testParameter, "duration", 30000000);
            putValue(testParameter, "bufferTime", 2000000);
            putValue(testParameter, "userAgent", "Nts.Config.TrafficTestDefaultUserAgent.defaultValue");
        }

        @Override
        protected void initDefaultValues(JSONObject defaultValues) {
            // Each entry starts negative until the matching setter replaces it.
            putValue(defaultValues, "resolveTime", -1000);
            putValue(defaultValues, "connectTime", -1000);
            putValue(defaultValues, "firstByteTime", -1000);
            putValue(defaultValues, "firstFrameTime", -1000);
            putValue(defaultValues, "totalBufferTime", -1000);
            putValue(defaultValues, "firstBufferTime", -1000);
            putValue(defaultValues, "avgBufferTime", -1);
            putValue(defaultValues, "bufferTimes", -1);
            putValue(defaultValues, "downloadTime", -1000);
            putValue(defaultValues, "throughput", -1024);
            putValue(defaultValues, "resolvedPercent", -1);
            putValue(defaultValues, "bufferAgainPercent", -1);
            putValue(defaultValues, "connectedPercent", -1);
            putValue(defaultValues, "successPercent", -1);
        }

        public TrafficTestBuilder setSuccessPercent(int percent) {
            return putValue(defaultValues, "successPercent", percent);
        }

        public TrafficTestBuilder setBufferTime(long time) {
            return putValue(testParameter, "bufferTime", time);
        }

        public TrafficTest buildTrafficTest() {
            TrafficTest test = null;
            try {
                // Any exception from instantiate or from the cast is logged, and null is returned
                // in place of a test.
                test = (TrafficTest) instantiate(TrafficTest.class);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
            return test;
        }

        public TrafficTestBuilder setConnectedPercent(int percent) {
            return putValue(defaultValues, "connectedPercent", percent);
        }

        public TrafficTestBuilder setTestDuration(long duration) {
            return putValue(testParameter, "duration", duration);
        }

        public TrafficTestBuilder setBufferAgainPercent(int percent) {
            return putValue(defaultValues, "bufferAgainPercent", percent);
        }

        public TrafficTestBuilder setThroughput(long throughput) {
            return putValue(defaultValues, "throughput", throughput);
        }

        public TrafficTestBuilder setResolvedPercent(int percent) {
            return putValue(defaultValues, "resolvedPercent", percent);
        }

        public TrafficTestBuilder setDownloadTime(long time) {
            return putValue(defaultValues, "downloadTime", time);
        }

        public TrafficTestBuilder setBufferTimes(long times) {
            return putValue(defaultValues, "bufferTimes", times);
        }

        public TrafficTestBuilder setAvgBufferTime(long time) {
            return putValue(defaultValues, "avgBufferTime", time);
        }

        public TrafficTestBuilder setFirstBufferTime(long time) {
            return putValue(defaultValues, "firstBufferTime", time);
        }

        public TrafficTestBuilder setTotalBufferTime(long time) {
            return putValue(defaultValues, "totalBufferTime", time);
        }

        public TrafficTestBuilder setFirstFrameTime(long time) {
            return putValue(defaultValues, "firstFrameTime", time);
        }

        public TrafficTestBuilder setFirstByteTime(long time) {
            return putValue(defaultValues, "firstByteTime", time);
        }

        public TrafficTestBuilder setConnectTime(long time) {
            return putValue(defaultValues, "connectTime", time);
        }

        public TrafficTestBuilder setResolveTime(long time) {
            return putValue(defaultValues, "resolveTime", time);
        }
    }
}
