/*
 * Binds payment record beans to rows of four text views: product name, pay amount, order id and
 * creation date, each passed to setText as stored. setData swaps the backing list and redraws
 * every row. getItemCount treats a null list as empty, so setData(null) simply shows nothing.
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
import com.wy.soundcardapp.beans.PayRecordBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Order rows showing type, sum, id and time as plain text.
 */
public class PayRecordListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Replaced as a whole by setData; the adapter never copies or edits its contents.
     */
    private List<PayRecordBean> list;
    private Context mContext;

    public PayRecordListAdapter(Context context) {
        super();
        // Starts with an empty list, so the count is 0 until setData is called.
        list = new ArrayList<PayRecordBean>();
        this.mContext = context;
    }
    /**
     * A null list is allowed and shows no rows.
     */
    public void setData(List<PayRecordBean> list){
        this.list=list;
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.listview_pay_items, parent, false);
        return new OrderHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        OrderHolder orderHolder = (OrderHolder) viewHolder;
        PayRecordBean payRecordBean = list.get(position);
        orderHolder.tv_ordertype.setText(payRecordBean.getProductName());
        orderHolder.tv_ordersum.setText(payRecordBean.getPayAmount());
        orderHolder.tv_orderid.setText(payRecordBean.getOrderId());
        orderHolder.tv_ordertime.setText(payRecordBean.getCreateDate());
    }

    @Override
    public int getItemCount() {
        // This null check is what lets setData(null) clear the view without errors during binding.
        if(list!=null){
            return list.size();
        }
        return 0;
    }

    /**
     * The id is the position itself, so it changes whenever rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    public static class OrderHolder extends RecyclerView.ViewHolder {
        public TextView tv_ordertype, tv_ordersum, tv_orderid, tv_ordertime;

        /**
         * Looks the four text views up once per holder, so binding only has to set text.
         */
        public OrderHolder(View itemView) {
            super(itemView);
            tv_ordertype = itemView.findViewById(R.id.tv_ordertype);
            tv_ordersum = itemView.findViewById(R.id.tv_ordersum);
            tv_orderid = itemView.findViewById(R.id.tv_orderid);
            tv_ordertime = itemView.findViewById(R.id.tv_ordertime);
        }
    }
}
