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

/**
 * Selection is a single row index. Tapping the selected row clears it, and tapping another row
 * moves it.
 */
public class MoneyAdapter extends RecyclerView.Adapter<MoneyAdapter.BaseViewHolder> {
    private ArrayList<MoneyBean> dataList =new ArrayList<>();
    /**
     * -1 means no row is selected.
     */
    private int lastPressIndex=-1;

    public MoneyAdapter() {
    }

    /**
     * Copies the items into the adapter's own list, so later changes to news have no effect here.
     * A null or empty news clears all rows.
     */
    public void replaceAll(ArrayList<MoneyBean> news){
        dataList.clear();
        if(news !=null && news.size() > 0 ){
            dataList.addAll(news);
        }
        notifyDataSetChanged();
    }


    @Override
    public MoneyAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only view type 1001 has a holder, so every MoneyBean must carry that type; any other
        // type returns null.
        switch (viewType) {
            case 1001:
                return new OneViewHolder(LayoutInflater.from(parent.getContext())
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

        void setData(Object data,String scaleMoney) {

        }

    }

    public class OneViewHolder extends BaseViewHolder {

        private TextView tv;
        private TextView scaleMoney;
        private LinearLayout llMoneyValue;
        public OneViewHolder(View view) {
            super(view);

            tv = (TextView) view.findViewById(R.id.tv_moneyValue);
            scaleMoney=(TextView) view.findViewById(R.id.tv_scaleMoneyValue);
            llMoneyValue=(LinearLayout) view.findViewById(R.id.ll_moneyValue);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position=getAdapterPosition();
                    // If getAdapterPosition gives -1 (no position), the selection ends up cleared
                    // either way.
                    if(lastPressIndex==position){
                        lastPressIndex=-1;
                    }else {
                        lastPressIndex=position;
                    }
                    // A full refresh is used so the previously selected row drops its highlight as
                    // the new row gains it.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        void setData(Object data,String scaleMoneyin) {
            if(data!=null){
                // data must be a String. Null data leaves the reused row's texts and highlight
                // unchanged.
                String strValue= (String) data;
                tv.setText(strValue);
                scaleMoney.setText(scaleMoneyin);
                if(getAdapterPosition()==lastPressIndex) {
                    llMoneyValue.setSelected(true);
                    tv.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorWhite));
                }else{
                    llMoneyValue.setSelected(false);
                    tv.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorBlue));
                }
            }
        }
    }
}
