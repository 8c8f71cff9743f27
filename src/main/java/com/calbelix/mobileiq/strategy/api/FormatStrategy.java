/*
 * Contract for turning a speed value into display text.
 */
package com.calbelix.mobileiq.strategy.api;

/**
 * 格式化策略，便于客制化
 */
public interface FormatStrategy {
    String format(long speed);
}
