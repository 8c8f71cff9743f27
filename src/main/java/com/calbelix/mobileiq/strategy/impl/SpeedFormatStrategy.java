/*
 * Default speed formatter; it hands the value to ByteFormatter.format with the flags true and
 * false.
 */
package com.calbelix.mobileiq.strategy.impl;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.mobileiq.strategy.api.FormatStrategy;

/**
 * 速度格式化
 */
public class SpeedFormatStrategy implements FormatStrategy {
    @Override
    public String format(long speed) {
        return ByteFormatter.format(speed, true, false);
    }
}
