/*
 * Defines a UDP test on top of BaseTest, with a builder for its parameters and default values.
 * UdpTestBuilder writes starting entries through initTestParameter and initDefaultValues, and its
 * setters overwrite single keys in testParameter or defaultValues. createTest makes the instance
 * through instantiate. The new test registers itself with TestManager, which drops it from the
 * registry on STATE_DESTROYED.
 */
package com.calbelix.mobileiq.test;

import android.support.annotation.NonNull;

import com.calbelix.log.file.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpTest extends BaseTest{


    /**
     * Private, so instances come from UdpTestBuilder.createTest.
     */
    private UdpTest(String name, @NonNull JSONObject config){
        super(name, config);

        TestManager.getInstance().addTest(this);
    }

    public static class UdpTestBuilder extends BaseTest.TestBuilder<UdpTestBuilder>{

        private final static String TAG = UdpTestBuilder.class.getSimpleName();

        /**
         * Each constructor passes 38 to the base builder, where TraceBuilder passes 10. The string
         * form declares JSONException.
         */
        public UdpTestBuilder(){
            super(38);
        }

        public UdpTestBuilder(JSONObject masterConfig){
            super(38, masterConfig);
        }

        public UdpTestBuilder(String value) throws JSONException{
            super(38, value);
        }

        @Override
        protected void initTestParameter(JSONObject parameters) {
            putValue(parameters, "protocolType", 1);
            putValue(parameters, "packetCount", 10);
            putValue(parameters, "spacingTime", 1000000);
            putValue(parameters, "packetTimeout", 1000000);
            putValue(parameters, "portUnreachAsFail", true);
            putValue(parameters, "saveSubData", 0);
            putValue(parameters, "subDataMinInterval", 20000);
            // Stored as the string "0", not a number, matching the String argument of
            // setSubDataStatisticsInterval.
            putValue(parameters, "subDataStatisticsInterval", "0");
            putValue(parameters, "saveIpResult", true);
            putValue(parameters, "allLossAsFail", false);
        }

        @Override
        protected void initDefaultValues(JSONObject values) {

            putValue(values, "lossPercent", -1);
            putValue(values, "avgDelay", -1000);
            putValue(values, "avgJitter", -1000);

        }

        public UdpTestBuilder setProtocolType(int protocolType){
            return putValue(testParameter, "protocolType", protocolType);
        }
        public UdpTestBuilder setAllLossAsFail(boolean allLossAsFail){
            return putValue(testParameter, "allLossAsFail", allLossAsFail);
        }
        public UdpTestBuilder setPacketCount(int packetCount){
            return putValue(testParameter, "packetCount", packetCount);
        }
        public UdpTestBuilder setPacketTimeout(long timeout){
            return putValue(testParameter, "packetTimeout", timeout);
        }
        public UdpTestBuilder setSpacingTime(long spacingTime){
            return putValue(testParameter, "spacingTime", spacingTime);
        }
        public UdpTestBuilder setPortUnreachAsFail(boolean portUnreachAsFail){
            return putValue(testParameter, "portUnreachAsFail", portUnreachAsFail);
        }
        /**
         * Takes a long, while the default written above is the int 0.
         */
        public UdpTestBuilder setSaveSubData(long saveSubData){
            return putValue(testParameter, "saveSubData", saveSubData);
        }
        public UdpTestBuilder setSubDataMinInterval(long subDataMinInterval){
            return putValue(testParameter, "subDataMinInterval", subDataMinInterval);
        }
        public UdpTestBuilder setSubDataStatisticsInterval(String subDataStatisticsInterval){
            return putValue(testParameter, "subDataStatisticsInterval", subDataStatisticsInterval);
        }
        public UdpTestBuilder setSaveIpResult(boolean saveIpResult){
            return putValue(testParameter, "saveIpResult", saveIpResult);
        }

        /**
         * The setters from here on write into defaultValues rather than testParameter.
         */
        public UdpTestBuilder setLossPercent(int lossPercent){
            return putValue(defaultValues, "lossPercent", lossPercent);
        }
        public UdpTestBuilder setAvgDelay(long avgDelay){
            return putValue(defaultValues, "avgDelay", avgDelay);
        }
        public UdpTestBuilder setAvgJitter(long avgJitter){
            return putValue(defaultValues, "avgJitter", avgJitter);
        }
        /**
         * Returns null after logging when instantiate or the cast throws, so callers must check
         * the result.
         */
        public UdpTest createTest(){
            UdpTest udpTest = null;
            try {
                udpTest = (UdpTest) instantiate(UdpTest.class);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            }
            return udpTest;
        }
        @Override
        public Object build(){
            return createTest();
        }
    }
}
