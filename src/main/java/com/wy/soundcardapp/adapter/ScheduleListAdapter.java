/*
 * Shows schedule rows with name, music name, time text and weekday names, in one of two modes
 * chosen at bind time. With an InnerItemOnClickListener set, each row shows a delete button tagged
 * with its position; without one, it shows a checkbox. Check flags are kept by row position and
 * start empty after setData. Only true values are ever stored, and a missing entry binds as
 * unchecked. multiplesel and All return schedule id to name maps built from the rows they check,
 * while neverall and clearCheckBoxRefresh only remove flags.
 */
package com.wy.soundcardapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.beans.ScheduleBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：定时任务列表适配器，每行显示勾选框、名称、音乐、时间与星期。
 * 设置了删除按钮监听时（定时任务页）显示删除按钮、隐藏勾选框；否则（已发送、未发送页）显示勾选框。
 */
public class ScheduleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Index 0 is Monday through index 6 Sunday, matching the character positions that getWeekText
     * reads.
     */
    private static final String[] WEEK_NAMES = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    private LayoutInflater inflater;
    private List<ScheduleBean> scheduleBeanList = new ArrayList<>();
    /**
     * 勾选状态，按行位置记录
     */
    private Map<Integer, Boolean> isCheck = new HashMap<>();
    /**
     * Null until set, and onBindViewHolder reads it on every bind, so setting it later only
     * affects rows bound afterwards.
     */
    private InnerItemOnClickListener innerItemOnClickListener;

    /**
     * 行内按钮（删除）的点击监听，按钮的 tag 为行位置
     */
    public interface InnerItemOnClickListener {
        void itemClick(View v);
    }

    public ScheduleListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setOnInnerItemOnClickListener(InnerItemOnClickListener listener) {
        this.innerItemOnClickListener = listener;
    }

    /**
     * 设置数据，并取消全部勾选
     */
    public void setData(List<ScheduleBean> list) {
        // Kept by reference and may be null, which getItemCount treats as an empty list.
        scheduleBeanList = list;
        isCheck.clear();
        notifyDataSetChanged();
    }

    /**
     * 只勾选给定的行位置
     * @return 勾选的定时（定时id -> 定时名称）
     */
    public Map<String, String> multiplesel(Map<Integer, Integer> positions) {
        isCheck.clear();
        Map<String, String> scheduleIdMap = new LinkedHashMap<>();
        // Uses the keys of positions as row indexes, so {2 -> 2} checks row 2 and returns its id
        // as text mapped to its name; a key outside the list throws IndexOutOfBoundsException.
        for (Integer position : positions.keySet()) {
            isCheck.put(position, true);
            ScheduleBean scheduleBean = scheduleBeanList.get(position);
            // Two rows with the same id collapse into one entry, and the later name wins.
            scheduleIdMap.put(String.valueOf(scheduleBean.getId()), scheduleBean.getScheduleName());
        }
        notifyDataSetChanged();
        return scheduleIdMap;
    }

    /**
     * 全选
     * @return 每行一项（定时id -> 定时名称）
     */
    public Map<String, String> All() {
        Map<String, String> scheduleIdMap = new LinkedHashMap<>();
        // Does not clear first, but every row is set to true, so every row ends up checked; an
        // empty list returns an empty map.
        for (int i = 0; i < getItemCount(); i++) {
            isCheck.put(i, true);
            ScheduleBean scheduleBean = scheduleBeanList.get(i);
            scheduleIdMap.put(String.valueOf(scheduleBean.getId()), scheduleBean.getScheduleName());
        }
        notifyDataSetChanged();
        return scheduleIdMap;
    }

    /**
     * 全不选
     */
    public void neverall() {
        isCheck.clear();
        notifyDataSetChanged();
    }

    /**
     * 取消给定行位置的勾选并刷新
     */
    public void clearCheckBoxRefresh(Map<Integer, Integer> positions) {
        for (Integer position : positions.keySet()) {
            // Removing an entry has the same effect as unchecking it, since a missing entry binds
            // as false.
            isCheck.remove(position);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (scheduleBeanList != null) {
            return scheduleBeanList.size();
        }
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.listview_schedule_items, parent, false);
        return new ScheduleHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ScheduleHolder holder = (ScheduleHolder) viewHolder;
        ScheduleBean scheduleBean = scheduleBeanList.get(position);
        holder.tv_schedulename.setText(scheduleBean.getScheduleName());
        holder.tv_schedulemp3name.setText(scheduleBean.getMp3Name());
        // 定时任务页只有执行时间表达式，没有开始时间
        holder.tv_scheduletime.setText(scheduleBean.getStartTime() != null ? scheduleBean.getStartTime() : scheduleBean.getCronInfo());
        holder.tv_scheduleweeks.setText(getWeekText(scheduleBean.getWeeks()));
        // Boolean.TRUE.equals makes absent positions bind as unchecked.
        holder.check_schedulebox.setChecked(Boolean.TRUE.equals(isCheck.get(position)));
        if (innerItemOnClickListener != null) {
            holder.check_schedulebox.setVisibility(View.GONE);
            holder.btn_deletetiming.setVisibility(View.VISIBLE);
            // The tag carries the row position so the listener can find the row from the clicked
            // view; it holds the position at bind time and changes only when the row is bound
            // again.
            holder.btn_deletetiming.setTag(position);
            // A new click listener is made on every bind and calls through the field, so a
            // listener swapped in later is used by rows already on screen.
            holder.btn_deletetiming.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    innerItemOnClickListener.itemClick(v);
                }
            });
        } else {
            holder.check_schedulebox.setVisibility(View.VISIBLE);
            holder.btn_deletetiming.setVisibility(View.GONE);
        }
    }

    /**
     * 星期文字，例如 "1111100" 转为 "周一 周二 周三 周四 周五"
     */
    private static String getWeekText(String weeks) {
        StringBuilder text = new StringBuilder();
        if (weeks != null) {
            // Stops at whichever is shorter, the string or the seven names, so extra characters
            // past Sunday are ignored; any character other than '1' means the day is off.
            for (int i = 0; i < weeks.length() && i < WEEK_NAMES.length; i++) {
                if (weeks.charAt(i) == '1') {
                    // Puts a single space only between names, so "1010000" gives "周一 周三".
                    text.append(text.length() > 0 ? " " : "").append(WEEK_NAMES[i]);
                }
            }
        }
        return text.toString();
    }

    public static class ScheduleHolder extends RecyclerView.ViewHolder {
        public TextView tv_schedulename, tv_schedulemp3name, tv_scheduletime, tv_scheduleweeks;
        public CheckBox check_schedulebox;
        public Button btn_deletetiming;

        public ScheduleHolder(@NonNull View itemView) {
            super(itemView);
            check_schedulebox = itemView.findViewById(R.id.check_schedulebox);
            tv_schedulename = itemView.findViewById(R.id.tv_schedulename);
            tv_schedulemp3name = itemView.findViewById(R.id.tv_schedulemp3name);
            tv_scheduletime = itemView.findViewById(R.id.tv_scheduletime);
            tv_scheduleweeks = itemView.findViewById(R.id.tv_scheduleweeks);
            btn_deletetiming = itemView.findViewById(R.id.btn_deletetiming);
        }
    }
}
