/*
 * Supplies rows for a list of NetworkItem entries, each showing a title, a subtitle, an optional
 * state icon and a separator line. The adapter holds a list that is either appended to or replaced
 * outright; getCount reports its size, and getView binds the item at each position into a newly
 * inflated row.
 */
package com.calbelix.mobileiq.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.model.NetworkItem;

import java.util.ArrayList;
import java.util.List;

public class ApnSettingAdapter extends android.widget.BaseAdapter {

    private LayoutInflater inflater = null;
    private Context context = null;
    /**
     * Starts as an empty list so addItems works before any setItems call; setItems swaps in the
     * caller's list by reference, and a null list makes getCount report zero.
     */
    private List<NetworkItem> items = new ArrayList<>();

    public ApnSettingAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public List<NetworkItem> getItems() {
        return items;
    }

    public void addItems(ArrayList<NetworkItem> list) {
        // Appends to whichever list is currently held, which after setItems is the caller's own
        // list object.
        items.addAll(list);
    }

    public void setItems(List<NetworkItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // getView reads rows from items by position, so no item object or id is exposed through
        // these two methods.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ApnItemHolder holder;
        // A fresh row view is inflated every time; the recycled view is never reused
        if (true) {
            convertView = inflater.inflate(AppResources.LayoutRes.apn_setting_list_item, null);

            holder = new ApnItemHolder();
            holder.titleView = (TextView) convertView.findViewById(AppResources.IdRes.title);
            holder.valueView = (TextView) convertView.findViewById(AppResources.IdRes.value);
            holder.stateView = (ImageView) convertView.findViewById(AppResources.IdRes.state);
            holder.lineView = convertView.findViewById(AppResources.IdRes.line);
            convertView.setTag(holder);
        } else {
            holder = (ApnItemHolder) convertView.getTag();
        }

        NetworkItem item = items.get(position);
        holder.titleView.setText(item.getTitle());
        holder.valueView.setText(item.getSubtitle());

        if (item.isActive()) {
            // The drawable is resolved by name in the app's own package at runtime; getIdentifier
            // returns 0 when no drawable has that name.
            int resId = this.context.getResources().getIdentifier(item.getIconName(), "drawable", this.context.getPackageName());
            holder.stateView.setImageResource(resId);
        } else {
            // INVISIBLE hides the icon but keeps its space in the layout, unlike the GONE used for
            // the line below.
            holder.stateView.setVisibility(View.INVISIBLE);
        }

        if (!item.isVisible()) {
            // Since each row is freshly inflated, the icon and line start visible and carry no
            // state over from another item.
            holder.lineView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the row's four child views and is stored as the row's tag.
     */
    static class ApnItemHolder {
        public TextView titleView;
        public TextView valueView;
        public ImageView stateView;
        public View lineView;
    }
}
