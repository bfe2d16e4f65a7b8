/*
 * Lists artist groups as rows labelled with the group name, with at most one row expanded into a
 * horizontal list of that group's artists. Tapping a row's label calls setOpenPosition, which
 * records the open index and notifies the affected rows. On rebind, getItemViewType picks the
 * expanded or the collapsed holder. Each expanded bind builds a fresh ArtistsInnerAdapter from the
 * group's artists.
 */
package ro.solsabex.virginradio.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.model.ArtistGroup;

public class ArtistsAdapter extends RecyclerView.Adapter<ArtistsAdapter.CollapsedViewHolder> {

    private final ArtistGroup[] mData;
    /**
     * -1 means no group is expanded, so every row starts collapsed.
     */
    private int mOpenPosition = -1;

    public ArtistsAdapter(ArtistGroup[] data) {
        // A null array becomes an empty one, so getItemCount and binding never have to check for
        // null.
        if (data == null) {
            mData = new ArtistGroup[0];
        } else {
            mData = data;
        }
    }

    @Override
    public CollapsedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            return new ExpandedViewHolder(parent);
        }
        return new CollapsedViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(CollapsedViewHolder holder, int position) {
        holder.set(mData[position]);
    }

    @Override
    public int getItemViewType(int position) {
        // 2 selects ExpandedViewHolder in onCreateViewHolder; any other row gets type 1 and the
        // collapsed layout.
        return (mOpenPosition == position) ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        return mData.length;
    }

    // Opens the given row, or closes it when it is already the open one.
    private void setOpenPosition(int newPosition) {
        int oldPosition = mOpenPosition;

        // Example: with row 3 open, tapping row 5 opens 5 and notifies rows 5 and 3; tapping 5
        // again sets -1 and notifies only 5, closing it.
        if (newPosition != oldPosition) {
            mOpenPosition = newPosition;

            if (newPosition > -1 && newPosition < getItemCount()) {
                notifyItemChanged(newPosition);
            }
        } else {
            mOpenPosition = -1;
        }

        // Notifying the old row in either branch makes it rebind under its new view type; the
        // bounds check skips -1 and any index past the end.
        if (oldPosition > -1 && oldPosition < getItemCount()) {
            notifyItemChanged(oldPosition);
        }
    }

    public class ExpandedViewHolder extends CollapsedViewHolder {

        private final RecyclerView mRecycler;

        ExpandedViewHolder(ViewGroup parent) {
            super(parent, R.layout.list_item_artist_expanded);
            mRecycler = itemView.findViewById(R.id.recyclerArtists);
            mRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        }

        @Override
        void set(ArtistGroup artistGroup) {
            super.set(artistGroup);
            // A new inner adapter on each bind keeps the nested list in step with whichever group
            // this recycled holder now shows.
            mRecycler.setAdapter(new ArtistsInnerAdapter(artistGroup.artists));
        }
    }

    public class CollapsedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView mTextView;

        CollapsedViewHolder(ViewGroup parent) {
            this(parent, R.layout.list_item_artist_collapsed);
        }

        CollapsedViewHolder(ViewGroup parent, int layout) {
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
            mTextView = itemView.findViewById(R.id.textLetter);
            mTextView.setOnClickListener(this);
        }

        void set(ArtistGroup letter) {
            mTextView.setText(letter.groupname);
        }

        @Override
        public void onClick(View v) {
            // When the holder has no current position, getAdapterPosition gives -1, which closes
            // the open row if there is one.
            setOpenPosition(getAdapterPosition());
        }

        /**
         * Each call resolves the color resource through this row's context.
         */
        @SuppressLint("SupportAnnotationUsage")
        @ColorInt
        public int red() {
            return ContextCompat.getColor(getContext(), R.color.vrRed);
        }

        @SuppressLint("SupportAnnotationUsage")
        @ColorInt
        public int white() {
            return ContextCompat.getColor(getContext(), R.color.white);
        }

        public TextView getTextView() {
            return mTextView;
        }

        public Context getContext() {
            return itemView.getContext();
        }
    }
}
