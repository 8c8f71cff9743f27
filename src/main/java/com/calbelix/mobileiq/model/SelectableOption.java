/*
 * Option with a title and a detail plus a selection flag. The flag starts false and is changed
 * only through setSelected.
 */
package com.calbelix.mobileiq.model;

public class SelectableOption {

	private String title;

	private String detail;

	private boolean selected;

	public SelectableOption(String title, String detail) {
		this.title = title;
		this.detail = detail;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public boolean isSelected() {
		return this.selected;
	}

}
