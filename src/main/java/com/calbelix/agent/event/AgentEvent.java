/*
 * Carries one agent event: an integer type plus a code, payload, message or flag picked by the
 * constructor overload; the other fields keep their defaults of 0, empty string and false, and
 * setters can fill them later.
 */
package com.calbelix.agent.event;

public class AgentEvent {

	public static final int TYPE_0 = 0;

	public static final int TYPE_1 = 1;

	public static final int TYPE_2 = 2;

	public static final int TYPE_3 = 3;

	public static final int TYPE_4 = 4;

	private int type = 0;

	private boolean flag = false;

	private int code = 0;

	private String message = "";

	private Object payload = "";

	public AgentEvent(int type, int code) {
		this.type = type;
		this.code = code;
	}

	/**
	 * A literal null as the second argument selects the String constructor, which is more
	 * specific, so it sets message rather than payload.
	 */
	public AgentEvent(int type, Object payload) {
		this.type = type;
		this.payload = payload;
	}

	public AgentEvent(int type, String msg) {
		this.type = type;
		this.message = msg;
	}

	public AgentEvent(int type, boolean flag) {
		this.type = type;
		this.flag = flag;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public boolean isFlag() {
		return flag;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Object getPayload() {
		return payload;
	}
}
