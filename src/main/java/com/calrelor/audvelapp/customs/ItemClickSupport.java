package com.calrelor.audvelapp.customs;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calrelor.audvelapp.R;

/**
 * Item clicks for a RecyclerView: every row view attached to it gets a click listener that
 * reports the row's adapter position. One instance per RecyclerView, kept in the view's tag
 * R.id.item_click_support.
 */
public class ItemClickSupport {

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    /**
     * One listener is shared by every row. It reads the row's position at click time because
     * positions change after a row is bound.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // v is always a direct child of the RecyclerView, since only attached children get
                // this listener.
                int position = recyclerView.getChildViewHolder(v).getAdapterPosition();
                // A row being removed or not yet bound has no position.
                if (position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClicked(recyclerView, position, v);
                }
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is set before the attach listener is added, so addTo finds this instance and a
        // second attach listener is never added.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // This runs on every attach because recycled rows are attached again. It replaces
                // any click listener the row set itself.
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Returns the RecyclerView's instance, making it on the first call.
     */
    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(recyclerView);
        }
        return support;
    }

    /**
     * null stops clicks being reported; the rows keep their click listener.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

}
