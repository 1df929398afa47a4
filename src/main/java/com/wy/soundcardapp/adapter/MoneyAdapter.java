/*
 * Shows selectable money amounts in a RecyclerView, allowing at most one selected row.
 * lastPressIndex holds the adapter position of the selected row and is shared by all holders. A
 * tap on a row toggles it and redraws everything. setData then draws each row highlighted or plain
 * by comparing its own position with lastPressIndex. Each item's type field picks the view type,
 * and only type 1001 has a holder.
 */
package com.wy.soundcardapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.beans.MoneyBean;

import java.util.ArrayList;

public class MoneyAdapter extends RecyclerView.Adapter<MoneyAdapter.BaseViewHolder> {
    private ArrayList<MoneyBean> dataList =new ArrayList<>();
    /**
     * Starts as NO_POSITION, meaning no row is selected.
     */
    private int lastPressIndex=RecyclerView.NO_POSITION;

    public MoneyAdapter() {
    }

    /**
     * Copies the items into the adapter's own list, so later changes to items have no effect here.
     * Null or empty items clear all rows.
     */
    public void replaceAll(ArrayList<MoneyBean> items){
        dataList.clear();
        if(items !=null && items.size() > 0 ){
            dataList.addAll(items);
        }
        notifyDataSetChanged();
    }


    @Override
    public MoneyAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType comes from getItemViewType, meaning from MoneyBean.type. Only 1001 creates a
        // holder.
        switch (viewType) {
            case 1001:
                return new MoneyViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listview_money, parent, false));

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {

        holder.setData(dataList.get(position).data,dataList.get(position).scaleMoney);
    }

    @Override
    public int getItemViewType(int position) {

        return dataList.get(position).type;
    }

    @Override
    public int getItemCount() {
        return dataList != null ? dataList.size() : 0;
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The base version draws nothing. Subclasses override it to fill their views.
         */
        void setData(Object data,String scaleMoney) {

        }

    }

    public class MoneyViewHolder extends BaseViewHolder {

        private TextView tvMoneyValue;
        private TextView tvScaleMoneyValue;
        private LinearLayout llMoneyValue;
        public MoneyViewHolder(View view) {
            super(view);

            tvMoneyValue = view.findViewById(R.id.tv_moneyValue);
            tvScaleMoneyValue=view.findViewById(R.id.tv_scaleMoneyValue);
            llMoneyValue=view.findViewById(R.id.ll_moneyValue);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position=getAdapterPosition();
                    // Toggle on a single selection. With nothing selected, tapping row 2 selects
                    // it and tapping row 2 again clears it. Tapping row 3 while row 2 is selected
                    // moves the selection, and the full redraw unhighlights row 2.
                    if(lastPressIndex==position){
                        lastPressIndex=RecyclerView.NO_POSITION;
                    }else {
                        lastPressIndex=position;
                    }
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        void setData(Object data,String scaleMoney) {
            if(data!=null){
                // data must be a String. When data is null, the row keeps whatever the reused
                // holder showed before.
                tvMoneyValue.setText((String) data);
                tvScaleMoneyValue.setText(scaleMoney);
                if(getAdapterPosition()==lastPressIndex) {
                    llMoneyValue.setSelected(true);
                    tvMoneyValue.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorWhite));
                }else{
                    llMoneyValue.setSelected(false);
                    tvMoneyValue.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorBlue));
                }
            }
        }
    }
}
