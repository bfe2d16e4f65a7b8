/*
 * Fills a list with video items, each showing a darkened cover image, a title and an HTML
 * description converted by Utils.fromHtml. A VideoHolder remembers the bound item's id and video
 * address. Tapping the play icon opens the video address through Utils.openUrl, while tapping
 * anywhere else on the row posts an ArticleClickedEvent with the id on the app bus. A null input
 * array is treated as empty, so the list shows nothing.
 */
package ro.solsabex.virginradio.adapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.event.ArticleClickedEvent;
import ro.solsabex.virginradio.model.HomeVideoItem;
import ro.solsabex.virginradio.util.Utils;

class HomeVideoAdapter extends RecyclerView.Adapter<HomeVideoAdapter.VideoHolder> {

    private final HomeVideoItem[] mData;

    HomeVideoAdapter(HomeVideoItem[] data) {
        if(data == null) {
            mData = new HomeVideoItem[0];
        } else {
            mData = data;
        }
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoHolder(parent);
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        holder.set(mData[position]);
    }

    @Override
    public int getItemCount() {
        return mData.length;
    }

    static class VideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView mTextTitle;
        private final TextView mTextDescription;
        private final ImageView mImageView;

        /**
         * Both are copied from the bound item in set and read only by onClick, so a recycled
         * holder always acts on its current item.
         */
        private int mId;
        private String mVideo;

        VideoHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_home_video_inner, parent, false));

            mTextTitle = itemView.findViewById(R.id.textTitle);
            mTextDescription = itemView.findViewById(R.id.textDescription);
            mImageView = itemView.findViewById(R.id.imgCover);
            // MULTIPLY with grey 175 scales each colour channel by 175/255, about 0.69, so a white
            // pixel of the cover becomes (175, 175, 175) and every other colour is darkened in
            // proportion.
            mImageView.setColorFilter(Color.rgb(175, 175, 175), PorterDuff.Mode.MULTIPLY);

            itemView.setOnClickListener(this);
            // The play icon has its own listener, so its taps reach onClick with its id and take
            // the first branch instead of being handled as a row tap.
            itemView.findViewById(R.id.imgPlay).setOnClickListener(this);
        }

        void set(HomeVideoItem video) {
            mId = video.id;
            mVideo = video.video;
            mTextTitle.setText(video.title);
            mTextDescription.setText(Utils.fromHtml(video.content));

            Glide.with(mImageView.getContext()).load(video.image).into(mImageView);
        }

        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.imgPlay) {
                Utils.openUrl(view.getContext(), mVideo);
            } else {
                AppState.instance().bus.post(new ArticleClickedEvent(mId));
            }
        }
    }
}
