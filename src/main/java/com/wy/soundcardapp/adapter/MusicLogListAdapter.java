/*
 * A RecyclerView adapter that lists MusicLogBean entries with a checkbox, id, name, operation time
 * and URL. Checked state is kept per position in isCheck, and the selected log ids are kept as
 * keys in musicLogSelect. All toggles every row, neverall unchecks all, and multiplesel replaces
 * the selection. setCheckBoxRefresh and clearCheckBoxRefresh set or clear given positions. Binding
 * needs an isCheck entry for every position, which setData supplies when the sizes differ.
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
import com.wy.soundcardapp.beans.MusicLogBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MusicLogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private   List<MusicLogBean> list = new ArrayList<MusicLogBean>();
    /**
     * Position to checked state; musicLogSelect below holds the selected log ids as keys with
     * true.
     */
    private   Map<Integer, Boolean> isCheck = new HashMap<Integer, Boolean>();
    private Map<String, Boolean> musicLogSelect;
    public MusicLogListAdapter(Context mContext) {
        super();
         context=mContext;
         musicLogSelect= new HashMap<String, Boolean>();
    }

    public void initCheck(boolean choice) {
        // Sets positions 0 to size-1 to choice; keys past the end keep their values.
        if (list != null) {
            for (int i = 0; i <= list.size() - 1; i++) {
                isCheck.put(i, choice);
            }
        }
    }

    public void setData(List<MusicLogBean> data) {
        this.list = data;
        // Resets only when sizes differ. With 5 rows then 3, keys 0 to 2 become false while 3 and
        // 4 keep old values, so the map stays at 5 and the next setData resets again. A same-size
        // list keeps the old checks by position.
        if (isCheck != null && data!= null && isCheck.size() != list.size())
            initCheck(false);
        notifyDataSetChanged();
    }

    /**
     * Works as a toggle: if every tracked row is checked, all become unchecked, otherwise all
     * become checked. With no tracked rows, allChecked stays true and nothing is changed.
     */
    public Map<String, String> All() {
        Map<String, String> hashAll = new HashMap<String, String>();
        Set<Map.Entry<Integer, Boolean>> set = isCheck.entrySet();
        Iterator<Map.Entry<Integer, Boolean>> it = set.iterator();
        boolean allChecked = true;
        while (it.hasNext()) {
            Map.Entry<Integer, Boolean> entry = it.next();
            if (entry.getValue() == false) {
                allChecked = false;
                break;
            }
        }
        // Every value flips to the opposite of allChecked; setValue changes no structure, so
        // iterating is fine.
        Iterator<Map.Entry<Integer, Boolean>> it2 = set.iterator();
        while (it2.hasNext()) {
            Map.Entry<Integer, Boolean> entry = it2.next();
            entry.setValue(!allChecked);
        }
        //原已全选时本次为全不选：清空已选，不返回id
        if (allChecked) musicLogSelect.clear();
        for (Map.Entry<Integer, Boolean> entry : set) {
            // Nothing is collected when unchecking, and stale keys past the end of the list, as in
            // the setData example, are skipped.
            if(allChecked || list!=null&& entry.getKey()>list.size()-1) continue;
            if(list==null|| list.get(entry.getKey())==null) continue;
            // getId must be non-null; the id string is both key and value in the returned map.
            String id=list.get(entry.getKey()).getId().toString();
            musicLogSelect.put(id,true);
            hashAll.put(id,id);
        }
        notifyDataSetChanged();
        return hashAll;
    }

    /**
     * musicLogSelect is cleared inside the loop, so it is only emptied when at least one row is
     * tracked.
     */
    public void neverall(){
        //遍历一遍MAP集合进行全不选的操作
        for(Map.Entry<Integer, Boolean> entry:isCheck.entrySet())
        {
            entry.setValue(false);
            musicLogSelect.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * The key indexes the row whose id is taken and the value is the position checked; {3 -> 3}
     * checks row 3 and returns that row's id mapped to itself. Both must be in range.
     */
    public Map<String, String> multiplesel(Map <Integer, Integer> positions) {
        Map<String, String> hashMap = new HashMap<String, String>();
        // A new map replaces the old one, so a map got earlier from getMusicLogSelect keeps its
        // entries.
        musicLogSelect= new HashMap<String, Boolean>();
        //全不选
        Iterator<Map.Entry<Integer, Boolean>> checkIt = isCheck.entrySet().iterator();
        while (checkIt.hasNext()) {
            Map.Entry<Integer, Boolean> checkEntry = checkIt.next();
            checkEntry.setValue(false);
        }

        Iterator<Map.Entry<Integer, Integer>> positionIt = positions.entrySet().iterator();

        while (positionIt.hasNext()) {
            Map.Entry<Integer, Integer> positionEntry = positionIt.next();
            isCheck.put(positionEntry.getValue(), true);
            String id=list.get(positionEntry.getKey()).getId().toString();
            hashMap.put(id,id);
            musicLogSelect.put(id,true);
        }
        notifyDataSetChanged();
        return hashMap;
    }

    /**
     * No notify here, so checkboxes change only on the next bind or notify; musicLogSelect is not
     * touched.
     */
    public void setCheckBoxRefresh(Map <Integer, Integer> positions){
        Iterator<Map.Entry<Integer, Integer>> it = positions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            isCheck.put(entry.getValue(), true);
        }
    }

    /**
     * Unlike setCheckBoxRefresh, this redraws at once.
     */
    public void clearCheckBoxRefresh(Map <Integer, Integer> positions){
        Iterator<Map.Entry<Integer, Integer>> it = positions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            isCheck.put(entry.getValue(), false);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.listview_musiclog_items,parent,false);
        return new MusicLogHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        MusicLogHolder musicLogHolder = (MusicLogHolder) viewHolder;
        MusicLogBean musicLogBean = list.get(position);
        // Needs an isCheck entry for this position, or unboxing null throws NullPointerException.
        musicLogHolder.checkbox_musiclog.setChecked(isCheck.get(position));
        musicLogHolder.tv_log_mp3id.setText(musicLogBean.getId().toString());
        musicLogHolder.tv_log_mp3name.setText(musicLogBean.getMp3Name());
        musicLogHolder.tv_log_operatime.setText("操作时间："+musicLogBean.getOperaTime());
        musicLogHolder.tv_log_mp3url.setText(musicLogBean.getMp3Url());
    }

    @Override
    public int getItemCount() {
        if (list != null)
            return list.size();
        return 0;
    }

    public Map<Integer, Boolean> getMap() {
        return isCheck;
    }

    public Map<String, Boolean> getMusicLogSelect() {
        return musicLogSelect;
    }
    public static class MusicLogHolder extends RecyclerView.ViewHolder {
        public CheckBox checkbox_musiclog;
        public TextView tv_log_mp3name,tv_log_operatime,tv_log_mp3id,tv_log_mp3url;

        public MusicLogHolder(View itemView) {
            super(itemView);
            checkbox_musiclog = itemView.findViewById(R.id.checkbox_musiclog);
            tv_log_mp3name = itemView.findViewById(R.id.tv_log_mp3name);
            tv_log_operatime = itemView.findViewById(R.id.tv_log_operatime);
            tv_log_mp3id =itemView.findViewById(R.id.tv_log_mp3id);
            tv_log_mp3url=itemView.findViewById(R.id.tv_log_mp3url);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
