/*
 * Combines Callback with the constants of NetInfoConstants and adds no methods.
 */
package com.calbelix.mobileiq.app.callback;

import com.calbelix.mobileiq.constants.NetInfoConstants;

public interface ModuleCallback extends Callback, NetInfoConstants {
}
