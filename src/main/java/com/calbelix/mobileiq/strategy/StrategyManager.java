/*
 * Holds the app-wide speed FormatStrategy, which starts as SpeedFormatStrategy. When the class is
 * first used, it tries to load one class by name and logs that class's simple name if it cannot be
 * found.
 */
package com.calbelix.mobileiq.strategy;

import com.calbelix.log.file.Logger;
import com.calbelix.mobileiq.strategy.api.FormatStrategy;
import com.calbelix.mobileiq.strategy.impl.SpeedFormatStrategy;

/**
 * 客制化策略
 */
@SuppressWarnings("unused")
public class StrategyManager {
    private static final String TAG = "StrategyManager";
    /**
     * 速度单位格式化策略
     */
    private static final String SPEED_FORMAT_STRATEGY_CLASS = "com.calbelix.mobileiq.strategy.inter.impl.SpeedFormatStrategy";
    public static FormatStrategy formatStrategy = new SpeedFormatStrategy();

    static {
        loadStrategyClass(SPEED_FORMAT_STRATEGY_CLASS);
    }

    private static void loadStrategyClass(String clsName) {
        try {
            // Class.forName also initializes the class, running its static initializer; the
            // returned Class is discarded, so only that side effect counts.
            Class.forName(clsName);
        } catch (ClassNotFoundException e) {
            String name = clsName.substring(clsName.lastIndexOf('.') + 1);
            Logger.info(TAG, "Personalized " + name + " is not exist!");
        }
    }
}
