/*
 * Declares agent control operations, each reporting success as a boolean.
 */
package com.calbelix.agent;

public interface AgentCommands {
	boolean stop();

	boolean sendCommand(String command);

	boolean setEnabled(boolean enabled);

	boolean isEnabled();

	boolean setReady(boolean ready);
}
