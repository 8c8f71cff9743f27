/*
 * Shows stored feedback messages as a selectable list with an edit mode. loadHistory copies each
 * stored record into a string map with a selection flag. Selection calls change those flags and a
 * shared counter, and getView draws rows from the maps. deleteSelected removes flagged records
 * from storage by message id but leaves the loaded maps as they are. Checkbox taps are passed to a
 * registered listener with the row position. No method here calls notifyDataSetChanged, so the
 * caller must refresh the list after changes.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rey.material.widget.CheckBox;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.feedback.FeedbackDao;
import com.calbelix.mobileiq.model.Feedback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryListAdapter extends BaseAdapter {
	/**
	 * Values stored under the "selFlag" key of each row map; any value other than SELECTED_FLAG
	 * counts as unselected when a row is drawn.
	 */
	public static final String SELECTED_FLAG = "1";
	public static final String UNSELECTED_FLAG = "2";

	/**
	 * The count is static, so all instances share it. selectItem, deselectItem and selectAll
	 * change it, and loadHistory resets it to zero.
	 */
	public static int selectedCount = 0;

	private Context context = null;
	private final String TAG = "HistoryListAdapter";
	/**
	 * When true, rows show the checkbox and hide the status layout; when false, the reverse.
	 */
	private boolean editMode = false;

	/**
	 * Each map has the keys sendTime, replyTime, message, msgId, hasRead and selFlag, all set by
	 * loadHistory.
	 */
	protected ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
	private LayoutInflater inflater = null;

	public HistoryListAdapter(Context context) {
		this.context = context;
		inflater = null;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Flags the row and adds one to the shared count. Indexes past the end are ignored.
	 */
	public void selectItem(int index) {
		if ((items.size() - 1) >= index) {
			HashMap<String, String> map = (HashMap<String, String>) items.get(index);
			map.put("selFlag", SELECTED_FLAG);
			selectedCount++;
		}
	}

	public void setEditMode(boolean flag) {
		editMode = flag;
	}

	/**
	 * An empty list gives true, since 0 >= 0.
	 */
	public boolean isAllSelected() {
		return selectedCount >= items.size();
	}

	/**
	 * For each row flagged selected, deletes the stored record with that row's msgId. The loaded
	 * rows stay, so loadHistory must run again before the list matches storage.
	 */
	public void deleteSelected() {
		FeedbackDao dbDao = new FeedbackDao();
		int rownum = 0;
		for (int i = 0; i < this.items.size(); i++) {
			HashMap<String, String> map = (HashMap<String, String>) items.get(i);
			if (SELECTED_FLAG.equals(map.get("selFlag").toString())) {
				rownum = dbDao.deleteByMsgId(map.get("msgId").toString());
			}
			Log.i(TAG, "delete data num:" + rownum);
		}
		dbDao.close();
	}

	public void deselectItem(int index) {
		if ((items.size() - 1) >= index) {
			HashMap<String, String> map = (HashMap<String, String>) items.get(index);
			map.put("selFlag", UNSELECTED_FLAG);
			selectedCount--;
		}
	}

	/**
	 * Sets the count to the full size or to zero first, then writes the same flag into every row.
	 */
	public void selectAll(boolean flag) {
		String fg = UNSELECTED_FLAG;
		selectedCount = 0;
		if (flag) {
			fg = SELECTED_FLAG;
			selectedCount = this.items.size();
		}

		for (int i = 0; i < this.items.size(); i++) {
			HashMap<String, String> map = (HashMap<String, String>) items.get(i);
			map.put("selFlag", fg);
		}
	}

	/**
	 * Returns the unselected flag for indexes past the end.
	 */
	public String getSelectFlag(int index) {
		String selFlag = UNSELECTED_FLAG;
		if ((items.size() - 1) >= index) {
			HashMap<String, String> map = (HashMap<String, String>) items.get(index);
			selFlag = map.get("selFlag").toString();
		}
		return selFlag;
	}

	/**
	 * Rebuilds the rows from storage, with every row unselected and the count back at zero.
	 */
	public void loadHistory() {
		items.clear();
		selectedCount = 0;
		FeedbackDao dbDao = new FeedbackDao();
		List<Feedback> feedbackList = dbDao.queryAll();
		Map<String, String> item = null;
		Feedback feedback = null;

		for (int i = 0; i < feedbackList.size(); i++) {
			feedback = feedbackList.get(i);
			item = new HashMap<String, String>();
			item.put("sendTime", feedback.getSendTime());
			item.put("replyTime", feedback.getReplyTime());
			item.put("message", feedback.getMessage());
			item.put("msgId", feedback.getMsgId());
			item.put("hasRead", feedback.getHasRead());
			item.put("selFlag", UNSELECTED_FLAG);
			items.add(item);
		}

		dbDao.close();
	}

	/**
	 * Returns an empty string for indexes past the end.
	 */
	public String getMsgId(int index) {
		String replyTime = "";
		if ((items.size() - 1) >= index) {
			HashMap<String, String> map = (HashMap<String, String>) items.get(index);
			replyTime = map.get("msgId").toString();
		}
		return replyTime;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * 生成呈现列表的界面
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		ViewHolder holder;
		// A holder is made only when a view is inflated. It is stored as the tag of both the row
		// and its checkbox, so the click listener can find it from the clicked view.
		if (item == null) {
			item = inflater.inflate(R.layout.feedback_history_list_item, null);
			holder = new ViewHolder();
			holder.sendTimeView = (TextView) item.findViewById(R.id.history_send_time_id);
			holder.replyTimeView = (TextView) item.findViewById(R.id.history_reply_id);
			holder.contentView = (TextView) item.findViewById(R.id.history_content_id);
			holder.checkBox = (CheckBox) item.findViewById(R.id.edit_item_btn_id);
			holder.checkBox.setTag(holder);
			holder.statusLayout = (LinearLayout) item.findViewById(R.id.feed_back_editor_status);
			holder.newReplyIcon = (ImageView) item.findViewById(R.id.iv_feedback_new_reply);
			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (HistoryListAdapter.this.checkListener != null) {
						ViewHolder holder = (ViewHolder) v.getTag();
						HistoryListAdapter.this.checkListener.onClick(holder.position);
					}
				}
			});

			item.setTag(holder);
		} else {
			holder = (ViewHolder) item.getTag();
		}

		// Set on every bind, so a recycled view's listener reports the row it now shows, not the
		// row it was made for.
		holder.position = position;

		HashMap<String, String> map = (HashMap<String, String>) items.get(position);
		holder.sendTimeView.setText(map.get("sendTime").toString());
		// Each run of whitespace becomes a line break, so "a  b" is shown on two lines.
		holder.replyTimeView.setText(map.get("replyTime").replaceAll("\\s+", "\n"));
		// The message needs at least three comma-separated parts. "a,b,c" shows "a" and "b" on two
		// lines, while "a,b" shows "-".
		String[] content = map.get("message").split(",");
		if (content.length > 2) {
			holder.contentView.setText(content[0] + "\n" + content[1]);
		} else {
			holder.contentView.setText("-");
		}

		String selFlag = map.get("selFlag").toString();

		holder.statusLayout.setVisibility(editMode ? View.GONE : View.VISIBLE);
		holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);

		// 设置视图状态
		if (selFlag != null && selFlag.equals(SELECTED_FLAG)) {
			// setChecked is only called when the box state differs from the flag.
			if (!holder.checkBox.isChecked()) {
				holder.checkBox.setChecked(true);
			}
		} else {
			if (holder.checkBox.isChecked()) {
				holder.checkBox.setChecked(false);
			}
		}

		// 判断新回复标识图标是否显示
		int visible = View.VISIBLE;
		// The new-reply icon is hidden when hasRead is "1" or replyTime is "0".
		if ("1".equals(map.get("hasRead")) || "0".equals(map.get("replyTime"))) {
			visible = View.GONE;
		}
		holder.newReplyIcon.setVisibility(visible);

		return item;
	}

	public void setOnCheckBoxClickListener(CheckBoxClickListener listener) {
		this.checkListener = listener;
	}

	private CheckBoxClickListener checkListener = null;

	/**
	 * Receives the adapter position of the row whose checkbox was tapped.
	 */
	public interface CheckBoxClickListener {
		public void onClick(int position);
	}

	static class ViewHolder {
		private CheckBox checkBox;
		private TextView sendTimeView;
		private TextView replyTimeView;
		private TextView contentView;
		LinearLayout statusLayout;
		ImageView    newReplyIcon;
		
		int position;
	}
}
