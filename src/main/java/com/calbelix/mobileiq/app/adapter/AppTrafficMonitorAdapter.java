/*
 * Keeps a per-app traffic list for a ListView. Each new snapshot is merged into the existing
 * entries by uid, so per-app rates can be worked out from the change between snapshots. updateList
 * and updateProcessInfo both change appTrafficList and then re-sort it with the comparator picked
 * by sortMode. getView reads the sorted list by position and shows rates, totals, the first
 * qualifying connection, the app icon and CPU and memory use. setSortMode only stores the mode, so
 * the new order appears after applySortMode or the next update runs.
 */
package com.calbelix.mobileiq.app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.model.AppInfo;
import com.calbelix.model.Connection;
import com.calbelix.model.ProcessInfo;
import com.calbelix.mobileiq.AppResources;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppTrafficMonitorAdapter extends BaseAdapter {

	private final String TAG = "Mobileiq:" + AppTrafficMonitorAdapter.class.getSimpleName();

	private LayoutInflater inflater = null;
	/**
	 * Holds the AppInfo objects passed in through updateList and changes them in place later;
	 * getAppTrafficList returns this same list.
	 */
	private List<AppInfo> appTrafficList = new ArrayList<AppInfo>();
	// 0-name 1-receiveRate 2-throughRate 3-receiveTraffic 4-throughTraffic 5-cpu 6-memory 7-serverCount
	private Context context = null;

	public AppTrafficMonitorAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// app default sort mode by receiverate
		setSortMode(1);
	}

	public List<AppInfo> getAppTrafficList() {
		return appTrafficList;
	}

	/**
	 * Values 0 to 7 each select one comparator in applySortMode; any other value leaves the
	 * current order unchanged.
	 */
	private int sortMode;

	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}

	public void updateList(List<AppInfo> list) {

		// A null snapshot leaves the current entries and their order untouched.
		if (list == null) {
			return;
		}
		// The first pass matches stored entries to the snapshot by uid, updating the matched ones
		// and removing the rest. The second pass appends snapshot entries whose uid is still
		// missing. For apps already known, the stored object is kept rather than replaced by the
		// new one.
		try {
			// see if an item in appTrafficList exists in list, no, remove it
			for (int i = 0; i < appTrafficList.size(); i++) {
				AppInfo appTraffic = appTrafficList.get(i);
				boolean inList = false;
				int j = 0;
				for (j = 0; j < list.size(); j++) {
					if (appTraffic.getUid() == list.get(j).getUid()) {
						inList = true;
						break;
					}
				}
				if (inList) {
					// Each rate is half of how much a total grew since the last snapshot: a stored
					// appSize of 1000 and a new one of 3000 give a cacheSize of 1000. codeSize is
					// worked out the same way from dataSize. Both differences must be taken before
					// the two totals below are overwritten.
					appTraffic.setCacheSize((list.get(j).getAppSize() - appTraffic.getAppSize()) / 2);
					appTraffic.setCodeSize((list.get(j).getDataSize() - appTraffic.getDataSize()) / 2);
					appTraffic.setDataSize(list.get(j).getDataSize());
					appTraffic.setAppSize(list.get(j).getAppSize());
				} else {
					// The post-decrement keeps i on the same index after a removal, so the element
					// that shifts into that slot is not skipped.
					appTrafficList.remove(i--);
				}
			}
			// see if an item in list exists in appTrafficList, no, add it
			// dont care about inserting it into appTrafficList in ascending sequence
			for (int i = 0; i < list.size(); i++) {
				AppInfo appTraffic = list.get(i);
				boolean inList = false;
				// The search runs over the list as it grows, so a uid repeated in the snapshot is
				// added only once, at its first occurrence. New entries keep whatever cacheSize
				// and codeSize the snapshot gave them.
				for (int j = 0; j < appTrafficList.size(); j++) {
					if (appTraffic.getUid() == appTrafficList.get(j).getUid()) {
						inList = true;
						break;
					}
				}
				if (!inList) {
					appTrafficList.add(appTraffic);
				}
			}

			applySortMode();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The checks are independent, but only one can match because sortMode holds a single value.
	 */
	public void applySortMode() {
		if (sortMode == 0) {
			sortByName();
		}
		if (sortMode == 1) {
			sortByReceiveRate();
		}
		if (sortMode == 2) {
			sortByThroughRate();
		}
		if (sortMode == 3) {
			sortByReceiveTraffic();
		}
		if (sortMode == 4) {
			sortByThroughTraffic();
		}
		if (sortMode == 5) {
			sortByCpu();
		}
		if (sortMode == 6) {
			sortByMemory();
		}
		if (sortMode == 7) {
			sortByServerCount();
		}
	}

	/**
	 * Attaches to each entry the ProcessInfo with the same uid, or sets its status to null when no
	 * process matches. A null status shows zero CPU and memory in getView and sorts last under
	 * modes 5 and 6. A null list changes nothing.
	 */
	public void updateProcessInfo(List<ProcessInfo> processInfoList) {

		if (processInfoList != null) {

			try {
				for (int i = 0; i < appTrafficList.size(); i++) {
					AppInfo appTraffic = appTrafficList.get(i);
					boolean isExist = false;
					for (int k = 0; k < processInfoList.size(); k++) {
						if (appTraffic.getUid() == processInfoList.get(k).getUid()) {
							appTraffic.setStatus(processInfoList.get(k));
							isExist = true;
							break;
						}
					}

					if (!isExist) {
						appTrafficList.get(i).setStatus(null);
					}
				}

				// A re-sort is needed because the CPU and memory orders depend on the status just
				// set.
				applySortMode();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}

	public int getSortMode() {
		return this.sortMode;
	}

	private static class ViewHolder {
		private ImageView appIcon = null;
		private TextView appName = null;
		private TextView receiveLabel, throughLabel = null;
		private TextView receiveTraffic, throughTraffic = null;
		private TextView remoteServer = null;
		private TextView processCpu = null;
		private TextView processMemory = null;
		private LinearLayout serverLayout = null;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (this.appTrafficList == null) {
			return 0;
		} else {
			count = appTrafficList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holderView = null;
		// A recycled row reuses its tagged holder. Its icon is cleared first, so a row whose new
		// icon fails to load does not show the previous app's icon.
		if (convertView == null) {
			convertView = inflater.inflate(AppResources.LayoutRes.app_traffic_list_item, null);
			holderView = new ViewHolder();
			holderView.appName = (TextView) convertView.findViewById(AppResources.IdRes.app_name);
			holderView.receiveLabel = (TextView) convertView.findViewById(AppResources.IdRes.recieve);
			holderView.throughLabel = (TextView) convertView.findViewById(AppResources.IdRes.through);
			holderView.receiveTraffic = (TextView) convertView.findViewById(AppResources.IdRes.recieve_traffic);
			holderView.throughTraffic = (TextView) convertView.findViewById(AppResources.IdRes.through_traffic);
			holderView.appIcon = (ImageView) convertView.findViewById(AppResources.IdRes.app_icon);
			holderView.processCpu = (TextView) convertView.findViewById(AppResources.IdRes.process_cpu);
			holderView.processMemory = (TextView) convertView.findViewById(AppResources.IdRes.process_memory);
			holderView.remoteServer = (TextView) convertView.findViewById(AppResources.IdRes.remote_server);
			holderView.serverLayout = (LinearLayout) convertView.findViewById(AppResources.IdRes.linear_server);

			convertView.setTag(holderView);
		} else {
			holderView = (ViewHolder) convertView.getTag();
			holderView.appIcon.setImageDrawable(null);
		}

		try {
			AppInfo info = null;
			// A position past the end leaves info null, so the row is returned without new
			// content.
			if (appTrafficList.size() > position) {
				info = appTrafficList.get(position);
			}

			if (info != null && holderView != null) {

				holderView.appName.setText(info.getName());
				// The label views get the rate fields (cacheSize, codeSize) and the traffic views
				// get the totals (appSize, dataSize), each formatted with different ByteFormatter
				// flags.
				holderView.receiveLabel.setText(ByteFormatter.format(info.getCacheSize(), false, false));
				holderView.receiveTraffic.setText(ByteFormatter.format(info.getAppSize(), true, true));
				holderView.throughLabel.setText(ByteFormatter.format(info.getCodeSize(), false, false));
				holderView.throughTraffic.setText(ByteFormatter.format(info.getDataSize(), true, true));

				// first established connection to a non-local address
				String serverAddr = "";
				String serverPort = "";
				List<Connection> connections = info.getConnections();
				if (connections != null) {
					for (int i = 0; i < connections.size(); i++) {
						serverAddr = connections.get(i).protocol;
						serverPort = connections.get(i).processName;
						if (!serverAddr.equals("0.0.0.0") && !serverAddr.equals("127.0.0.1")
								&& connections.get(i).state == 1) {
							serverAddr = serverAddr + ":" + serverPort;
							break;
						} else {
							serverAddr = "";
						}
					}
				}

				holderView.remoteServer.setText(serverAddr);

				if (serverAddr.length() > 0) {
					holderView.serverLayout.setVisibility(View.VISIBLE);
				} else {
					holderView.serverLayout.setVisibility(View.GONE);
				}

				/**
				 * 从PackageManager获取app的icon
				 */
				Drawable drawable = info.getApplicationInfo().loadIcon(
						context.getApplicationContext().getPackageManager());
				// The icon is loaded through the application context's PackageManager. A null
				// result leaves the icon that was cleared above empty.
				if (drawable != null) {
					holderView.appIcon.setImageDrawable(drawable);
				}

				ProcessInfo processInfo = info.getStatus();
				// Without process info the row shows "CPU:0%" and "0M"; otherwise a getCpu value
				// of 12 shows as "CPU:12%".
				if (processInfo != null) {
					holderView.processCpu.setText(String.format("CPU:%d%%", processInfo.getCpu()));
					holderView.processMemory.setText(processInfo.getMemory());
				} else {
					holderView.processCpu.setText("CPU:0%");
					holderView.processMemory.setText("0M");
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Each sortBy method sorts appTrafficList in place. Collections.sort is stable, so entries
	 * that compare equal keep their previous relative order.
	 */
	public void sortByServerCount() {
		try {
			Comparator comparator = new ServerCountComparator();
			Collections.sort(appTrafficList, comparator);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void sortByReceiveRate() {
		try {
			Comparator comparator = new ReceiveRateComparator();
			Collections.sort(appTrafficList, comparator);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void sortByThroughRate() {
		try {
			Comparator comparator = new ThroughRateComparator();
			Collections.sort(appTrafficList, comparator);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void sortByReceiveTraffic() {
		try {
			Comparator comparator = new ReceiveTrafficComparator();
			Collections.sort(appTrafficList, comparator);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void sortByThroughTraffic() {
		try {
			Comparator comparator = new ThroughTrafficComparator();
			Collections.sort(appTrafficList, comparator);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void sortByName() {
		try {
			Comparator comparator = new NameComparator();
			Collections.sort(appTrafficList, comparator);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void sortByMemory() {
		try {
			Comparator comparator = new MemoryComparator();
			Collections.sort(appTrafficList, comparator);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void sortByCpu() {
		try {
			Comparator comparator = new CpuComparator();
			Collections.sort(appTrafficList, comparator);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 实现根据名称排序的Comparator
	 */
	class NameComparator implements Comparator {
		/**
		 * Sorts names in ascending order using a Collator for Locale.CHINA. A new Collator is
		 * fetched on every call, and the two names may be compared twice.
		 */
		@Override
		public int compare(Object object1, Object object2) {

			int res = 0;
			// 要比较的对象
			AppInfo o1 = (AppInfo) object1; // 强制转型
			AppInfo o2 = (AppInfo) object2; // 强制转型

			Collator cmp = Collator.getInstance(java.util.Locale.CHINA);
			if (cmp.compare(o1.getName(), o2.getName()) < 0) {
				res = -1;
			} else if (cmp.compare(o1.getName(), o2.getName()) > 0) {
				res = 1;
			} else
				res = 0;

			return res;
		}
	}

	/**
	 * 根据连接数排序的Comparator
	 */
	class ServerCountComparator implements Comparator {
		@Override
		public int compare(Object object1, Object object2) {

			int res = 0;
			// 要比较的对象
			AppInfo o1 = (AppInfo) object1; // 强制转型
			AppInfo o2 = (AppInfo) object2; // 强制转型

			// Entries with no connection list sort after those that have one. Otherwise the larger
			// list comes first: sizes 5 and 2 give -1, so the entry with 5 leads. Two null lists
			// compare as equal.
			if (o1.getConnections() != null || o2.getConnections() != null) {
				if (o1.getConnections() == null && o2.getConnections() != null) {
					res = 1;
				} else if (o1.getConnections() != null && o2.getConnections() == null) {
					res = -1;
				} else {
					if (o1.getConnections().size() > o2.getConnections().size())// 数字越大，排在最前面
					{
						res = -1;
					} else if (o1.getConnections().size() == o2.getConnections().size()) {
						res = 0;
					} else {
						res = 1;
					}
				}
			} else {
				res = 0;
			}
			return res;
		}
	}

	/**
	 * 根据CPU排序的Comparator
	 */
	class CpuComparator implements Comparator {
		@Override
		public int compare(Object object1, Object object2) {

			int res = 0;
			// 要比较的对象
			AppInfo o1 = (AppInfo) object1; // 强制转型
			AppInfo o2 = (AppInfo) object2; // 强制转型

			// Entries without a status sort last; among the rest, the higher getCpu value comes
			// first. Two null statuses compare as equal.
			if (o1.getStatus() != null || o2.getStatus() != null) {
				if (o1.getStatus() == null && o2.getStatus() != null) {
					res = 1;
				} else if (o1.getStatus() != null && o2.getStatus() == null) {
					res = -1;
				} else {
					if (o1.getStatus().getCpu() > o2.getStatus().getCpu())// 数字越大，排在最前面
					{
						res = -1;
					} else if (o1.getStatus().getCpu() == o2.getStatus().getCpu()) {
						res = 0;
					} else {
						res = 1;
					}
				}
			} else {
				res = 0;
			}
			return res;
		}
	}

	/**
	 * 根据Memory排序的Comparator
	 */
	class MemoryComparator implements Comparator {
		@Override
		public int compare(Object object1, Object object2) {

			int res = 0;
			// 要比较的对象
			AppInfo o1 = (AppInfo) object1; // 强制转型
			AppInfo o2 = (AppInfo) object2; // 强制转型

			// Uses the same rule of putting null statuses last, then orders by the numeric
			// getRamUsed value, highest first, not by the getMemory text that getView shows.
			if (o1.getStatus() != null || o2.getStatus() != null) {
				if (o1.getStatus() == null && o2.getStatus() != null) {
					res = 1;
				} else if (o1.getStatus() != null && o2.getStatus() == null) {
					res = -1;
				} else {
					if (o1.getStatus().getRamUsed() > o2.getStatus().getRamUsed())// 数字越大，排在最前面
					{
						res = -1;
					} else if (o1.getStatus().getRamUsed() == o2.getStatus().getRamUsed()) {
						res = 0;
					} else {
						res = 1;
					}
				}
			} else {
				res = 0;
			}
			return res;
		}
	}

	/**
	 * 根据receiveRate排序的Comparator--DESC
	 */
	class ReceiveRateComparator implements Comparator {
		@Override
		public int compare(Object object1, Object object2) {

			int res = 0;
			// 要比较的对象
			AppInfo o1 = (AppInfo) object1; // 强制转型
			AppInfo o2 = (AppInfo) object2; // 强制转型

			// Sorts by cacheSize in descending order, which is the receive rate worked out in
			// updateList.
			if (o1.getCacheSize() > o2.getCacheSize())// 数字越大，排在最前面
			{
				res = -1;
			} else if (o1.getCacheSize() == o2.getCacheSize()) {
				res = 0;
			} else {
				res = 1;
			}
			return res;
		}
	}

	/**
	 * 根据throughRate排序的Comparator--DESC
	 */
	class ThroughRateComparator implements Comparator {
		@Override
		public int compare(Object object1, Object object2) {
			int res = 0;
			// 要比较的对象
			AppInfo o1 = (AppInfo) object1; // 强制转型
			AppInfo o2 = (AppInfo) object2; // 强制转型

			// Sorts by codeSize in descending order, which is the through rate worked out in
			// updateList.
			if (o1.getCodeSize() > o2.getCodeSize())// 数字越大，排在最前面
			{
				res = -1;
			} else if (o1.getCodeSize() == o2.getCodeSize()) {
				res = 0;
			} else {
				res = 1;
			}

			return res;
		}
	}

	/**
	 * 根据receiveTraffic排序的Comparator
	 */
	class ReceiveTrafficComparator implements Comparator {
		@Override
		public int compare(Object object1, Object object2) {
			int res = 0;
			// 要比较的对象
			AppInfo o1 = (AppInfo) object1; // 强制转型
			AppInfo o2 = (AppInfo) object2; // 强制转型

			// Sorts by the appSize total in descending order.
			if (o1.getAppSize() > o2.getAppSize())// 数字越大，排在最前面
			{
				res = -1;
			} else if (o1.getAppSize() == o2.getAppSize()) {
				res = 0;
			} else {
				res = 1;
			}

			return res;
		}
	}

	/**
	 * 根据throughTraffic排序的Comparator
	 */
	class ThroughTrafficComparator implements Comparator {
		@Override
		public int compare(Object object1, Object object2) {
			int res = 0;
			// 要比较的对象
			AppInfo o1 = (AppInfo) object1; // 强制转型
			AppInfo o2 = (AppInfo) object2; // 强制转型

			// Sorts by the dataSize total in descending order.
			if (o1.getDataSize() > o2.getDataSize())// 数字越大，排在最前面
			{
				res = -1;
			} else if (o1.getDataSize() == o2.getDataSize()) {
				res = 0;
			} else {
				res = 1;
			}
			return res;
		}
	}

}
