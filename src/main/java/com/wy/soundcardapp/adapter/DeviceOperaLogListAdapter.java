/*
 * Shows device operation log rows in a RecyclerView, mapping each log type code to a label and
 * showing a related audio text. Every row's play button uses this adapter as its click listener
 * and stores its row position in the button tag. onClick hands the button to the
 * InnerItemOnClickListener registered through setOnInnerItemOnClickListener.
 */
package com.wy.soundcardapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.beans.DeviceOperaLogBean;
import com.wy.soundcardapp.utils.NumericConvertUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceOperaLogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

    private List<DeviceOperaLogBean> list=new ArrayList<DeviceOperaLogBean>();
    private Context context;
    private InnerItemOnClickListener mListener;

    public DeviceOperaLogListAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is stored by reference, and a null list gives zero rows.
     */
    public void setData(List<DeviceOperaLogBean> data){
        this.list=data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.listview_deviceoperalog_items, viewGroup, false);
        return new DeviceOperaLogHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
      final DeviceOperaLogHolder logHolder = (DeviceOperaLogHolder) holder;

        DeviceOperaLogBean deviceOperaLogBean=list.get(position);



        logHolder.tv_log_time.setText(deviceOperaLogBean.getLog_time());
        String device_id = deviceOperaLogBean.getDevice_id();
        // Shown as converted by NumericConvertUtil.change10To32, not as stored.
        String device_id_32=NumericConvertUtil.change10To32(device_id);
        logHolder.tv_device_id.setText(device_id_32);

        String type = deviceOperaLogBean.getLog_type();
        String audioAddress = deviceOperaLogBean.getAudio_url();

        // type must be non-null. Types outside 1–5 leave the play type and audio text as the
        // reused holder last set them.
        if (type.equals("1")){
            logHolder.tv_playtype.setText("播放音乐");
            // For type 1, audio_url is a comma-separated list whose entries are split on ';'. The
            // second part of the first entry is shown, so "a;b,c;d" shows "b". The first entry
            // must contain a ';', or indexing [1] throws.
            String firstEntry=audioAddress.split(",")[0];
            String name=firstEntry.split(";")[1];
            logHolder.tv_audio_address.setText(name);
        }else if (type.equals("2")){
            logHolder.tv_playtype.setText("实时喊话");
            logHolder.tv_audio_address.setText(audioAddress);
        }else if (type.equals("3")){
            logHolder.tv_playtype.setText("播放录音");
            logHolder.tv_audio_address.setText(audioAddress);
        }else if (type.equals("4")){
            logHolder.tv_playtype.setText("播放文字转语音");
            logHolder.tv_audio_address.setText(audioAddress);
        }else if (type.equals("5")){
            logHolder.tv_playtype.setText("定时播放音乐");
            logHolder.tv_audio_address.setText(audioAddress);
        }

        logHolder.tv_log_txt.setText(deviceOperaLogBean.getLog_txt());
        logHolder.btn_playaudio.setOnClickListener(this);
        // The listener can read the row's position back from the button's tag as an Integer.
        logHolder.btn_playaudio.setTag(position);
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }


    public static class DeviceOperaLogHolder extends RecyclerView.ViewHolder {
        public TextView tv_log_time;   //被执行时间

        public TextView tv_device_id;

        public TextView tv_playtype;

        public TextView tv_audio_address;

        public TextView tv_log_txt;  //操作内容

        public ImageButton btn_playaudio;

        public DeviceOperaLogHolder(View view) {
            super(view);

            tv_log_time = view.findViewById(R.id.tv_log_time);
            tv_device_id = view.findViewById(R.id.tv_device_id);
            tv_playtype = view.findViewById(R.id.tv_playtype);
            tv_audio_address = view.findViewById(R.id.tv_audio_address);
            tv_log_txt = view.findViewById(R.id.tv_log_txt);
            btn_playaudio = view.findViewById(R.id.btn_playaudio);
        }
    }

    @Override
    public void onClick(View v) {
        mListener.itemClick(v);
    }

    //define interface
    public static interface InnerItemOnClickListener {
        void itemClick(View v);
    }
    public void setOnInnerItemOnClickListener(InnerItemOnClickListener listener){
        this.mListener=listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
