/*
 * Lists a device's songs, each with a running number, name, formatted duration and checkbox. Row
 * flags live in isCheck and are seeded in setData from each song's mp3IsCheck. The chosen songs
 * are collected in deviceMapId, mapping mp3Id with "0" appended to the song URL. All, neverall and
 * multiplesel change both maps together, while setCheckBoxRefresh only redraws the checkboxes and
 * clearMp3Map only empties the song map, so callers pair them as they need.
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
import com.wy.soundcardapp.beans.DevicePlayListBean;
import com.wy.soundcardapp.utils.BaseFunctionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：播放列表适配器，每行一首歌带复选框。
 * 选中状态按行号存于 isCheck，选中的歌曲存于 deviceMapId（键为 mp3Id 加 "0"，值为歌曲地址）
 */
public class PlayListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private List<DevicePlayListBean> devicePlayListBeanList = new ArrayList<>();
    private Map<Integer, Boolean> isCheck = new HashMap<Integer, Boolean>();
    /**
     * Keys are the mp3Id with "0" appended, so mp3Id "12" is stored as "120"; a LinkedHashMap
     * keeps songs in the order they were added.
     */
    private Map<String, String> deviceMapId = new LinkedHashMap<String, String>();

    public PlayListAdapter(Context mContext) {
        inflater = LayoutInflater.from(mContext);
    }

    /**
     * 换上新的列表，各行的勾选取自服务器的 mp3IsCheck（"1" 为勾选）
     */
    public void setData(List<DevicePlayListBean> list) {
        // deviceMapId is left as it is, so songs chosen before a reload stay in it until neverall,
        // multiplesel or clearMp3Map runs.
        devicePlayListBeanList = list;
        isCheck.clear();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // Only the exact string "1" counts as checked; any other value, including null,
                // gives false.
                isCheck.put(i, "1".equals(list.get(i).getMp3IsCheck()));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (devicePlayListBeanList != null)
            return devicePlayListBeanList.size();
        return 0;
    }

    /**
     * 全选：勾选所有行，并把每首歌记入 deviceMapId
     */
    public Map<String, String> All() {
        // Adds to deviceMapId without clearing it first, so earlier entries stay; the returned
        // value is the live map itself.
        for (int i = 0; i < getItemCount(); i++) {
            isCheck.put(i, true);
            deviceMapId.put(devicePlayListBeanList.get(i).getMp3Id() + "0", devicePlayListBeanList.get(i).getMp3Url());
        }
        notifyDataSetChanged();
        return deviceMapId;
    }

    /**
     * 全不选：取消所有勾选并清空 deviceMapId
     */
    public void neverall() {
        // Only positions already present in isCheck are reset; setData gives every row an entry,
        // so after a load this covers all rows.
        for (Map.Entry<Integer, Boolean> entry : isCheck.entrySet()) {
            entry.setValue(false);
        }
        deviceMapId.clear();
        notifyDataSetChanged();
    }

    /**
     * 多选：positions 为 mp3Id 到行号，只勾选这些行
     */
    public Map<String, String> multiplesel(Map<String, Integer> positions) {
        // A new map is created rather than the old one cleared, so a map returned by an earlier
        // call keeps its contents and is no longer the one getDeviceSelect returns.
        deviceMapId = new LinkedHashMap<String, String>();
        for (Map.Entry<Integer, Boolean> entry : isCheck.entrySet()) {
            entry.setValue(false);
        }
        for (Map.Entry<String, Integer> entry : positions.entrySet()) {
            isCheck.put(entry.getValue(), true);
            // The value picks the row and its URL, and the key supplies the id, so {"7" -> 2}
            // checks row 2 and stores "70" -> URL of row 2.
            deviceMapId.put(entry.getKey() + "0", devicePlayListBeanList.get(entry.getValue()).getMp3Url());
        }
        notifyDataSetChanged();
        return deviceMapId;
    }

    /**
     * 按给定的行号重新勾选（其余行不勾选）
     */
    public void setCheckBoxRefresh(Map<Integer, Integer> selPositions) {
        for (Map.Entry<Integer, Boolean> entry : isCheck.entrySet()) {
            // Each known row becomes checked exactly when its position is a key of selPositions;
            // deviceMapId is not changed here.
            entry.setValue(selPositions.containsKey(entry.getKey()));
        }
        notifyDataSetChanged();
    }

    /**
     * 清空选中的歌曲
     */
    public void clearMp3Map() {
        deviceMapId.clear();
    }

    public Map<String, String> getDeviceSelect() {
        // Live map; a caller that changes it changes the adapter's record of chosen songs.
        return deviceMapId;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        PlayListHolder holder = (PlayListHolder) viewHolder;
        DevicePlayListBean bean = devicePlayListBeanList.get(position);
        // Numbers rows from 1, so position 0 shows "1".
        holder.tv_mp3_id.setText(String.valueOf(position + 1));
        holder.tv_mp3filename.setText(bean.getMp3Name());
        // mp3TimeLen has to hold a whole number as text; parseInt throws NumberFormatException on
        // null or on any other text.
        holder.tv_timelength.setText(BaseFunctionUtil.formatDuration(Integer.parseInt(bean.getMp3TimeLen())));
        // The null check avoids unboxing a missing entry, which would throw.
        holder.check_mp3box.setChecked(isCheck.get(position) != null && isCheck.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.listview_playlist_items, parent, false);
        return new PlayListHolder(view);
    }

    public static class PlayListHolder extends RecyclerView.ViewHolder {
        public TextView tv_mp3_id, tv_mp3filename, tv_timelength;
        public CheckBox check_mp3box;

        public PlayListHolder(@NonNull View itemView) {
            super(itemView);
            tv_mp3_id = itemView.findViewById(R.id.tv_mp3_id);
            check_mp3box = itemView.findViewById(R.id.check_mp3box);
            tv_mp3filename = itemView.findViewById(R.id.tv_mp3filename);
            tv_timelength = itemView.findViewById(R.id.tv_timelength);
        }
    }
}
