/*
 * Backs a RecyclerView of user groups, where each row shows a bean's id, name and area name next
 * to a checkbox. Check state lives in isCheck, keyed by adapter position rather than by bean. The
 * binding code, the checkbox listeners and the bulk selection methods all share that map.
 * deviceSelect separately records the user ids picked through multiplesel. Callers load rows with
 * setData, and most bulk methods then call notifyDataSetChanged so that each row rebinds from
 * isCheck.
 */
package com.wy.soundcardapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.beans.UserGroupBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserGroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<UserGroupBean> list = new ArrayList<>();
    private Context mContext;
    /**
     * Maps a position to its checked flag; a position with no key is stored as unchecked when it
     * is first bound.
     */
    private Map<Integer, Boolean> isCheck = new HashMap<>();
    /**
     * Maps a user id to true; only multiplesel fills it, and neverall empties it.
     */
    private Map<String, Boolean> deviceSelect;

    public UserGroupListAdapter(Context context) {
        mContext = context;
        deviceSelect = new HashMap<>();
    }

    /**
     * Writes flag for positions 0 to size-1, overwriting those entries but leaving any keys at or
     * above the current size as they were.
     */
    public void initCheck(boolean flag) {
        if(list != null) {
            for (int j = 0; j < list.size(); j++) {
                isCheck.put(j, flag);
            }
        }
    }

    public void setData(List<UserGroupBean> list) {
        this.list = list;
        // Flags are reset only when the entry count differs from the new list size, so a new list
        // of equal length keeps the old flag at each position.
        if(isCheck.size() != this.list.size()){
            initCheck(false);
        }
        this.notifyDataSetChanged();
    }

    public Map<String, String> All(){
        Map<String, String> map = new HashMap<>();
        Boolean checkAll = false;
        Set<Map.Entry<Integer, Boolean>> entrySet = isCheck.entrySet();

        // checkAll becomes true as soon as one row is unchecked, so a partly checked list becomes
        // all checked and an all-checked list becomes all unchecked; with no entries nothing
        // changes.
        for (Map.Entry<Integer, Boolean> m : entrySet) {
            if(!m.getValue()){
                checkAll = true;
                break;
            }
        }

        for (Map.Entry<Integer, Boolean> m : entrySet) {
            m.setValue(checkAll);
            if(list != null && m.getKey() <= list.size()-1) {
                UserGroupBean bean = list.get(m.getKey());
            }
        }
        this.notifyDataSetChanged();
        return map;
    }

    public void neverall(){
        Set<Map.Entry<Integer, Boolean>> entrySet = isCheck.entrySet();
        // Each flag is inverted; because the clear sits inside the loop, deviceSelect is only
        // emptied when isCheck has at least one entry.
        for (Map.Entry<Integer, Boolean> m : entrySet) {
            m.setValue(!m.getValue());
            deviceSelect.clear();
        }
        this.notifyDataSetChanged();
    }

    /**
     * Each key indexes list for the bean whose user id is collected, and each value is the
     * position to check, after every other position is unchecked. For example, {0→2, 3→5} checks
     * positions 2 and 5 and returns the ids of beans 0 and 3, storing a repeated id once.
     */
    public Map<String, String> multiplesel(Map<Integer, Integer> map){
        Map<String, String> userIdMap = new HashMap<>();
        // This assigns a new map, so maps returned by earlier getDeviceSelect calls no longer see
        // updates.
        deviceSelect = new HashMap<>();
        for (Map.Entry<Integer, Boolean> m : isCheck.entrySet()) {
            m.setValue(false);
        }

        for (Map.Entry<Integer, Integer> m : map.entrySet()) {
            isCheck.put(m.getValue(),true);
            UserGroupBean bean = list.get(m.getKey());
            String userGroupID = bean.getUserId();
            userIdMap.put(userGroupID, userGroupID);
            deviceSelect.put(userGroupID, true);
        }
        this.notifyDataSetChanged();
        return userIdMap;
    }

    /**
     * 将给定的位置标记为选中
     * */
    public void setCheckBoxRefresh(Map<Integer, Integer> map){
        // Unlike the bulk methods, this does not call notifyDataSetChanged, so visible checkboxes
        // change only after the caller refreshes the list.
        for (Map.Entry<Integer, Integer> m : map.entrySet()) {
            isCheck.put(m.getValue(),true);
        }
    }

    /**
     * 将给定的位置标记为未选中
     * */
    public void clearCheckBoxRefresh(Map<Integer, Integer> map){
        for (Map.Entry<Integer, Integer> m : map.entrySet()) {
            isCheck.put(m.getValue(),false);
        }
    }

    public static class UserGroupHolder extends RecyclerView.ViewHolder {
        public TextView tv_usergroupid;
        public TextView tv_usergroupname;
        public TextView tv_usergroup;
        public CheckBox checkbox_usergroup;

        public UserGroupHolder(View view) {
            super(view);
            tv_usergroup = view.findViewById(R.id.tv_usergroup);
            checkbox_usergroup = view.findViewById(R.id.checkbox_usergroup);
            tv_usergroupid = view.findViewById(R.id.tv_usergroupid);
            tv_usergroupname = view.findViewById(R.id.tv_usergroupname);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.listview_usergroup_items, viewGroup, false);
        return new UserGroupHolder(view);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so it changes whenever rows shift.
        return i;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        UserGroupHolder holder = (UserGroupHolder)viewHolder;
        UserGroupBean bean = list.get(position);
        holder.tv_usergroupid.setText(bean.getUserId());
        holder.tv_usergroupname.setText(bean.getUsername());
        holder.tv_usergroup.setText("所属区域：" + bean.getAreaName());

        // The listener is replaced before setChecked so that, on a recycled holder, the setChecked
        // call below writes to this position rather than to the one the holder showed before.
        holder.checkbox_usergroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCheck.put(position, isChecked);
            }
        });

        if(isCheck.get(position) == null){
            isCheck.put(position, false);
        }

        holder.checkbox_usergroup.setChecked(isCheck.get(position));
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    public Map<Integer, Boolean> getMap(){
        // Returns the live map, so a caller's edits show up the next time rows are bound.
        return isCheck;
    }

    public Map<String, Boolean> getDeviceSelect(){
        return deviceSelect;
    }
}
