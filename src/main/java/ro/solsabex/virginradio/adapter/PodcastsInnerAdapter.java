/*
 * Shows the podcasts of one group as a row of cards, each with a title and a cover loaded through
 * Glide. Tapping a card posts a PlayPodcastEvent carrying the bound podcast on the app bus. A null
 * array is treated as empty, so no cards appear.
 */
package ro.solsabex.virginradio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.event.PlayPodcastEvent;
import ro.solsabex.virginradio.model.PodcastItem;

class PodcastsInnerAdapter extends RecyclerView.Adapter<PodcastsInnerAdapter.AIHolder> {

    private PodcastItem[] mData;

    PodcastsInnerAdapter(PodcastItem[] data) {
        if(data == null) {
            mData = new PodcastItem[0];
        } else {
            mData = data;
        }
    }

    @Override
    public AIHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AIHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_podcast_inner, parent, false));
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

        /**
         * Holds the whole item from the last set call, so onClick sends the podcast this card
         * currently shows.
         */
        private PodcastItem mPodcast;

        AIHolder(View view) {
            super(view);

            mImageCover = itemView.findViewById(R.id.imgCover);
            mTextTitle = itemView.findViewById(R.id.textTitle);

            itemView.setOnClickListener(this);
        }

        void set(PodcastItem podcast) {
            mPodcast = podcast;
            mTextTitle.setText(podcast.name);
            Glide.with(itemView.getContext()).load(podcast.imagine).into(mImageCover);
        }

        @Override
        public void onClick(View view) {
            AppState.instance().bus.post(new PlayPodcastEvent(mPodcast));
        }
    }
}
