/*
 * Shows administrator rows in a RecyclerView, one per AdminBean, with name, username and device
 * count. The list is set by setData, and each setData or notifyAdapter call redraws all rows.
 * onCreateViewHolder inflates one row layout into an AdminHolder, and onBindViewHolder fills its
 * three text views from the bean at the same position.
 */
package com.wy.soundcardapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.beans.AdminBean;

import java.util.ArrayList;
import java.util.List;

public class AdminAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<AdminBean> adminBeanList;
    private LayoutInflater inflater;
    private Context context;
    private boolean scrolling = false;

    public AdminAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * The list is stored by reference, not copied, so later changes to data show up after the next
     * redraw. A null list gives zero rows.
     */
    public void setData(List<AdminBean> data) {
        this.adminBeanList = data;
        notifyDataSetChanged();
    }


public void notifyAdapter(List<AdminBean> list, boolean isAdd) {
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's live list, so a caller that edits it changes the rows. When no list
     * has been set, an empty list is created and kept, and later calls return that same list.
     */
    public List<AdminBean> getAdminBeanList() {
        if (adminBeanList == null) {
            adminBeanList = new ArrayList<>();
        }

        return adminBeanList;
    }

    @Override
    public int getItemCount() {
        return adminBeanList != null ? adminBeanList.size() : 0;
}

    public boolean isScrolling() {
        return scrolling;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,final int position) {
        // The cast holds because onCreateViewHolder only ever returns AdminHolder.
        AdminHolder adminHolder = (AdminHolder) holder;

        // adminBeanList is non-null here, since a null list makes getItemCount return 0 and no row
        // is bound.
        String realname =adminBeanList.get(position).getRealname();
        adminHolder.tv_admin_name.setText(realname);

        String devicecount=adminBeanList.get(position).getDevicecount();
        adminHolder.tv_device_count.setText(devicecount);

        String username=adminBeanList.get(position).getUsername();
        adminHolder.tv_admin_username.setText(username);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.listview_admin_items, viewGroup, false);
        return new AdminHolder(view);
}

    public static class AdminHolder extends RecyclerView.ViewHolder {
        public TextView tv_admin_name,tv_device_count,tv_admin_username;

        public AdminHolder(View view) {
            super(view);
            tv_admin_name = view.findViewById(R.id.tv_admin_name);
            tv_device_count=view.findViewById(R.id.tv_device_count);
            tv_admin_username = view.findViewById(R.id.tv_admin_username);
        }
    }
}
