/*
 * Supplies contact rows to a RecyclerView. createHolder inflates item_contactinfo_layout and keeps
 * the account, level and name text views in a ContactViewHolder. onBindViewHolder casts the
 * recycled holder back and hands it to bindHolder, which copies three fields of the contact at
 * that position into those views. The item count is the list size, or 0 when the list is null.
 */
package com.elriza.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elriza.model.ContactInfo;
import com.elriza.yhb.R;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter {

    private List<ContactInfo> contacts;
    private Context context;

    public ContactAdapter(Context context, List<ContactInfo> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    public ContactViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contactinfo_layout, parent, false);
        return new ContactViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Rewrites all three views on every bind, so a recycled holder keeps no text from its previous
     * contact; position must be below the list size.
     */
    public void bindHolder(ContactViewHolder holder, int position) {
        holder.accountView.setText(contacts.get(position).getAccount());
        holder.levelView.setText(contacts.get(position).getLevel());
        holder.nameView.setText(contacts.get(position).getName());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast is valid because onCreateViewHolder only returns holders made by createHolder.
        bindHolder((ContactViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return contacts == null ? 0 : contacts.size();
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        private TextView accountView;
        private TextView nameView;
        private TextView levelView;

        public ContactViewHolder(View view) {
            super(view);
            accountView = (TextView) view.findViewById(R.id.contactAccount);
            levelView = (TextView) view.findViewById(R.id.contactLevel);
            nameView = (TextView) view.findViewById(R.id.contactName);
        }
    }
}
