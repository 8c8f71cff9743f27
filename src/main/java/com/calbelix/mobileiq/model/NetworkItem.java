/*
 * Serializable row model with a title, a subtitle, an icon name and three flags. The field
 * defaults apply only until the one constructor overwrites them.
 */
package com.calbelix.mobileiq.model;

import java.io.Serializable;

public class NetworkItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String title = "-";
	private String subtitle = "-";
	private String iconName = "icon_narmal";
	private boolean visible = true;
	private boolean active = true;
	private boolean normal = true;

	/**
	 * The icon name is picked here from normal: true gives "icon_narmal", false gives
	 * "icon_innormal".
	 */
	public NetworkItem(String title, String subtitle, boolean visible,
			boolean active, boolean normal) {

		this.title = title;
		this.subtitle = subtitle;
		this.visible = visible;
		this.active = active;
		this.normal = normal;
		if (normal) {
			setIconName("icon_narmal");
		} else {
			setIconName("icon_innormal");
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return this.active;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	/**
	 * Changes only the flag. The icon name keeps the value chosen at construction unless
	 * setIconName is also called.
	 */
	public void setNormal(boolean normal) {
		this.normal = normal;
	}

	public boolean isNormal() {
		return normal;
	}

}
