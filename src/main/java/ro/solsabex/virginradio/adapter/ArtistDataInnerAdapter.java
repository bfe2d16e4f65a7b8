/*
 * Binds an array of artist data items to rows showing a cover image, a headline passed through
 * Utils.fromHtml and a short description. Tapping a row or its cover opens that item's link. Items
 * arrive later through setItems, which replaces the whole array and redraws every row.
 */
package ro.solsabex.virginradio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.model.ArtistData;
import ro.solsabex.virginradio.util.Utils;

public class ArtistDataInnerAdapter extends RecyclerView.Adapter<ArtistDataInnerAdapter.AIHolder> {

    /**
     * Stays null until setItems is called; in that case getItemCount reports 0, so no row is ever
     * bound.
     */
    private ArtistData[] mData;

    public void setItems(ArtistData[] data) {
        // The caller's array is kept as is, and notifyDataSetChanged redraws every row because no
        // finer change is known.
        mData = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AIHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AIHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_artist_inner, parent, false));
    }

    @Override
    public void onBindViewHolder(AIHolder holder, int position) {
        holder.set(mData[position]);
    }

    @Override
    public int getItemCount() {
        return mData != null ? mData.length : 0;
    }

    static class AIHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView mImageCover;
        private TextView mTextTitle;
        private TextView mTextDescription;
        private ArtistData mItem;

        AIHolder(View itemView) {
            super(itemView);
            mImageCover = itemView.findViewById(R.id.imgCover);
            mTextTitle = itemView.findViewById(R.id.textTitle);
            mTextDescription = itemView.findViewById(R.id.textDescription);
            mImageCover.setOnClickListener(this);
            // The cover and the whole row share this listener, so either tap leads to the same
            // link.
            itemView.setOnClickListener(this);
        }

        void set(ArtistData item) {
            mItem = item;
            mTextTitle.setText(Utils.fromHtml(item.headline));
            mTextDescription.setText(item.shortDescription);
            Glide.with(itemView.getContext()).load(item.imagine).into(mImageCover);
        }

        @Override
        public void onClick(View v) {
            // A tap does nothing when no item is bound yet or the item has no link.
            if (mItem != null && mItem.link != null) {
                Utils.openUrl(itemView.getContext(), mItem.link);
            }
        }
    }
}
