/*
 * A RecyclerView adapter that lists DeviceBean rows with an icon chosen by device type, a
 * converted device id and a device name. setData replaces the list, notifyAdapter replaces or
 * appends, and getDeviceBeanList lazily creates an empty list. Each change is followed by
 * notifyDataSetChanged.
 */
package com.wy.soundcardapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.beans.DeviceBean;
import com.wy.soundcardapp.utils.NumericConvertUtil;
import com.wy.soundcardapp.widgets.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MyDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    private boolean scrolling = false;
    private List<DeviceBean> deviceBeanList;
    private boolean bCheckFlag = false;
    public MyDeviceAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * The list reference is stored, not copied, so a later append through notifyAdapter adds into
     * the caller's list.
     */
    public void setData(List<DeviceBean> list, boolean bFlag) {
        deviceBeanList = list;
        bCheckFlag = bFlag;
        notifyDataSetChanged();
    }

    /**
     * With isAdd true the current list must be non-null, set by setData, notifyAdapter(false) or
     * getDeviceBeanList, or addAll throws NullPointerException.
     */
    public void notifyAdapter(List<DeviceBean> list, boolean isAdd) {
        if (!isAdd) {
            deviceBeanList = list;
        } else {
            deviceBeanList.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * An empty list is created on first use so callers always get a non-null list that the adapter
     * then shows.
     */
    public List<DeviceBean> getDeviceBeanList() {
        if(deviceBeanList==null){
            deviceBeanList=new ArrayList<>();
        }
        return deviceBeanList;
    }

    @Override
    public int getItemCount() {
        if (deviceBeanList != null)
            return deviceBeanList.size();

        return 0;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        final DeviceHolder holder = (DeviceHolder) viewHolder;
        // getDevice_type must be non-null since equals is called on it; a type other than "01",
        // "02" or "03" keeps the icon from the row this holder showed last.
        if (deviceBeanList.get(position).getDevice_type().equals("01")) {
            holder.circle_mydeviceicon.setImageDrawable(context.getResources().getDrawable(R.mipmap.ico_device));
        } else if("02".equals(deviceBeanList.get(position).getDevice_type())){
            holder.circle_mydeviceicon.setImageDrawable(context.getResources().getDrawable(R.mipmap.yz));
        }else if("03".equals(deviceBeanList.get(position).getDevice_type())){
            holder.circle_mydeviceicon.setImageDrawable(context.getResources().getDrawable(R.mipmap.cct));
        }
        // The id is shown in the form returned by NumericConvertUtil.change10To32 rather than as
        // stored.
        String device_id = NumericConvertUtil.change10To32(deviceBeanList.get(position).getDevice_id());
        holder.tv_mydevice_id.setText(device_id);//设备ID
        String strName = deviceBeanList.get(position).getDevice_name();
        holder.tv_mydevice_aliasname.setText(strName);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.listview_mydevice_items, parent, false);
        return new DeviceHolder(view);
    }

    /**
     * Looks up the row's views once per inflated listview_mydevice_items layout for reuse across
     * binds.
     */
    public static class DeviceHolder extends RecyclerView.ViewHolder {
        public TextView tv_mydevice_aliasname, tv_mydevice_id, tv_mydevice_uid;
        public CircleImageView circle_mydeviceicon;

        public DeviceHolder(@NonNull View itemView) {
            super(itemView);
            circle_mydeviceicon = itemView.findViewById(R.id.circle_mydeviceicon);
            tv_mydevice_aliasname = itemView.findViewById(R.id.tv_mydevice_aliasname);
            tv_mydevice_id = itemView.findViewById(R.id.tv_mydevice_id);
            tv_mydevice_uid = itemView.findViewById(R.id.tv_mydevice_uid);
        }
    }


}
