/*
 * Binds two parallel string lists to RecyclerView rows built from the platform's two-line list
 * layout. The items list alone sets the row count, and the sub-items list only fills the second
 * line. The setters keep the lists they are given rather than copying them, and neither notifies
 * the adapter, so the caller must ask for a refresh after changing them.
 */
package com.calrelor.audvelapp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Two-line rows: each item over the sub-item at the same index (none when there is no such
 * sub-item).
 */
public class SimpleRecyclerAdapter extends RecyclerView.Adapter<SimpleRecyclerAdapter.ViewHolder> {

    private final Context context;
    /**
     * Both lists start empty so the adapter shows no rows before setItems. A null passed to either
     * setter would make getItemCount or onBindViewHolder throw.
     */
    private ArrayList<String> items = new ArrayList<>();
    private ArrayList<String> subItems = new ArrayList<>();

    public SimpleRecyclerAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    public void setSubItems(ArrayList<String> subItems) {
        this.subItems = subItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.text1.setText(items.get(position));
        // This guard lets subItems be shorter than items. For example, with three items and one
        // sub-item, rows 1 and 2 get an empty second line.
        holder.text2.setText(position < subItems.size() ? subItems.get(position) : "");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text1;
        final TextView text2;

        ViewHolder(View itemView) {
            super(itemView);
            // simple_list_item_2 provides both of these platform ids, so the casts hold for every
            // view made by onCreateViewHolder.
            text1 = (TextView) itemView.findViewById(android.R.id.text1);
            text2 = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }

}
