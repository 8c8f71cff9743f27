/*
 * Mutable bean for one feedback message and its reply, with every field, including the read and
 * selection flags, stored as a String and null until set.
 */
package com.calbelix.mobileiq.model;

public class Feedback {
	private String id;
	private String msgId;
	private String message;
	private String sendTime;
	private String reply;
	private String replyTime;
	private String hasRead;
	private String selFlag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public String getReplyTime() {
		return replyTime;
	}

	public void setReplyTime(String replyTime) {
		this.replyTime = replyTime;
	}

	public String getHasRead() {
		return hasRead;
	}

	public void setHasRead(String hasRead) {
		this.hasRead = hasRead;
	}

	public String getSelFlag() {
		return selFlag;
	}

	public void setSelFlag(String selFlag) {
		this.selFlag = selFlag;
	}

	/**
	 * The labels differ from the field names in places (msgid, sendtime, has_read, replytime).
	 * Unset fields print as "null".
	 */
	@Override
	public String toString() {
		return "Feedback{" + "id=" + id + ", msgid=" + msgId + ", message='"
				+ message + '\'' + ", sendtime='" + sendTime + '\''
				+ ", reply='" + reply + '\'' + ", replytime='" + replyTime
				+ '\'' + ", has_read='" + hasRead + '\'' + ", selFlag='"
				+ selFlag + '\'' + '}';
	}
}
