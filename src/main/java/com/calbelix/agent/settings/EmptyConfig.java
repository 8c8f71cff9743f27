/*
 * Declares a settings class with no fields or behavior.
 */
package com.calbelix.agent.settings;

public class EmptyConfig {
}
