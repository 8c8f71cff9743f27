/*
 * Holds the flags and server status that one agent session tracks, starting false and
 * STATUS_SERVER_UNCONNECT, which reset restores; it has no locking of its own, so AgentController
 * synchronizes on the instance.
 */
package com.calbelix.agent;

import com.calbelix.agent.constants.AgentEnums.ServerStatus;

public class AgentState {
	private boolean loggedIn = false;
	private boolean testing = false;
	private boolean finished = false;

	private ServerStatus status = ServerStatus.STATUS_SERVER_UNCONNECT;

	public void reset() {
		loggedIn = false;
		testing = false;
		finished = false;
		status = ServerStatus.STATUS_SERVER_UNCONNECT;
	}

	public void setStatus(ServerStatus status) {
		this.status = status;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public void setTesting(boolean testing) {
		this.testing = testing;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isTesting() {
		return testing;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Any status other than STATUS_SERVER_CONNECTED, including the initial one, counts as
	 * disconnected.
	 */
	public boolean isServerConnected() {
		return ServerStatus.STATUS_SERVER_CONNECTED == status;
	}

	public ServerStatus getStatus() {
		return status;
	}
}
