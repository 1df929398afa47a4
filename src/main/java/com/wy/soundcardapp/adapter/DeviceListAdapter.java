/*
 * Shows device rows in a RecyclerView and keeps two pieces of selection state beside the list.
 * isCheck maps a row position to its checkbox state, and deviceSelect maps a selected device id to
 * its server ip. setData resets isCheck when the row count changes. All, neverall and multiplesel
 * rewrite both maps and redraw, while setCheckBoxRefresh and clearCheckBoxRefresh touch only
 * isCheck. In all three selecting methods, devices with status "2" are never added to the
 * selection. onBindViewHolder reads isCheck to draw the checkbox of status "1" rows.
 */
package com.wy.soundcardapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.beans.DeviceBean;
import com.wy.soundcardapp.utils.NumericConvertUtil;
import com.wy.soundcardapp.widgets.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<DeviceBean> list=new ArrayList<DeviceBean>();
    /**
     * Keyed by row position, not device id, so a state belongs to whichever device sits at that
     * position. getMap hands out this same map.
     */
    private Map<Integer, Boolean> isCheck = new HashMap<>();
    /**
     * Device id to server ip for the current selection. getDeviceSelect returns this object, which
     * multiplesel replaces with a new one.
     */
    private Map<String, String> deviceSelect ;


    public DeviceListAdapter(Context context) {
        mContext = context;
        deviceSelect = new HashMap<>();
    }

    /**
     * Writes one entry for each position from 0 to size-1. Entries at higher positions left from a
     * longer earlier list are dropped first.
     */
    public void initCheck(boolean flag) {
        isCheck.clear();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                isCheck.put(i, flag);
            }
        }
    }

    /**
     * data must be non-null, since its size is read right after. When the size is unchanged, the
     * old check states are kept even if the devices differ. For example, going from 5 devices to 5
     * other devices keeps the checks, while going from 5 to 6 resets all six rows to false.
     */
    public void setData(List<DeviceBean> data) {
        this.list = data;
        if(isCheck.size()!=list.size()){
            initCheck(false);
        }
        notifyDataSetChanged();
    }

    /***
     * 全选
     */
    public Map<String, String> All() {
        Map<String, String> map = new HashMap<>();
        // checkAll ends true when at least one position is unchecked, so the call checks everything.
        // When all are already checked, it unchecks everything.
        boolean checkAll = false;
        Set<Map.Entry<Integer, Boolean>> set = isCheck.entrySet();
        Iterator<Map.Entry<Integer, Boolean>> it = set.iterator();
        while (it.hasNext()) {
            boolean value = it.next().getValue();
            if (!value) {
                checkAll = true;
                break;
            }
        }
        set = isCheck.entrySet();
        // deviceSelect is cleared first. Each device not in status "2" is added to deviceSelect and
        // to the returned map only when checkAll is true; when checkAll is false both stay empty.
        deviceSelect.clear();
        for (Map.Entry<Integer, Boolean> entry : set) {
            // Every entry is set, including positions past the end of the list, before the skip
            // test below.
            entry.setValue(checkAll);
            // skip positions that have no device in the list
            if (list == null || entry.getKey() > list.size() - 1 || list.get(entry.getKey())==null) {
                continue;
            }
            String deviceId = list.get(entry.getKey()).getDevice_id();
            String deviceIp = list.get(entry.getKey()).getServer_ip();

            if(checkAll && !list.get(entry.getKey()).getDevice_status().equals("2")){
                deviceSelect.put(deviceId, deviceIp);
                map.put(deviceId,deviceId);
            }
        }
        notifyDataSetChanged();
        return map;
    }






    /**
     * Unchecks every row and empties deviceSelect. With no entries in isCheck the loop body never
     * runs, and deviceSelect keeps its contents.
     */
    public void neverall() {
        Set<Map.Entry<Integer, Boolean>> set = isCheck.entrySet();
        for (Map.Entry<Integer, Boolean> entry : set) {
            entry.setValue(false);
            deviceSelect.clear();
        }
        notifyDataSetChanged();
    }


    //多选设备
    public Map<String, String> multiplesel(Map<Integer, Integer> positions) {
        // Keys of positions index the device list and values index isCheck, so both must be valid
        // row positions. deviceSelect is replaced by a new map, so a map got earlier from
        // getDeviceSelect no longer tracks the selection.
        Map<String,String> map = new HashMap<>();
        deviceSelect = new HashMap<>();
       Set<Map.Entry<Integer, Boolean>> set = isCheck.entrySet();
        for (Map.Entry<Integer,Boolean> entry : set) {
            entry.setValue(false);
        }
        for (Map.Entry<Integer,Integer> entry : positions.entrySet()) {
            // Positions not yet in isCheck are added here. Offline devices still get their
            // checkbox state set, but they are left out of both maps.
            isCheck.put(entry.getValue(),true);

            // For example, positions {3:3} with device 3 online checks row 3, and that device's id
            // maps to its ip in deviceSelect and to itself in the result.
            String deviceId = list.get(entry.getKey()).getDevice_id();
            String deviceIp = list.get(entry.getKey()).getServer_ip();
                if (!list.get(entry.getKey()).getDevice_status().equals("2")) {
                    map.put(deviceId, deviceId);
                    deviceSelect.put(deviceId, deviceIp);
                }
        }
        notifyDataSetChanged();
        return map;
    }

    /**
     * Only marks rows as checked. It does not redraw and does not change deviceSelect, so the
     * caller must notify the adapter for the change to show.
     */
    public void setCheckBoxRefresh(Map<Integer,Integer> positions) {
        for (Map.Entry<Integer,Integer> entry : positions.entrySet()) {
            isCheck.put(entry.getValue(),true);
        }
    }

    /**
     * Only unchecks rows. It neither redraws nor removes anything from deviceSelect.
     */
    public void clearCheckBoxRefresh(Map<Integer,Integer> positions) {
        for (Map.Entry<Integer,Integer> entry : positions.entrySet()) {
            isCheck.put(entry.getValue(),false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.listview_device_items, viewGroup, false);
        return new DeviceHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final DeviceHolder mHolder = (DeviceHolder) holder;

        DeviceBean deviceBean = list.get(position);

        // The icon is picked by device type. Types 02 and 03 also fill the volume, and the volume
        // block below sets it again for every type.
        if(deviceBean.getDevice_type().equals("01")) {
            mHolder.circle_deviceicon.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ico_device));
        }else if(deviceBean.getDevice_type().equals("02")){
            mHolder.circle_deviceicon.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.yz));

            String volume=deviceBean.getDevice_volume();
            if(volume==null||volume.equals("")||volume.equals("null")){
                mHolder.tv_volume.setText("100");
            }else {
                mHolder.tv_volume.setText(volume);
            }
        }else if(deviceBean.getDevice_type().equals("03")){
            mHolder.circle_deviceicon.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.cct));

            String volume=deviceBean.getDevice_volume();
            if (volume==null || volume.equals("") || volume.equals("null")) {
                mHolder.tv_volume.setText("100");
            }else {
                mHolder.tv_volume.setText(volume);
            }
        }

        mHolder.tv_device_aliasname.setText(deviceBean.getDevice_name());
        // The id shown is the stored id passed through NumericConvertUtil.change10To32.
        String deviceId =NumericConvertUtil.change10To32(deviceBean.getDevice_id());
        mHolder.tv_device_id.setText(deviceId);
        String status=deviceBean.getDevice_status();
        // When status is null or empty, the icon is hidden. The checkbox and status text are only
        // set for statuses 1 and 2, so for any other value they keep what the reused holder showed
        // before.
        if (status==null||status.equals("")){
            mHolder.iv_online_image.setVisibility(View.GONE);   //  1在线   2离线
        }else {
            mHolder.iv_online_image.setVisibility(View.VISIBLE);
            if (status.equals("1")){
                mHolder.iv_online_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_online));
                mHolder.tv_online_status.setText("在线");
                mHolder.tv_online_status.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                // isCheck must hold this position. setData fills it for every row, as long as the
                // row count changed.
                mHolder.checkbox_select.setChecked(isCheck.get(position));
            }
            if (status.equals("2")){
                mHolder.iv_online_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_offline));
                mHolder.tv_online_status.setText("离线");
                mHolder.tv_online_status.setTextColor(mContext.getResources().getColor(R.color.colorBlackGray));
                // Offline rows always draw unchecked, whatever isCheck holds, which matches their
                // exclusion from every selection.
                mHolder.checkbox_select.setChecked(false);
            }
        }

        if(deviceBean.getDevice_currentstatus()!=null){
            String currentstatus=deviceBean.getDevice_currentstatus();
            // "1", an empty string or the text "null" all show idle with the plain border. Values
            // 2 to 5 use the red border, and any other value leaves the previous text in place.
            if(currentstatus.equals("1")||currentstatus.equals("")||currentstatus.equals("null")){
                mHolder.tv_current_status.setText("空闲");
                mHolder.tv_current_status.setBackground(mContext.getResources().getDrawable(R.drawable.textview_border));
                mHolder.tv_current_status.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            }else if(currentstatus.equals("2")){
                mHolder.tv_current_status.setText("实时喊话");    //实时喊话
                mHolder.tv_current_status.setBackground(mContext.getResources().getDrawable(R.drawable.textview_border_red));
                mHolder.tv_current_status.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            }else if(currentstatus.equals("3")){
                mHolder.tv_current_status.setText("播放音乐");
                mHolder.tv_current_status.setBackground(mContext.getResources().getDrawable(R.drawable.textview_border_red));
                mHolder.tv_current_status.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            }else if(currentstatus.equals("4")){
                mHolder.tv_current_status.setText("播放录音");
                mHolder.tv_current_status.setBackground(mContext.getResources().getDrawable(R.drawable.textview_border_red));
                mHolder.tv_current_status.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            }else if(currentstatus.equals("5")){
                mHolder.tv_current_status.setText("播放文字转语音");
                mHolder.tv_current_status.setBackground(mContext.getResources().getDrawable(R.drawable.textview_border_red));
                mHolder.tv_current_status.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            }
        }else {
            mHolder.tv_current_status.setText("");
        }

        String volume=deviceBean.getDevice_volume();
        // The text "null" is treated like a missing value, so 100 is shown.
        if (volume==null || volume.equals("") || volume.equals("null")) {
            mHolder.tv_volume.setText("100");
        }else {
            mHolder.tv_volume.setText(volume);
        }
        if(deviceBean.getSignal_value()==null) {
            mHolder.tv_signal_value.setText("");
        }else {
             String signalText=deviceBean.getSignal_value();
             // Non-numeric text counts as -1. The bands are 29–31, 24–28, 17–23, 10–16, 6–9 and
             // 0–5. A value outside 0–31, such as 99 or -1, shows its text with the no-signal icon.
             int signalValue;
             try {
                 signalValue=Integer.valueOf(signalText);
             } catch (NumberFormatException e) {
                 signalValue=-1;
             }
             if(signalValue>=29&&signalValue<=31){
                 mHolder.tv_signal_value.setText(signalText);
                 mHolder.iv_signal_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_signal_all));
             }
             if(signalValue>=24&&signalValue<=28){
                 mHolder.tv_signal_value.setText(signalText);
                 mHolder.iv_signal_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_signal_two));
             }
             if(signalValue>=17&&signalValue<=23){
                 mHolder.tv_signal_value.setText(signalText);
                 mHolder.iv_signal_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_signal_three));
             }
             if(signalValue>=10&&signalValue<=16){
                 mHolder.tv_signal_value.setText(signalText);
                 mHolder.iv_signal_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_signal_four));
             }
             if(signalValue>=6&&signalValue<=9){
                 mHolder.tv_signal_value.setText(signalText);
                 mHolder.iv_signal_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_signal_five));
             }
             if(signalValue>=0&&signalValue<=5){
                 mHolder.tv_signal_value.setText(signalText);
                 mHolder.iv_signal_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_signal_none));
             }
             // This covers values outside 0–31, including the -1 given for unparseable text.
             if(signalValue<0||signalValue>31){
                 mHolder.tv_signal_value.setText(signalText);
                 mHolder.iv_signal_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_signal_none));
             }
        }
        String isStop = deviceBean.getIs_stop();
        // getIs_stop must be non-null. Any value other than "0" shows the disabled text in red.
        if (isStop.equals("0")) {     // 1禁用   0正常使用
            mHolder.tv_current_istop.setText("正常使用");
            mHolder.tv_current_istop.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
        }else {
            mHolder.tv_current_istop.setText("禁用使用");//禁用使用
            mHolder.tv_current_istop.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        }

        mHolder.tv_server_ip.setText(deviceBean.getServer_ip());

    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    public static class DeviceHolder extends RecyclerView.ViewHolder {
        public CircleImageView circle_deviceicon;//设备头像
        public TextView tv_device_aliasname;
        public TextView tv_device_id;
        public ImageView iv_online_image;
        public CheckBox checkbox_select;
        public TextView tv_current_status;
        public TextView tv_signal_value;
        public TextView tv_current_istop;     //是否禁用使用
        public TextView tv_server_ip;
        public TextView tv_online_status;
        public TextView tv_volume;
        public ImageView iv_signal_image;

        public DeviceHolder(View view) {
            super(view);

            circle_deviceicon = view.findViewById(R.id.circle_deviceicon);
            tv_device_aliasname = view.findViewById(R.id.tv_device_aliasname);
            tv_device_id = view.findViewById(R.id.tv_device_id);
            iv_online_image = view.findViewById(R.id.iv_online_image);
            checkbox_select=view.findViewById(R.id.checkbox_select);
            tv_current_status=view.findViewById(R.id.tv_current_status);
            tv_signal_value=view.findViewById(R.id.tv_signal_value);
            tv_current_istop=view.findViewById(R.id.tv_current_istop);
            tv_server_ip=view.findViewById(R.id.tv_server_ip);
            tv_online_status=view.findViewById(R.id.tv_online_status);
            tv_volume=view.findViewById(R.id.tv_volume);
            iv_signal_image=view.findViewById(R.id.iv_signal_image);
        }
    }

    /**
     * Returns the live position map, so a caller that changes it changes what onBindViewHolder
     * draws.
     */
    public Map<Integer, Boolean> getMap() {
        return isCheck;
    }

    /**
     * Returns the current map object. After multiplesel runs, a reference taken earlier no longer
     * follows the selection.
     */
    public Map<String, String> getDeviceSelect() {
        return deviceSelect;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
