/*
 * Answers agent status queries through the TestAgent from getInstance, recording results in a
 * private AgentState and locking on it so resets and updates from concurrent callers do not
 * interleave. Only the connection and readiness queries reach the agent; the rest return fixed
 * values.
 */
package com.calbelix.agent;

import com.calbelix.libagent.testagent.ControlSession;
import com.calbelix.libagent.testagent.TestAgent;

public class AgentController implements AgentStatusSource {
	private AgentState state = new AgentState();

	private TestAgent listener;

	private ControlSession agentEvent;

	public AgentController() {
		listener = TestAgent.getInstance();
		agentEvent = new ControlSession();
	}

	@Override
	public boolean isServerConnected() {
		synchronized (state) {
			state.reset();
			boolean isConnected = listener.startAgent();
			state.setTesting(isConnected);
			return isConnected;
		}
	}

	@Override
	public boolean startTest(String mainUrl) {
		return false;
	}

	@Override
	public boolean isReady() {
		synchronized (state) {
			state.reset();
			// Readiness means stopping the engine succeeded, checked on a freshly reset state.
			boolean isSuccess = listener.stopEngine();
			return isSuccess;
		}
	}

	@Override
	public boolean isPaused() {
		synchronized (state) {
			return false;
		}
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public int getErrorCode() {
		int code = 0;
		return code;
	}

	@Override
	public boolean isRunning() {
		return false;
	}
}
