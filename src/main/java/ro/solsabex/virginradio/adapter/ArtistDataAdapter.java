/*
 * Shows a fixed two-row list, a news row then a music row, each backed by a controller built from
 * the same artist id and name, with at most one row expanded at a time. Tapping a row's text calls
 * setOpenPosition, which updates mOpenPosition and notifies the affected rows. On rebind,
 * getItemViewType picks the expanded or the collapsed holder. An expanded row hosts a horizontal
 * RecyclerView whose adapter comes from that row's controller.
 */
package ro.solsabex.virginradio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.controller.ArtistDataController;
import ro.solsabex.virginradio.controller.ArtistMusicController;
import ro.solsabex.virginradio.controller.ArtistNewsController;

public class ArtistDataAdapter extends RecyclerView.Adapter<ArtistDataAdapter.CollapsedViewHolder> {

    /**
     * Index of the expanded row, or -1 when none is; starting at 0 makes the news row show
     * expanded on first display.
     */
    private int mOpenPosition = 0;
    private final ArtistDataController[] mDetails;

    public ArtistDataAdapter(int id, String name) {
        mDetails = new ArtistDataController[] {
                new ArtistNewsController(id, name),
                new ArtistMusicController(id, name)
        };
    }

    @NonNull
    @Override
    public CollapsedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType returns 2 only for the open row, so only that row gets the holder with
        // the nested list.
        if (viewType == 2) {
            return new ExpandedViewHolder(parent);
        }
        return new CollapsedViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull CollapsedViewHolder holder, int position) {
        holder.set(mDetails[position]);
    }

    @Override
    public int getItemViewType(int position) {
        return (mOpenPosition == position) ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        return mDetails.length;
    }

    // Opens the given row, or closes it when it is already the open one.
    private void setOpenPosition(int newPosition) {
        int oldPosition = mOpenPosition;

        // Example: with row 0 open, tapping row 1 sets the index to 1 and notifies rows 1 and 0;
        // tapping row 1 again sets it to -1 and notifies only row 1, through the old-position
        // check below.
        if (newPosition != oldPosition) {
            mOpenPosition = newPosition;

            if (newPosition > -1 && newPosition < getItemCount()) {
                notifyItemChanged(newPosition);
            }
        } else {
            mOpenPosition = -1;
        }

        // The old row is notified in both branches so that it rebinds under its new view type; the
        // range check skips -1.
        if (oldPosition > -1 && oldPosition < getItemCount()) {
            notifyItemChanged(oldPosition);
        }
    }

    private class ExpandedViewHolder extends CollapsedViewHolder {

        private final RecyclerView mRecycler;

        ExpandedViewHolder(ViewGroup parent) {
            super(parent, R.layout.list_item_artist2_expanded);
            mRecycler = itemView.findViewById(R.id.recyclerArtists);
            mRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        }

        @Override
        void set(ArtistDataController controller) {
            super.set(controller);
            // The nested list shows whatever adapter the controller supplies, replacing the one
            // set by any earlier bind of this recycled holder.
            mRecycler.setAdapter(controller.getAdapter());
        }
    }

    class CollapsedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView mTextView;

        CollapsedViewHolder(ViewGroup parent) {
            this(parent, R.layout.list_item_artist_collapsed);
        }

        CollapsedViewHolder(ViewGroup parent, int layout) {
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
            mTextView = itemView.findViewById(R.id.textLetter);
            mTextView.setOnClickListener(this);
        }

        void set(ArtistDataController controller) {
            mTextView.setText(controller.getText(mTextView.getContext()));
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives -1 when the holder has no current position; setOpenPosition
            // then treats -1 as closing, notifying at most the previously open row.
            setOpenPosition(getAdapterPosition());
        }

        public Context getContext() {
            return itemView.getContext();
        }
    }
}
