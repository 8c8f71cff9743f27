/*
 * HTTP test whose builder seeds download, timeout, user-agent, page-depth and load limits in
 * testParameter, and one entry per measured value in defaultValue. It adds nothing to resources
 * beyond the base builder's default resource.
 */
package com.calbelix.mobileiq.test;

import android.support.annotation.NonNull;

import com.calbelix.log.file.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTest extends BaseTest {
    /**
     * Private; TestBuilder.instantiate finds this (String, JSONObject) constructor reflectively
     * and passes destIp as the name. On creation the test passes itself to TestManager's shared
     * instance.
     */
    private HttpTest(String name, @NonNull JSONObject config) {
        super(name, config);
        TestManager.getInstance().addTest(this);
    }

    /**
     * Every setter writes through putValue, so it has effect only between construction and build.
     */
    public static class Builder extends TestBuilder<Builder> {
        private static final String LOG_TAG = Builder.class.getSimpleName();

        // 测试类型 11：HTTP
        public Builder() {
            // Starts from the agent's buildTestRequest; the string and JSONObject constructors
            // start from the caller's config instead.
            super(11);
        }

        public Builder(String localConfig) throws JSONException {
            super(11, localConfig);
        }

        public Builder(JSONObject localConfig) {
            super(11, localConfig);
        }

        /**
         * 只请求头部
         */
        public Builder setHeadOnly(boolean headOnly) {
            // headOnly has no default in initTestParameter, so the key exists only after this
            // call.
            return putValue(testParameter, BuilderFields.HEAD_ONLY, headOnly);
        }

        @Override
        public Object build() {
            return buildTest();
        }

        @Override
        protected void initTestParameter(JSONObject testParam) {
            putValue(testParam, BuilderFields.MAX_DOWNLOAD_SIZE, 1024000);
            putValue(testParam, BuilderFields.ITEM_TIMEOUT_TIME, 10000000);
            putValue(testParam, BuilderFields.USER_AGENT, "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; Trident/4.0; NetVista)");
            putValue(testParam, BuilderFields.MAX_PAGE_DEPTH, 2);
            putValue(testParam, BuilderFields.PRIMARY_RESULT_INDEX, 0);
            putValue(testParam, BuilderFields.VALID_RESPONSE_CODES, "");
            putValue(testParam, BuilderFields.MIN_LOAD_PERCENT, 90);
            putValue(testParam, BuilderFields.MAX_LOAD_TIME, 30000000);
        }

        @Override
        protected void initDefaultValues(JSONObject defaultValue) {
            putValue(defaultValue, BuilderFields.RESOLVE_TIME, -1000);
            putValue(defaultValue, "connectTime", -1000);
            putValue(defaultValue, "firstByteTime", -1000);
            putValue(defaultValue, "meanQuality", -1);
            putValue(defaultValue, "totalTime", -1000);
            putValue(defaultValue, "throughput", -1000);
            putValue(defaultValue, "firstPageTime", -1000);
            putValue(defaultValue, "pageLoadTime", -1000);
            putValue(defaultValue, "connectedPercent", -1);
            putValue(defaultValue, "successPercent", -1);
            putValue(defaultValue, "loadedPercent", -1);
        }

        /**
         * 创建HttpTest
         *
         * @return 构造的HttpTest request
         */
        public HttpTest buildTest() {
            // Returns null when the builder is invalid or the reflective call fails; on success
            // the builder is emptied and further calls do nothing.
            try {
                return (HttpTest) instantiate(HttpTest.class);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e.getMessage());
                return null;
            }
        }

        /**
         * 有效响应码:""
         */
        public Builder setValidResponseCodes(String validResponseCodes) {
            return putValue(testParameter, BuilderFields.VALID_RESPONSE_CODES, validResponseCodes);
        }

        /**
         * 页面加载深度:2
         */
        public Builder setMaxPageDepth(int maxPageDepth) {
            return putValue(testParameter, BuilderFields.MAX_PAGE_DEPTH, maxPageDepth);
        }

        /**
         * 最大子测试数
         */
        public Builder setMaxSubCount(int maxSubCount) {
            // maxSubCount has no default, so the key exists only after this setter runs.
            return putValue(testParameter, BuilderFields.MAX_SUB_COUNT, maxSubCount);
        }

        /**
         * 下载页面最大值：1024000
         */
        public Builder setMaxDownloadSize(long maxDownloadSize) {
            return putValue(testParameter, BuilderFields.MAX_DOWNLOAD_SIZE, maxDownloadSize);
        }

        /**
         * 子单元超时：10000000
         */
        public Builder setItemTimeoutTime(long itemTimeoutTime) {
            return putValue(testParameter, BuilderFields.ITEM_TIMEOUT_TIME, itemTimeoutTime);
        }

        /**
         * 主索引：0
         */
        public Builder setPrimaryResultIndex(int primaryResultIndex) {
            return putValue(testParameter, BuilderFields.PRIMARY_RESULT_INDEX, primaryResultIndex);
        }

        /**
         * user agent string
         * "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; Trident/4.0; NetVista)"
         */
        public Builder setUserAgent(String userAgent) {
            return putValue(testParameter, BuilderFields.USER_AGENT, userAgent);
        }

        /**
         * 响应等待最大时间：30000000
         */
        public Builder setMaxLoadTime(long maxLoadTime) {
            return putValue(testParameter, BuilderFields.MAX_LOAD_TIME, maxLoadTime);
        }

        /**
         * 最小加载百分比:90
         */
        public Builder setMinLoadPercent(int minLoadPercent) {
            return putValue(testParameter, BuilderFields.MIN_LOAD_PERCENT, minLoadPercent);
        }

        /**
         * 页面加载时间
         */
        public Builder setPageLoadTime(long pageLoadTime) {
            // Overwrites the pageLoadTime entry written by initDefaultValues; like the setters
            // below, it only touches defaultValue, not testParameter.
            return putValue(defaultValues, "pageLoadTime", pageLoadTime);
        }

        /**
         * 成功项数率
         */
        public Builder setSuccessPercent(int successPercent) {
            return putValue(defaultValues, "successPercent", successPercent);
        }

        /**
         * 首页加载时间
         */
        public Builder setFirstPageTime(long firstPageTime) {
            return putValue(defaultValues, "firstPageTime", firstPageTime);
        }

        /**
         * 页面加载完成率
         */
        public Builder setLoadedPercent(int loadedPercent) {
            return putValue(defaultValues, "loadedPercent", loadedPercent);
        }

        /**
         * 吞吐量
         */
        public Builder setThroughput(long throughput) {
            return putValue(defaultValues, "throughput", throughput);
        }

        /**
         * 已连接总数率
         */
        public Builder setConnectedPercent(int connectedPercent) {
            return putValue(defaultValues, "connectedPercent", connectedPercent);
        }

        /**
         * 总耗时
         */
        public Builder setTotalTime(long totalTime) {
            return putValue(defaultValues, "totalTime", totalTime);
        }

        /**
         * 响应质量
         */
        public Builder setMeanQuality(long meanQuality) {
            // Takes a long while the seeded value is the int -1; putValue stores whichever type it
            // is given.
            return putValue(defaultValues, "meanQuality", meanQuality);
        }

        /**
         * 第一次得到字节时间
         */
        public Builder setFirstByteTime(long firstByteTime) {
            return putValue(defaultValues, "firstByteTime", firstByteTime);
        }

        /**
         * 连接时间
         */
        public Builder setConnectTime(long connectTime) {
            return putValue(defaultValues, "connectTime", connectTime);
        }

        /**
         * dns解析时间
         */
        public Builder setResolveTime(long resolveTime) {
            // Writes the same key as BuilderFields.RESOLVE_TIME, so it replaces the default from
            // initDefaultValues.
            return putValue(defaultValues, "resolveTime", resolveTime);
        }
    }
}
