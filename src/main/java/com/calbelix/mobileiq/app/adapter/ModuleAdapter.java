/*
 * Backs an AdapterView with the ModuleConfig list given to the constructor. Each row shows the
 * module's title and an icon, which is found from the module's icon value through
 * NetworkType.getDrawableId.
 */
package com.calbelix.mobileiq.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelix.model.AppConfig.ModuleConfig;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.animation.NetworkType;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.model.ViewHolder;

import java.util.List;

public class ModuleAdapter extends BaseAdapter {

	/**
	 * The list is held by reference, so changes the caller makes appear after a refresh. getCount
	 * and getItem need it to be non-null.
	 */
	private List<ModuleConfig> modules = null;

	private Context context = null;

	public ModuleAdapter(Context context, List<ModuleConfig> modules) {
		this.modules = modules;
		this.context = context;
	}

	@Override
	public int getCount() {
		return modules.size();
	}

	@Override
	public Object getItem(int position) {
		return modules.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Returns null when there is no module list or context.
		if (modules == null || context == null) {
			return null;
		}
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, AppResources.LayoutRes.module_item, null);
			holder.icon = (ImageView) convertView.findViewById(AppResources.IdRes.iv_module);
			holder.text = (TextView) convertView.findViewById(AppResources.IdRes.tv_module);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Any failure while setting the icon or title is printed and the row is returned as it
		// was, so a recycled row may keep the previous module's content.
		try {
			ModuleConfig module = modules.get(position);
			holder.icon.setImageResource(NetworkType.getDrawableId(MobileIQApplication.getInstance(), module.getIcon()));
			holder.text.setText(modules.get(position).getTitle());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
