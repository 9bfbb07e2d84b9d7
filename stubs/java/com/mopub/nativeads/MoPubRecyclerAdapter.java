// Stand-in for MoPub's com.mopub.nativeads.MoPubRecyclerAdapter (an adapter that places native ads
// between the rows of the adapter it wraps). No ads are served here: it shows the wrapped adapter's
// rows unchanged and passes on its change notifications; the ad calls do nothing.
package com.mopub.nativeads;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class MoPubRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RecyclerView.Adapter wrapped;

    public MoPubRecyclerAdapter(Activity activity, RecyclerView.Adapter originalAdapter) {
        wrapped = originalAdapter;
        setHasStableIds(wrapped.hasStableIds());
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    public void loadAds(String adUnitId) {
    }

    @Override
    public int getItemCount() {
        // Only the wrapped rows are counted, so a position here is always the wrapped adapter's
        // own. The library adds placed ads to this count and offers getAdjustedPosition and
        // getOriginalPosition to map between the two, which this stub does not have.
        return wrapped.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        wrapped.onBindViewHolder(holder, position);
    }
}
