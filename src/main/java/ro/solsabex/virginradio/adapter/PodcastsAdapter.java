/*
 * Lists podcast groups as an accordion in which one row at a time is expanded. getItemViewType
 * returns 2 for the open position and 1 otherwise. onCreateViewHolder maps 2 to an
 * ExpandedViewHolder, whose layout adds a horizontal list of the group's podcasts, and 1 to a
 * CollapsedViewHolder that shows only the group name. Tapping a name calls setOpenPosition, which
 * notifies the old and new rows so RecyclerView rebinds them with their new view types.
 */
package ro.solsabex.virginradio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.model.PodcastGroup;

public class PodcastsAdapter extends RecyclerView.Adapter<PodcastsAdapter.CollapsedViewHolder> {

    private final PodcastGroup[] mData;
    /**
     * Starts at 0, so the first group is expanded when the list first appears.
     */
    private int mOpenPosition = 0;

    public PodcastsAdapter(PodcastGroup[] data) {
        if(data == null) {
            mData = new PodcastGroup[0];
        } else {
            mData = data;
        }
    }

    @Override
    public CollapsedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == 2 ? new ExpandedViewHolder(parent) : new CollapsedViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(CollapsedViewHolder holder, int position) {
        holder.set(mData[position]);
    }

    @Override
    public int getItemViewType(int position) {
        return mOpenPosition == position ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        return mData.length;
    }

    private void setOpenPosition(int openPosition) {
        // Tapping the row that is already open changes nothing, so a second tap does not collapse
        // it.
        if(openPosition != mOpenPosition) {
            final int previousOpenPosition = mOpenPosition;

            mOpenPosition = openPosition;
            // For example, with row 0 open and row 3 tapped, row 0 is rebound collapsed and row 3
            // expanded. The bounds checks skip indexes outside the list, such as the -1 that
            // getAdapterPosition returns when a holder has no position; then the old row collapses
            // and none opens.
            if (previousOpenPosition > -1 && previousOpenPosition < getItemCount()) {
                notifyItemChanged(previousOpenPosition);
            }

            if (openPosition > -1 && openPosition < getItemCount()) {
                notifyItemChanged(openPosition);
            }
        }
    }

    class CollapsedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView mTextView;

        CollapsedViewHolder(ViewGroup parent) {
            this(parent, R.layout.list_item_podcast_collapsed);
        }

        CollapsedViewHolder(ViewGroup parent, int layoutResId) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(layoutResId, parent, false));

            mTextView = itemView.findViewById(R.id.textLetter);
            // Only the name text has this listener, so taps elsewhere on the row do not change the
            // open group.
            mTextView.setOnClickListener(this);
        }

        void set(PodcastGroup group) {
            mTextView.setText(group.groupname);
        }

        @Override
        public void onClick(View view) {
            setOpenPosition(getAdapterPosition());
        }
    }

    private class ExpandedViewHolder extends CollapsedViewHolder {


        private final RecyclerView mRecycler;

        ExpandedViewHolder(ViewGroup parent) {
            super(parent, R.layout.list_item_podcast_expanded);

            mRecycler = itemView.findViewById(R.id.recyclerArtists);
            mRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        }

        @Override
        void set(PodcastGroup group) {
            super.set(group);

            // A new inner adapter is built on every bind, so the podcast list always matches the
            // group just bound.
            mRecycler.setAdapter(new PodcastsInnerAdapter(group.podcasts));
        }
    }
}
