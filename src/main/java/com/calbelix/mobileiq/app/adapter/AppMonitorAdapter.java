/*
 * Shows running processes with name, CPU percentage, memory text, icon and a checkbox, and tracks
 * which are checked in a map keyed by pid. setProcesses takes a new list and reorders it by the
 * current sort mode, while checkAll and toggleAll rewrite the map for each listed pid and refresh
 * the view. Checkbox clicks write straight into the same map, and getView reads it back when
 * binding, so recycled rows show the state of the process they now display. The map is shared by
 * reference through setCheckedStates and getCheckedStates.
 */
package com.calbelix.mobileiq.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.model.DeviceInfo;
import com.calbelix.model.ProcessInfo;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AppMonitorAdapter extends android.widget.BaseAdapter {

    private LayoutInflater inflater;
    private List<ProcessInfo> processes;
    /**
     * A missing pid counts as unchecked in getView and is turned to true by toggleAll.
     */
    private HashMap<Integer, Boolean> checkedStates = new HashMap();
    private final String tag = "Mobileiq:AppMonitorAdapter";
    private int sortMode;

    public AppMonitorAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // Default ordering is by memory, mode 1.
        setSortMode(1);
    }

    public List<ProcessInfo> getProcesses() {
        return processes;
    }

    /**
     * Only records the mode; the list is reordered on the next applySortMode or setProcesses call.
     */
    public void setSortMode(int mode) {
        sortMode = mode;
        Log.i(tag, String.format("%d which the select", mode));
    }

    public void setCheckedStates(HashMap<Integer, Boolean> states) {
        checkedStates = states;
    }

    public void setProcesses(List<ProcessInfo> list) {
        // From here processes and list are the same object, so both loops compare the list with
        // itself. In the first loop, bFound becomes true on the first match and is never reset, so
        // nothing is removed; in the second, every pid matches itself, so nothing is added. The
        // net effect is adopting the caller's list and sorting it. A null list throws at the size
        // call.
        processes = list;
        boolean bFound = false;

        for (int i = 0; i < processes.size(); ++i) {
            ProcessInfo proc1 = processes.get(i);

            for (int j = 0; j < list.size(); ++j) {
                ProcessInfo proc2 = list.get(j);

                if (proc1.getPid() == proc2.getPid()) {
                    ProcessInfo proc = processes.get(j);
                    bFound = true;
                    break;
                }
            }

            if (!bFound)
                processes.remove(i);
        }

        bFound = false;
        for (int i = 0; i < list.size(); ++i) {
            ProcessInfo proc = list.get(i);

            for (int j = 0; j < processes.size(); ++j) {
                ProcessInfo proc1 = processes.get(j);

                if (proc.getPid() == proc1.getPid()) {
                    bFound = true;
                    break;
                }
            }

            if (!bFound)
                processes.add(proc);
        }

        // Sorts the caller's list object in place; no notifyDataSetChanged is issued here, so the
        // caller refreshes the view.
        applySortMode();
    }

    public HashMap<Integer, Boolean> getCheckedStates() {
        return checkedStates;
    }

    public void checkAll() {
        // Entries for pids no longer listed are left in the map untouched.
        for (int i = 0; i < processes.size(); ++i) {
            int pid = processes.get(i).getPid();
            checkedStates.put(pid, true);
        }

        notifyDataSetChanged();
    }

    public void toggleAll() {
        for (int i = 0; i < processes.size(); ++i) {
            int key = processes.get(i).getPid();

            // A missing key becomes true, true becomes false and false becomes true; for example,
            // pids 10 (true), 11 (false) and 12 (absent) end as false, true and true.
            if (checkedStates.get(key) == null) {
                checkedStates.put(key, true);
            } else {
                if (checkedStates.get(key)) {
                    checkedStates.put(key, false);
                } else {
                    checkedStates.put(key, true);
                }
            }
        }

        notifyDataSetChanged();
    }

    // 0 = by name, 1 = by memory, 2 = by CPU
    public void applySortMode() {
        // Any mode other than 0, 1 or 2 leaves the order unchanged; each sort needs a non-null
        // process list.
        if (sortMode == 0) {
            sortByName();
        }

        if (sortMode == 1) {
            sortByMemory();
        }

        if (sortMode == 2) {
            sortByCpu();
        }
    }

    public int getSortMode() {
        return sortMode;
    }

    public void sortByMemory() {
        MemoryComparator memoryComparator = new MemoryComparator();
        Collections.sort(processes, memoryComparator);
    }

    @Override
    public int getCount() {
        return processes == null ? 0 : processes.size();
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
        AppViewHolder holder;

        // A recycled row reuses its holder through the tag. The click listener is attached once
        // per inflated row and reads the pid from the checkbox tag, which each bind rewrites, so a
        // click always updates the pid currently shown.
        if (convertView == null) {
            convertView = inflater.inflate(com.calbelix.mobileiq.AppResources.LayoutRes.app_running_list_item, null);
            Log.i(tag, String.format("%d new item", position));
            holder = new AppViewHolder();
            holder.programName = (TextView) convertView.findViewById(AppResources.IdRes.program_name);
            holder.processName = (TextView) convertView.findViewById(AppResources.IdRes.process_name);
            holder.cpuText = (TextView) convertView.findViewById(AppResources.IdRes.process_cpu);
            holder.iconView = (ImageView) convertView.findViewById(AppResources.IdRes.process_icon);
            holder.memoryText = (TextView) convertView.findViewById(AppResources.IdRes.process_memory);
            holder.checkBox = (CheckBox) convertView.findViewById(AppResources.IdRes.process_check);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox ckb = (CheckBox) v;
                    int key = (Integer) ckb.getTag();
                    checkedStates.put(key, ckb.isChecked());
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }

        ProcessInfo info = null;
        // A position beyond the list leaves the row showing whatever it last displayed.
        if (processes.size() > position) {
            info = processes.get(position);
        }

        if (null != info) {
            DeviceInfo.getInstance();

            holder.programName.setText(info.getProgramName());
            holder.processName.setText(info.getProcessName());
            // The %d needs an integral CPU value, and %% prints a literal percent sign, so 7 shows
            // as "7%".
            holder.cpuText.setText(String.format("%d%%", info.getCpu()));
            holder.memoryText.setText(info.getMemory());
            holder.iconView.setImageDrawable(info.getIcon());

            int key = info.getPid();
            holder.checkBox.setTag(key);
            // The checkbox is always set explicitly because a recycled row may still show the
            // previous process's checked state.
            if (null == checkedStates.get(key)) {
                holder.checkBox.setChecked(false);
            } else {
                holder.checkBox.setChecked(checkedStates.get(key));
            }
        }

        return convertView;
    }

    public void sortByCpu() {
        CpuComparator cpuComparator = new CpuComparator();
        Collections.sort(processes, cpuComparator);
    }

    public void sortByName() {
        NameComparator nameComparator = new NameComparator();
        Collections.sort(processes, nameComparator);
    }

    static class AppViewHolder {
        private TextView programName;
        private TextView processName;
        private TextView cpuText;
        private TextView memoryText;
        private ImageView iconView;
        private CheckBox checkBox;
    }

    class CpuComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            ProcessInfo p1 = (ProcessInfo) lhs;
            ProcessInfo p2 = (ProcessInfo) rhs;

            // Orders by CPU in descending order, so a process at 30 sorts before one at 12.
            return p1.getCpu() > p2.getCpu() ? -1 : (p1.getCpu() == p2.getCpu() ? 0 : 1);
        }
    }

    class NameComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            ProcessInfo p1 = (ProcessInfo) lhs;
            ProcessInfo p2 = (ProcessInfo) rhs;
            // Names are ordered by the collation rules of Locale.CHINA, with a collator fetched on
            // every comparison and the result clamped to -1, 0 or 1.
            Collator c = Collator.getInstance(Locale.CHINA);

            return c.compare(p1.getProgramName(), p2.getProgramName()) < 0 ? -1 : (c.compare(p1.getProgramName(), p2.getProgramName()) > 0 ? 1 : 0);
        }
    }

    class MemoryComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            ProcessInfo p1 = (ProcessInfo) lhs;
            ProcessInfo p2 = (ProcessInfo) rhs;

            // Orders by getRamUsed in descending order, so larger memory users come first.
            return p1.getRamUsed() > p2.getRamUsed() ? -1 : (p1.getRamUsed() == p2.getRamUsed() ? 0 : 1);
        }
    }

    class NoOpComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            // Treats every pair as equal; because Collections.sort is stable, sorting with it
            // keeps the existing order.
            return 0;
        }
    }
}
