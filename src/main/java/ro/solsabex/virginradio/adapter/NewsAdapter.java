/*
 * Extends the home list with a horizontal strip of videos. getItemViewType reserves position 1 for
 * the video type, and onCreateViewHolder builds a VideoHolder for that type while leaving every
 * other type to HomeAdapter. The parent receives the articles and slider items, with null for its
 * last two arguments. getOffset reports one more than the parent's value alongside this extra row.
 */
package ro.solsabex.virginradio.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.model.HomeItem;
import ro.solsabex.virginradio.model.HomeSliderItem;
import ro.solsabex.virginradio.model.HomeVideoItem;
import ro.solsabex.virginradio.util.Utils;

public class NewsAdapter extends HomeAdapter {

    private static final int VIEW_TYPE_VIDEO_DATA = 5;

    private final HomeVideoItem[] mHomeVideoData;

    public NewsAdapter(HomeItem[] data, HomeSliderItem[] sliderData, HomeVideoItem[] videoData) {
        super(data, sliderData, null, null);

        // A null video array becomes empty, so the strip is still created but shows no items.
        if(videoData == null) {
            mHomeVideoData = new HomeVideoItem[0];
        } else {
            mHomeVideoData = videoData;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == VIEW_TYPE_VIDEO_DATA) {
            return new VideoHolder(parent, mHomeVideoData);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public int getOffset() {
        return super.getOffset() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 1) {
            return VIEW_TYPE_VIDEO_DATA;
        }

        return super.getItemViewType(position);
    }

    private static class VideoHolder extends RecyclerView.ViewHolder {

        VideoHolder(View parent, HomeVideoItem[] videoItems) {
            // The item view is itself a RecyclerView, so the videos scroll sideways inside the
            // vertical home list.
            super(new RecyclerView(parent.getContext()));

            final RecyclerView recyclerView = (RecyclerView) itemView;
            final ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The height is fixed at 200 dp converted to pixels by Utils.dp2px, replacing the
            // WRAP_CONTENT given just above.
            params.height = (int) Utils.dp2px(itemView.getContext(), 200f);
            recyclerView.setLayoutParams(params);

            recyclerView.setBackgroundResource(R.color.vrRed);
            recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            // The inner adapter receives the video array once, at creation, and this holder has no
            // method to rebind it afterwards.
            recyclerView.setAdapter(new HomeVideoAdapter(videoItems));
        }
    }
}
