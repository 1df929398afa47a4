/*
 * Shows a flat node list as an indented tree of checkable rows, taking each row's depth from list
 * order. The constructor fills levels and checked, which share indexes with mNodeList. The item
 * click toggles a node together with the run of deeper rows after it. getCheckedNodes and
 * setSelect read or write the same checked array, and setSelect refreshes the adapter afterwards.
 */
package com.wy.soundcardapp.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.beans.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：分组树：节点按层级缩进显示在父节点之下，每行带勾选框；点击一行勾选或取消该节点及其下级节点。
 * 节点按先父后子的顺序排列：用户（顶层）、下级租户、设备（紧跟在所属的用户或租户之后）。
 */
public class TreeListView extends ListView {

    /**
     * 全部节点
     */
    public List<Node> mNodeList;
    /**
     * 每个节点的层级（顶层为 0）
     */
    private final int[] levels;
    /**
     * 每个节点是否勾选
     */
    private final boolean[] checked;
    /**
     * 每级缩进（dp）：横屏（1）较宽，竖屏（2）较窄
     */
    private final int indent;
    private final BaseAdapter adapter;

    /**
     * @param context  上下文
     * @param nodeList 节点（先父后子）
     * @param mode     1 横屏，2 竖屏
     */
    public TreeListView(Context context, List<Node> nodeList, int mode) {
        super(context);
        mNodeList = nodeList;
        levels = new int[nodeList.size()];
        checked = new boolean[nodeList.size()];
        // Any mode other than 1 gets the narrower 20dp step.
        indent = mode == 1 ? 32 : 20;
        // groupLevel holds the level of the last non-device node, so each device sits one level
        // below the nearest user or tenant above it.
        int groupLevel = 0;
        for (int i = 0; i < nodeList.size(); i++) {
            Node node = nodeList.get(i);
            // Example: a user with parent "-1" gets level 0, its device 1, a tenant with another
            // parent 1, and that tenant's device 2. A device before any group node gets 1, so
            // levels range from 0 to 2.
            if (node.getType().equals("1")) {
                // 设备在其前面最近的用户或租户之下
                levels[i] = groupLevel + 1;
            } else {
                levels[i] = node.getParentId().equals("-1") ? 0 : 1;
                groupLevel = levels[i];
            }
        }
        adapter = new TreeAdapter();
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The loop stops at the first row that is not deeper, which with parent-first
                // order ends the subtree. With levels [0,1,2,2,1], clicking row 1 sets rows 1 to 3
                // and stops at row 4. Children take the new value even if some were set
                // differently before.
                boolean check = !checked[position];
                checked[position] = check;
                // 下级节点随之勾选或取消
                for (int i = position + 1; i < levels.length && levels[i] > levels[position]; i++) {
                    checked[i] = check;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 勾选的节点
     */
    public List<Node> getCheckedNodes() {
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < mNodeList.size(); i++) {
            if (checked[i]) {
                nodes.add(mNodeList.get(i));
            }
        }
        return nodes;
    }

    /**
     * 勾选或取消给定id的节点
     * @param curIds 节点id
     * @param select true 勾选，false 取消
     */
    public void setSelect(List<String> curIds, boolean select) {
        // Matches by getCurId and changes only the matching rows, not their children; ids that are
        // not found are ignored.
        for (int i = 0; i < mNodeList.size(); i++) {
            if (curIds.contains(mNodeList.get(i).getCurId())) {
                checked[i] = select;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * 每行：缩进、勾选框、名称（用户、租户节点加登录名）
     */
    private class TreeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mNodeList.size();
        }

        @Override
        public Object getItem(int position) {
            return mNodeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Node node = mNodeList.get(position);
            // A new row is built on every call without reusing convertView, so each row reflects
            // the current checked array.
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Left padding grows by indent for each level, so a level-2 row in mode 1 gets 8 + 32
            // × 2 = 72 dp.
            row.setPadding(dp(8 + indent * levels[position]), dp(6), dp(8), dp(6));
            CheckBox checkBox = new CheckBox(getContext());
            // The checkbox takes neither clicks nor focus, so taps on the row reach the ListView's
            // item click listener, which owns the checked state.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            checkBox.setChecked(checked[position]);
            row.addView(checkBox);
            TextView textView = new TextView(getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Device rows show the plain name in gray; user and tenant rows add the login name in
            // full-width parentheses.
            if (node.getType().equals("1")) {
                textView.setText(node.getName());
                textView.setTextColor(getResources().getColor(R.color.colorBlackGray));
            } else {
                textView.setText(node.getName() + "（" + node.getLoginName() + "）");
                textView.setTextColor(getResources().getColor(R.color.colorBlack));
            }
            row.addView(textView);
            return row;
        }
    }
}
