/*
 * Defines a trace test on top of BaseTest, with a builder that fills its parameters and default
 * values. TraceBuilder writes starting entries through initTestParameter and initDefaultValues,
 * and its setters overwrite single keys in testParameter or defaultValues. createTest makes the
 * instance through instantiate, and the new object registers itself with TestManager.
 */
package com.calbelix.mobileiq.test;

import android.support.annotation.NonNull;

import com.calbelix.log.file.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TraceTest extends BaseTest{

    /**
     * Private, so instances come from TraceBuilder.createTest. Registering with TestManager here
     * means each built test gets the cleanup observer.
     */
    private TraceTest(String name, @NonNull JSONObject config){
        super(name, config);
        TestManager.getInstance().addTest(this);
    }

    public static class TraceBuilder extends BaseTest.TestBuilder<TraceBuilder>{

        private final static String TAG = TraceBuilder.class.getSimpleName();

        /**
         * The three constructors differ only in the config source: none, a JSON object, or a
         * string, whose constructor declares JSONException.
         */
        public TraceBuilder(){
            super(10);
        }

        public TraceBuilder(JSONObject masterConfig){
            super(10, masterConfig);
        }

        public TraceBuilder(String value) throws JSONException {
            super(10, value);
        }

        @Override
        protected void initTestParameter(JSONObject parameters) {

            putValue(parameters, "protocolType", 2);
            putValue(parameters, "packetCount", 3);
            putValue(parameters, "spacingTime", 200000);
            putValue(parameters, "replyTimeout", 2000000000);
            putValue(parameters, "payloadSize", 32);
            putValue(parameters, "maxHops", 30);
            putValue(parameters, "tos", 0);
            putValue(parameters, "simplePath", true);

        }

        @Override
        protected void initDefaultValues(JSONObject values) {

            putValue(values, "pathChange", -1);
            putValue(values, "hopCount", -1);
            putValue(values, "lossPercent", -1);
            putValue(values, "avgDelay", -1000);
            putValue(values, "avgJitter", -1000);

        }

        /**
         * Each setter returns the builder from putValue, so calls chain.
         */
        public TraceBuilder setProtocolType(int protocolType){
            return putValue(testParameter, "protocolType", protocolType);
        }
        public TraceBuilder setPacketCount(int packetCount){
            return putValue(testParameter, "packetCount", packetCount);
        }
        public TraceBuilder setReplyTimeout(long timeout){
            return putValue(testParameter, "replyTimeout", timeout);
        }
        public TraceBuilder setSpacingTime(long spacingTime){
            return putValue(testParameter, "spacingTime", spacingTime);
        }
        public TraceBuilder setMaxHops(int maxHops) {
            return putValue(testParameter, "maxHops", maxHops);
        }

        public TraceBuilder setPayloadSize(long payloadSize){
            return putValue(testParameter, "payloadSize", payloadSize);
        }
        public TraceBuilder setTos(int tos){
            return putValue(testParameter, "tos", tos);
        }
        public TraceBuilder setSimplePath(boolean simplePath){
            return putValue(testParameter, "simplePath", simplePath);
        }

        public TraceBuilder setLossPercent(int lossPercent){
            return putValue(defaultValues, "lossPercent", lossPercent);
        }
        public TraceBuilder setAvgDelay(long avgDelay){
            return putValue(defaultValues, "avgDelay", avgDelay);
        }
        public TraceBuilder setPathChange(int pathChange){
            return putValue(defaultValues, "pathChange", pathChange);
        }
        public TraceBuilder setHopCount(int hopCount){
            return putValue(defaultValues, "hopCount", hopCount);
        }
        public TraceBuilder setAvgJitter(long avgJitter){
            return putValue(defaultValues, "avgJitter", avgJitter);
        }
        /**
         * Any exception from instantiate or the cast is logged and becomes a null result, so
         * callers must check for null.
         */
        public TraceTest createTest(){
            TraceTest tracerTest = null;
            try{
                tracerTest = (TraceTest) instantiate(TraceTest.class);
            }catch (Exception e){
                Logger.e(TAG, e.getMessage());
            }

            return tracerTest;
        }

        @Override
        public Object build(){
            return createTest();
        }
    }

}
