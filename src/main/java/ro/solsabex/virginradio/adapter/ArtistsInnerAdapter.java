/*
 * Binds an array of artist items to rows with a cover image, a title and a description passed
 * through Utils.fromHtml. Tapping a row or its cover posts an ArtistClickedEvent on the app-wide
 * bus, carrying that item's id and title. Whatever listens on the bus decides what happens next.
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

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.event.ArtistClickedEvent;
import ro.solsabex.virginradio.model.ArtistItem;
import ro.solsabex.virginradio.util.Utils;

class ArtistsInnerAdapter extends RecyclerView.Adapter<ArtistsInnerAdapter.AIHolder> {

    private ArtistItem[] mData;

    /**
     * A null array becomes an empty one, so the list simply shows no rows.
     */
    ArtistsInnerAdapter(ArtistItem[] data) {
        if (data == null) {
            mData = new ArtistItem[0];
        } else {
            mData = data;
        }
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
        return mData.length;
    }

    static class AIHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView mImageCover;
        private TextView mTextTitle;
        private TextView mTextDescription;
        private String mName;
        private int mId;

        AIHolder(View itemView) {
            super(itemView);
            mImageCover = itemView.findViewById(R.id.imgCover);
            mTextTitle = itemView.findViewById(R.id.textTitle);
            mTextDescription = itemView.findViewById(R.id.textDescription);
            mImageCover.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        void set(ArtistItem item) {
            // The id and title are copied out of the item because the click handler needs only
            // these two values for its event.
            mId = item.id;
            mName = item.title;
            mTextTitle.setText(item.title);
            mTextDescription.setText(Utils.fromHtml(item.description));
            Glide.with(itemView.getContext()).load(item.imagine).into(mImageCover);
        }

        @Override
        public void onClick(View v) {
            // Sends the values stored by the most recent set call on this recycled holder.
            AppState.instance().bus.post(new ArtistClickedEvent(mId, mName));
        }
    }
}
