package com.calbelix.mobileiq.app.task;

/**
 * This interface extends BaseView to provide a content view.
 * It does not define any methods of its own, but inherits all methods from BaseView.
 */
public interface ContentView extends BaseView {
}
