/*
 * Tappable row showing a test type and name. It also stores task id, type, state and result
 * numbers, which callers set and read but which are never drawn. The view is inflated on the first
 * createView and kept. Later calls refresh the two labels from the current strings, so set them
 * before the list rebinds.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

public class OnlineTaskListItem implements ListItem {

	private String typeValue;
	private String nameValue;

	/**
	 * These values are only stored; createView never shows them.
	 */
	private int taskType = 0;
	private int taskId = 0;
	private int taskState = 0;
	private int taskResult = 0;

	/**
	 * Cached per item, so each row keeps its own view and ignores the adapter's recycled one.
	 */
	private RelativeLayout rootView = null;
	private TextView typeView = null;
	private TextView nameView = null;

	@Override
	public View createView(LayoutInflater inflater, Context context, View convertView) {
		if (rootView == null) {
			rootView = (RelativeLayout) inflater.inflate(getLayoutId(), null);
			typeView = (TextView) rootView.findViewById(R.id.test_type_value);
			nameView = (TextView) rootView.findViewById(R.id.test_name_value);
		}

		// The label views are checked for null in case the layout lacks those ids.
		if (typeView != null) {
			typeView.setText(typeValue);
		}

		if (nameView != null) {
			nameView.setText(nameValue);
		}
		return rootView;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public int getLayoutId() {
		return R.layout.onlie_task_list_item;
	}

	public String getTypeValue() {
		return typeValue;
	}

	public void setTypeValue(String typeValue) {
		this.typeValue = typeValue;
	}

	public String getNameValue() {
		return nameValue;
	}

	public void setNameValue(String nameValue) {
		this.nameValue = nameValue;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public int getTaskState() {
		return taskState;
	}

	public void setTaskState(int taskState) {
		this.taskState = taskState;
	}

	public int getTaskResult() {
		return taskResult;
	}

	public void setTaskResult(int taskResult) {
		this.taskResult = taskResult;
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

}
