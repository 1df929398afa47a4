/*
 * Shows payable devices as checkable rows and tracks the selection in two maps: isCheck holds a
 * flag per row position, and deviceSelect holds the device_id of each checked row in the order it
 * was added. setData resets both maps, and All, neverall and multiplesel then rewrite them, with
 * All and multiplesel also returning the chosen ids. onBindViewHolder reads only isCheck to set
 * each checkbox. getMap and getDeviceSelect hand out the live fields themselves, so callers see
 * and can change the adapter's own state.
 */
package com.wy.soundcardapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.beans.DeviceBean;
import com.wy.soundcardapp.utils.NumericConvertUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：缴费设备列表（勾选、设备名称、三十二进制设备ID、流量卡号）
 * isCheck 按行位置记录勾选状态，deviceSelect 记录已勾选设备的 device_uid
 */
public class PayDeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<DeviceBean> list = new ArrayList<DeviceBean>();
    /**
     * After setData the keys run from 0 to size-1; All and neverall visit only these keys, so a
     * row without an entry is never touched by them.
     */
    private Map<Integer, Boolean> isCheck = new HashMap<>();
    /**
     * A LinkedHashMap, so iteration follows the order in which devices were checked.
     */
    private Map<String, Boolean> deviceSelect = new LinkedHashMap<>();

    public PayDeviceListAdapter(Context context) {
        mContext = context;
    }

    /**
     * 设置设备列表，全部不勾选
     */
    public void setData(List<DeviceBean> data) {
        // The caller's list is kept by reference, so later changes to it show up at the next bind;
        // a null list gives zero rows and empty maps.
        this.list = data;
        isCheck.clear();
        deviceSelect.clear();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                isCheck.put(i, false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 全选
     * @return 已勾选设备（device_uid -> device_uid）
     */
    public Map<String, String> All() {
        Map<String, String> map = new LinkedHashMap<>();
        // Walks the position keys created by setData, so a 3-row list checks positions 0, 1 and 2
        // and returns three id entries; an empty list returns an empty map.
        for (Map.Entry<Integer, Boolean> entry : isCheck.entrySet()) {
            entry.setValue(true);
            String deviceId = list.get(entry.getKey()).getDevice_id();
            deviceSelect.put(deviceId, true);
            // Key and value are both the device id, so the caller can read either keySet or
            // values.
            map.put(deviceId, deviceId);
        }
        notifyDataSetChanged();
        return map;
    }

    /**
     * 全不选
     */
    public void neverall() {
        for (Map.Entry<Integer, Boolean> entry : isCheck.entrySet()) {
            entry.setValue(false);
        }
        deviceSelect.clear();
        notifyDataSetChanged();
    }

    /**
     * 多选设备：只勾选给定的行位置
     * @return 已勾选设备（device_uid -> device_uid）
     */
    public Map<String, String> multiplesel(Map<Integer, Integer> positions) {
        Map<String, String> map = new LinkedHashMap<>();
        deviceSelect.clear();
        // Every known position is cleared first, so only the given positions stay checked
        // afterwards.
        for (Map.Entry<Integer, Boolean> entry : isCheck.entrySet()) {
            entry.setValue(false);
        }
        // The value of each entry is the row position that gets checked, while the key picks the
        // device whose id is recorded.
        for (Map.Entry<Integer, Integer> entry : positions.entrySet()) {
            isCheck.put(entry.getValue(), true);
            String deviceId = list.get(entry.getKey()).getDevice_id();
            deviceSelect.put(deviceId, true);
            map.put(deviceId, deviceId);
        }
        notifyDataSetChanged();
        return map;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.listview_paydevice_items, viewGroup, false);
        return new PayDeviceHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PayDeviceHolder payDeviceHolder = (PayDeviceHolder) holder;
        DeviceBean deviceBean = list.get(position);
        // Boolean.TRUE.equals treats a missing entry as unchecked instead of failing on unboxing a
        // null.
        payDeviceHolder.checkbox_paydevice.setChecked(Boolean.TRUE.equals(isCheck.get(position)));
        payDeviceHolder.tv_paydevice_name.setText(deviceBean.getDevice_name());
        // Device ids are stored in decimal and shown converted to base 32.
        payDeviceHolder.tv_paydevice_id.setText(NumericConvertUtil.change10To32(deviceBean.getDevice_id()));
        payDeviceHolder.tv_paydevice_ccid.setText(deviceBean.getSim_ccid());
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    public static class PayDeviceHolder extends RecyclerView.ViewHolder {
        public CheckBox checkbox_paydevice;
        public TextView tv_paydevice_name;
        public TextView tv_paydevice_id;
        public TextView tv_paydevice_ccid;

        public PayDeviceHolder(View view) {
            super(view);
            checkbox_paydevice = view.findViewById(R.id.checkbox_paydevice);
            tv_paydevice_name = view.findViewById(R.id.tv_paydevice_name);
            tv_paydevice_id = view.findViewById(R.id.tv_paydevice_id);
            tv_paydevice_ccid = view.findViewById(R.id.tv_paydevice_ccid);
        }
    }

    /**
     * 按行位置的勾选状态
     */
    public Map<Integer, Boolean> getMap() {
        // Returns the live map, so any change the caller makes alters what the next bind shows.
        return isCheck;
    }

    /**
     * 已勾选设备（键为 device_uid）
     */
    public Map<String, Boolean> getDeviceSelect() {
        // Also the live map; it is emptied by setData, neverall and multiplesel.
        return deviceSelect;
    }
}
