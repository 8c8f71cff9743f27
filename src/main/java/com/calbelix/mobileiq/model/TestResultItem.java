/*
 * Serializable result row with a numeric code, sub-code, level and kind, plus a key, a title and
 * content text.
 */
package com.calbelix.mobileiq.model;

import java.io.Serializable;

public class TestResultItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int KIND_TEST_RESULT = 1;

	/**
	 * A kind of 1 marks a test-result row and a kind of 2 marks a trace-route sub-header.
	 * getHeaderKey maps them to header keys.
	 */
	public static final int KIND_TRACERT_HEADER = 2;

	public int code;

	public int subCode;

	public int level;

	public int kind;

	public String key;

	public String title;

	public String content;

	/**
	 * Leaves kind at 0, which getHeaderKey maps to "".
	 */
	public TestResultItem() {
	}

	public int getCode() {
		return this.code;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getSubCode() {
		return subCode;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubCode(int subCode) {
		this.subCode = subCode;
	}

	public int getLevel() {
		return level;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Maps kind 1 to "test_result" and kind 2 to "tracert_sub_header". Any other kind, including
	 * the default 0, gives "".
	 */
	public String getHeaderKey() {
		return KIND_TEST_RESULT == this.kind ? "test_result"
				: (KIND_TRACERT_HEADER == this.kind ? "tracert_sub_header"
						: "");
	}

	/**
	 * Produces "title: content" plus a newline. Unset fields print as "null".
	 */
	@Override
	public String toString() {
		return this.title + ": " + this.content + "\n";
	}

}
