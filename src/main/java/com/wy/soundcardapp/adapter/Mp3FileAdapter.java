/*
 * A RecyclerView adapter that lists Mp3FileBean rows with a checkbox, a 1-based number, a
 * music-type badge, the name and a formatted duration. Checked state is kept per list position in
 * isCheck, and the selected rows are collected in deviceMapId as bean id plus "0" mapped to source
 * address. setData resets every position to unchecked. All, neverall and multiplesel rewrite
 * isCheck and deviceMapId and then redraw. onBindViewHolder reads isCheck and adds missing
 * positions as false.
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
import com.wy.soundcardapp.beans.Mp3FileBean;
import com.wy.soundcardapp.utils.BaseFunctionUtil;
import com.yanzhenjie.recyclerview.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Mp3FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    private boolean scrolling = false;
    OnItemClickListener onItemClickListener = null;
    private List<Mp3FileBean> mp3FileBeanList = new ArrayList<>();
    /**
     * Keyed by list position with the checked state as value; getMap hands out this same map, so
     * outside changes show on the next bind.
     */
    private Map<Integer, Boolean> isCheck = new HashMap<Integer, Boolean>();
    /**
     * Selection result: bean id with "0" appended, mapped to the source address; LinkedHashMap
     * keeps insertion order.
     */
    Map<String, String> deviceMapId;
    private int hideCheckBoxFlag=0;//为1时隐藏复选框

    public Mp3FileAdapter(Context mContext, int flag) {
        inflater = LayoutInflater.from(mContext);
        this.context = mContext;
        deviceMapId = new LinkedHashMap<String, String>();
        // The scrolling flag starts true here and is only read back through isScrolling in this
        // class.
        this.setScrolling(true);
        hideCheckBoxFlag=flag;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    /**
     * Sets positions 0 to size-1 to choice; keys past the end are left as they are, and a null
     * list changes nothing.
     */
    public void initCheck(boolean choice) {
        if (mp3FileBeanList != null) {
            for (int i = 0; i <= mp3FileBeanList.size() - 1; i++) {
                isCheck.put(i, choice);
            }
        }
    }

    /**
     * Clearing first drops positions from a longer previous list, e.g. 10 rows then 4 leaves only
     * keys 0 to 3, all false; deviceMapId is left as it was.
     */
    public void setData(List<Mp3FileBean> list) {

        mp3FileBeanList = list;
        isCheck.clear();
        initCheck(false);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (mp3FileBeanList != null)
            return mp3FileBeanList.size();

        return 0;
    }
    public boolean isScrolling() {
        return scrolling;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }


    /**
     * Checks every tracked position and adds each row's key and address to deviceMapId without
     * clearing it, so earlier selections stay; a row with id 12 gives key "120".
     */
    public Map<String, String> All() {
        Set<Map.Entry<Integer, Boolean>> set = isCheck.entrySet();
        Iterator<Map.Entry<Integer, Boolean>> it = set.iterator();
        boolean isall = true;
        while (it.hasNext()) {
            Map.Entry<Integer, Boolean> entry = it.next();
            if (entry.getValue() == false) {
                isall = false;
                break;
            }
        }
        Iterator<Map.Entry<Integer, Boolean>> checkIt = set.iterator();
        while (checkIt.hasNext()) {
            Map.Entry<Integer, Boolean> entry = checkIt.next();
            // Putting onto an existing key only replaces its value, so the entry-set iteration is
            // not disturbed.
            isCheck.put(entry.getKey(), true);
            // Every isCheck key must be a valid index into mp3FileBeanList, which setData ensures
            // for the list it was given.
            String key = mp3FileBeanList.get(entry.getKey()).getId()+"0";
            String srcAddress = mp3FileBeanList.get(entry.getKey()).getSrc_address();
            deviceMapId.put(key,srcAddress);
        }
        notifyDataSetChanged();
        return deviceMapId;
    }
    /**
     * Keeps every position key but sets it false, and empties the current deviceMapId in place.
     */
    public void neverall() {
        //遍历一遍MAP集合进行全不选的操作
        for(Map.Entry<Integer, Boolean> entry:isCheck.entrySet())
        {
            isCheck.put(entry.getKey(), false);
        }
        deviceMapId.clear();
        notifyDataSetChanged();
    }
    /**
     * positions maps a key to a list position. For example, {"7" -> 2} yields key "70" mapped to row
     * 2's source address. All rows are unchecked first, so only the given positions end up
     * checked.
     */
    public Map<String, String> multiplesel(Map <String, Integer> positions) {
        // A fresh map is built rather than clearing, so a map returned by an earlier call is not
        // changed here.
        deviceMapId = new LinkedHashMap<String, String>();
        //全不选
        Iterator<Map.Entry<Integer, Boolean>> checkIt = isCheck.entrySet().iterator();
        while (checkIt.hasNext()) {
            Map.Entry<Integer, Boolean> checkEntry = checkIt.next();
            checkEntry.setValue(false);
        }
        Iterator<Map.Entry<String, Integer>> positionIt = positions.entrySet().iterator();
        while (positionIt.hasNext()) {
            Map.Entry<String, Integer> positionEntry = positionIt.next();
            // The position must index mp3FileBeanList, or get throws IndexOutOfBoundsException.
            isCheck.put(positionEntry.getValue(), true);
            String srcAddress = mp3FileBeanList.get(positionEntry.getValue()).getSrc_address();
            String key = positionEntry.getKey() + "0";
            deviceMapId.put(key, srcAddress);
        }
        notifyDataSetChanged();
        return deviceMapId;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        final AudioFileHolder holder = (AudioFileHolder) viewHolder;
        if(hideCheckBoxFlag == 1)
        {
            holder.check_mp3box.setVisibility(View.GONE);
        }
        else{
            holder.check_mp3box.setVisibility(View.VISIBLE);
        }

        // Stores the current position as the bean's mpId string each time the row is bound.
        mp3FileBeanList.get(position).setMpId(String.valueOf(position));
        // Shown number is 1-based: position 0 shows "1".
        holder.tv_mp3_id.setText(String.valueOf(position+1));
        // getIsSysMusic must be non-null; a value other than "0" or "1" leaves the badge text and
        // background from the row this recycled holder showed last.
        if(mp3FileBeanList.get(position).getIsSysMusic().equals("0")){
            holder.iv_audiotype.setText("我的音乐");
            holder.iv_audiotype.setBackground(context.getResources().getDrawable(R.drawable.textview_border_blue));
        }else if(mp3FileBeanList.get(position).getIsSysMusic().equals("1")) {
            holder.iv_audiotype.setText("系统音乐");
            holder.iv_audiotype.setBackground(context.getResources().getDrawable(R.drawable.textview_border_red));
        }
        holder.tv_mp3filename.setText(mp3FileBeanList.get(position).getSrc_name());
        // play_timelength must be a decimal integer string, or Integer.parseInt throws
        // NumberFormatException.
        String timestr = BaseFunctionUtil.formatDuration(Integer.parseInt(mp3FileBeanList.get(position).getPlay_timelength()));
        holder.tv_timelength.setText(timestr);
        long lSize = Long.parseLong(mp3FileBeanList.get(position).getSrc_size());

        // Filling a missing position with false keeps setChecked from unboxing null into a
        // NullPointerException.
        if (isCheck.get(position) == null) {
            isCheck.put(position, false);
        }

        holder.check_mp3box.setChecked(isCheck.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = inflater.inflate(R.layout.listview_audiofile_items, parent, false);
        return new AudioFileHolder(view);
    }



    /**
     * Looks up the row's views once per inflated listview_audiofile_items layout so binding only
     * sets their content.
     */
    public static class AudioFileHolder extends RecyclerView.ViewHolder {
        public TextView tv_mp3_id, tv_mp3filename,tv_timelength,iv_filesize,iv_audiotype;
        public CheckBox check_mp3box;

        public AudioFileHolder(@NonNull View itemView) {
            super(itemView);
            tv_mp3_id = itemView.findViewById(R.id.tv_mp3_id);
            check_mp3box = itemView.findViewById(R.id.check_mp3box);
            tv_mp3filename = itemView.findViewById(R.id.tv_mp3filename);
            tv_timelength = itemView.findViewById(R.id.tv_timelength);
            iv_audiotype = itemView.findViewById(R.id.iv_audiotype);
        }
    }
    public Map<Integer, Boolean> getMap() {
        return isCheck;
    }
    public Map<String,String> getDeviceSelect(){
    return deviceMapId;
    }

}
