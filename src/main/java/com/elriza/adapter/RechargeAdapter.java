/*
 * Feeds recharge records to a list view and reuses row views. getView inflates
 * item_rechargedetails_layout2 only when no recycled view is passed in. It keeps the row's money,
 * date and state text views in a RechargeViewHolder stored as the view's tag, then fills them from
 * the record at that position. The record list must be non-null, since getCount reads its size
 * directly.
 */
package com.elriza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elriza.model.ChargeRecord;
import com.elriza.utils.MoneyFormatter;
import com.elriza.yhb.R;

import java.util.List;

public class RechargeAdapter extends BaseAdapter {

    private Context context;
    private List<ChargeRecord> records;
    private LayoutInflater inflater;

    public RechargeAdapter(Context context, List<ChargeRecord> records) {
        this.context = context;
        this.records = records;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves, so an id changes whenever records shift in the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        RechargeViewHolder holder;
        if(contentView == null) {
            holder = new RechargeViewHolder();
            contentView = inflater.inflate(R.layout.item_rechargedetails_layout2, null);
            holder.moneyView = (TextView) contentView.findViewById(R.id.money);
            holder.dateView = (TextView) contentView.findViewById(R.id.date);
            holder.stateView = (TextView) contentView.findViewById(R.id.state);
            contentView.setTag(holder);
        }else {
            // A recycled row carries the holder stored by an earlier call, so the view lookups are
            // skipped.
            holder = (RechargeViewHolder) contentView.getTag();
        }
        holder.moneyView.setText(MoneyFormatter.formatTwoDecimals(Double.valueOf(records.get(position).getMoney()), 0));
        // Keeps only the text before the first space: "a b" shows as "a", and text with no space
        // is shown whole.
        holder.dateView.setText(records.get(position).getDate().split(" ")[0]);
        // Only states "1" and "2" set status text. Any other state clears the text, and a null
        // state throws.
        switch (records.get(position).getState()) {
            case "1":
                // The text reads "recharge failed"; the text for case "2" reads "recharge
                // succeeded".
                holder.stateView.setText("充值失败");
                break;
            case "2":
                holder.stateView.setText("充值成功");
                break;
            default:
                holder.stateView.setText("");
                break;
        }
        return contentView;
    }

    public class RechargeViewHolder {
        private TextView moneyView;
        private TextView stateView;
        private TextView dateView;
    }
}
