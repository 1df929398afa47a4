/*
 * Lists devices with a checkbox, name and base-32 id, and keeps a check flag per row position in
 * isCheck. setData keeps the existing flags when the new list has the same length and resets them
 * otherwise. Reloading a list of the same size therefore keeps checks by position, even if the
 * devices moved. multipleSelect and selectAll update the flags and return a device id to server ip
 * map built by selectMap from getDeviceSelect, so the result reflects the flags at the moment of
 * the call.
 */
package com.wy.soundcardapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.beans.DeviceBean;
import com.wy.soundcardapp.utils.NumericConvertUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：选择终端列表的适配器，每行一个勾选框、终端名称和三十二进制的终端ID。
 * 勾选状态按行位置保存在 isCheck 中。
 */
public class SelectDeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private List<DeviceBean> list = new ArrayList<DeviceBean>();
    /**
     * 行位置 -> 是否勾选
     */
    private Map<Integer, Boolean> isCheck = new HashMap<Integer, Boolean>();

    public SelectDeviceListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * 设置数据；行数与原来不同时全部取消勾选，行数相同时保留原来的勾选位置
     */
    public void setData(List<DeviceBean> data) {
        list = data;
        // Compares the flag count with the new row count: 5 stored flags and a 5-row list keep the
        // flags, a 6-row list resets all to false, and a null list empties the map.
        if (list == null || isCheck.size() != list.size()) {
            isCheck.clear();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    isCheck.put(i, false);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 多选：只勾选给定的位置（超出列表的位置不算），返回勾选的终端ID -> 服务器ip
     */
    public Map<String, String> multipleSelect(Map<Integer, Integer> positions) {
        for (Map.Entry<Integer, Boolean> entry : isCheck.entrySet()) {
            entry.setValue(false);
        }
        // Uses the values of positions as row indexes and ignores the keys; an index not below the
        // list size is skipped, so {a -> 9} on a 5-row list checks nothing.
        for (Integer position : positions.values()) {
            if (list != null && position < list.size()) {
                isCheck.put(position, true);
            }
        }
        notifyDataSetChanged();
        return selectMap();
    }

    /**
     * 全选，返回全部终端ID -> 服务器ip
     */
    public Map<String, String> selectAll() {
        // Flips only entries that already exist; after setData every row has one, so all rows
        // become checked.
        for (Map.Entry<Integer, Boolean> entry : isCheck.entrySet()) {
            entry.setValue(true);
        }
        notifyDataSetChanged();
        return selectMap();
    }

    /**
     * 全不选
     */
    public void neverall() {
        for (Map.Entry<Integer, Boolean> entry : isCheck.entrySet()) {
            entry.setValue(false);
        }
        notifyDataSetChanged();
    }

    /**
     * 勾选给定的位置
     */
    public void setCheckBoxRefresh(Map<Integer, Integer> positions) {
        for (Integer position : positions.values()) {
            // Adds to the current checks and does no range check, so an index past the end is
            // stored but never shown or returned, and it also raises the flag count that setData
            // compares.
            isCheck.put(position, true);
        }
        notifyDataSetChanged();
    }

    /**
     * 取消勾选给定的位置
     */
    public void clearCheckBoxRefresh(Map<Integer, Integer> positions) {
        for (Integer position : positions.values()) {
            // Stores false rather than removing the entry, so for positions already present the
            // flag count that setData compares stays the same.
            isCheck.put(position, false);
        }
        notifyDataSetChanged();
    }

    /**
     * 勾选状态（行位置 -> 是否勾选）
     */
    public Map<Integer, Boolean> getMap() {
        // Returns the live map, so changes by the caller affect binding and the next setData
        // comparison.
        return isCheck;
    }

    /**
     * 勾选的终端
     */
    public ArrayList<DeviceBean> getDeviceSelect() {
        ArrayList<DeviceBean> select = new ArrayList<DeviceBean>();
        // Walks the rows in order and keeps those flagged true, so the result follows list order
        // and ignores flags past the end.
        for (int i = 0; list != null && i < list.size(); i++) {
            if (Boolean.TRUE.equals(isCheck.get(i))) {
                select.add(list.get(i));
            }
        }
        return select;
    }

    /**
     * 勾选的终端ID -> 服务器ip
     */
    private Map<String, String> selectMap() {
        // A HashMap, so device order is not kept, and two devices with the same id leave only the
        // later server ip.
        Map<String, String> map = new HashMap<String, String>();
        for (DeviceBean deviceBean : getDeviceSelect()) {
            map.put(deviceBean.getDevice_id(), deviceBean.getServer_ip());
        }
        return map;
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.listview_selectdevice_items, parent, false);
        return new SelectDeviceHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        SelectDeviceHolder holder = (SelectDeviceHolder) viewHolder;
        DeviceBean deviceBean = list.get(position);
        holder.tv_select_devicename.setText(deviceBean.getDevice_name());
        // device_id is stored in decimal and shown in base 32.
        holder.tv_select_deviceid.setText(NumericConvertUtil.change10To32(deviceBean.getDevice_id()));
        // A missing entry binds as unchecked.
        holder.checkbox_select_device.setChecked(Boolean.TRUE.equals(isCheck.get(position)));
    }

    public static class SelectDeviceHolder extends RecyclerView.ViewHolder {
        public CheckBox checkbox_select_device;
        public TextView tv_select_devicename, tv_select_deviceid;

        public SelectDeviceHolder(@NonNull View itemView) {
            super(itemView);
            checkbox_select_device = itemView.findViewById(R.id.checkbox_select_device);
            tv_select_devicename = itemView.findViewById(R.id.tv_select_devicename);
            tv_select_deviceid = itemView.findViewById(R.id.tv_select_deviceid);
        }
    }
}
