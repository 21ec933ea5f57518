/*
 * Supplies bank card rows to a RecyclerView. onCreateViewHolder passes work to createHolder, which
 * inflates item_bank_layout and wraps it in a BankViewHolder that finds the name and number text
 * views once. onBindViewHolder casts the holder back and hands it to bindHolder. The item count is
 * the list size, or 0 when the list is null.
 */
package com.elriza.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elriza.model.BankCard;
import com.elriza.yhb.R;

import java.util.List;

public class BankAdapter extends RecyclerView.Adapter {

    private List<BankCard> banks;
    private Context context;

    public BankAdapter(Context context, List<BankCard> banks) {
        this.context = context;
        this.banks = banks;
    }

    public BankViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params but leaves attaching it to the RecyclerView.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bank_layout, parent, false);
        return new BankViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void bindHolder(BankViewHolder holder, int position) {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only source of holders for this adapter.
        bindHolder((BankViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return banks == null ? 0 : banks.size();
    }

    public class BankViewHolder extends RecyclerView.ViewHolder {
        private TextView numberView;
        private TextView nameView;

        public BankViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.bankName);
            numberView = (TextView) view.findViewById(R.id.bankNum);
        }
    }
}
