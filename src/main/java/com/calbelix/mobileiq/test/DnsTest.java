/*
 * DNS lookup test whose builder seeds packet, spacing and resolve defaults. It attaches one shared
 * destAttributes object (DNS server address and port, test domain) to every resource present at
 * init. buildTest creates the test reflectively, and the new test registers itself with
 * TestManager.
 */
package com.calbelix.mobileiq.test;

import android.support.annotation.NonNull;

import com.calbelix.log.file.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 域名服务解析测试
 * <pre>
 *     配置创建：{@link Builder}
 *     执行测试：{@link #start()}
 * </pre>
 */
public class DnsTest extends BaseTest {

    /**
     * Private and reached only through TestBuilder.instantiate, which looks this (String,
     * JSONObject) signature up reflectively; changing it makes buildTest return null. Each built
     * test passes itself to TestManager.getInstance().addTest.
     */
    private DnsTest(String name, @NonNull JSONObject config) {
        super(name, config);
        TestManager.getInstance().addTest(this);
    }

    /**
     * 域名服务解析请求构造者
     */
    public static class Builder extends TestBuilder<Builder> {
        private static final String LOG_TAG = Builder.class.getSimpleName();
        /**
         * Must keep no field initializer: onInit assigns it during the superclass constructor, and
         * an initializer would run afterwards and replace that object.
         */
        private JSONObject destAttributes;

        // 测试类型 5：DNS 查询
        public Builder() {
            // Starts from the agent's buildTestRequest; the other two constructors start from the
            // caller's config instead.
            super(5);
        }

        public Builder(String localConfig) throws JSONException {
            super(5, localConfig);
        }

        public Builder(JSONObject localConfig) {
            super(5, localConfig);
        }

        @Override
        public Object build() {
            return buildTest();
        }

        @Override
        protected void initTestParameter(JSONObject testParam) {
            putValue(testParam, BuilderFields.PACKET_COUNT, 1);
            putValue(testParam, BuilderFields.IGNORE_COUNT, 0);
            putValue(testParam, BuilderFields.ROUND_ITEM_COUNT, 20);
            putValue(testParam, BuilderFields.SPACING_TIME, 2000000);
            putValue(testParam, BuilderFields.EXCLUDE_FAILED, false);
            putValue(testParam, BuilderFields.SAVE_SUB_RESULT, true);
        }

        @Override
        protected void initDefaultValues(JSONObject defaultValue) {
            putValue(defaultValue, BuilderFields.RESOLVE_TIME, -1000);
        }

        @Override
        protected void onInit(JSONObject config) {
            putValue(testParameter, BuilderFields.PACKET_TIMEOUT, 300000000);
            destAttributes = new JSONObject();
            putValue(destAttributes, BuilderFields.DNS_SERVER_IP, "8.8.8.8");
            putValue(destAttributes, BuilderFields.DNS_SERVER_PORT, 53);
            putValue(destAttributes, BuilderFields.TEST_DOMAIN, destIp);
            setAllResourcesField("destAttributes", destAttributes);
        }

        /**
         * DNS服务器IP地址：8.8.8.8
         */
        public Builder setDnsServerIp(String dnsServerIp) {
            return putValue(destAttributes, BuilderFields.DNS_SERVER_IP, dnsServerIp);
        }

        /**
         * DNS服务器端口号：53
         */
        public Builder setDnsServerPort(int dnsServerPort) {
            return putValue(destAttributes, BuilderFields.DNS_SERVER_PORT, dnsServerPort);
        }

        /**
         * TestDomain：www.baidu.com
         */
        public Builder setTestDomain(String testDomain) {
            return putValue(destAttributes, BuilderFields.TEST_DOMAIN, testDomain);
        }

        /**
         * 请求间隔：2000000
         */
        public Builder setSpacingTime(long spacingTime) {
            return putValue(testParameter, BuilderFields.SPACING_TIME, spacingTime);
        }

        /**
         * 发送的包数：1
         */
        public Builder setPacketCount(int packetCount) {
            return putValue(testParameter, BuilderFields.PACKET_COUNT, packetCount);
        }

        /**
         * 忽略响应包数：0
         */
        public Builder setIgnoreCount(int ignoreCount) {
            return putValue(testParameter, BuilderFields.IGNORE_COUNT, ignoreCount);
        }

        /**
         * 轮询DNS服务个数：20
         */
        public Builder setRoundItemCount(int roundItemCount) {
            return putValue(testParameter, BuilderFields.ROUND_ITEM_COUNT, roundItemCount);
        }

        /**
         * 解析时间：-1000
         */
        public Builder setResolveTime(long resolveTime) {
            return putValue(defaultValues, BuilderFields.RESOLVE_TIME, resolveTime);
        }

        /**
         * 剔除失败结果：false
         */
        public Builder setExcludeFailed(boolean excludeFailed) {
            return putValue(testParameter, BuilderFields.EXCLUDE_FAILED, excludeFailed);
        }

        /**
         * 保存子结果：true
         */
        public Builder setSaveSubResult(boolean saveSubResult) {
            return putValue(testParameter, BuilderFields.SAVE_SUB_RESULT, saveSubResult);
        }

        /**
         * 构建
         *
         * @return 请求对象
         */
        public DnsTest buildTest() {
            // An invalid builder or a failed reflective call yields null, the latter after
            // logging.
            try {
                return (DnsTest) instantiate(DnsTest.class);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e.getMessage());
                return null;
            } finally {
                // Cleared in finally, whether or not instantiate succeeded.
                destAttributes = null;
            }
        }
    }
}
