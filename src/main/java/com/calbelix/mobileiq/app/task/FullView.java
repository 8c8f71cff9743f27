package com.calbelix.mobileiq.app.task;

import com.calbelix.mobileiq.constants.NetInfoConstants;

/**
 * This interface extends BaseView and NetInfoConstants.
 * It does not define any methods of its own.
 */
public interface FullView extends BaseView, NetInfoConstants {
}
