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

        VideoHolder(View view, HomeVideoItem[] videoItems) {
            super(new RecyclerView(view.getContext()));

            final RecyclerView itemView = (RecyclerView) this.itemView;
            final ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if(params != null) {
                params.height = (int) Utils.dp2px(this.itemView.getContext(), 200f);
                itemView.setLayoutParams(params);
            }

            itemView.setBackgroundResource(R.color.vrRed);
            itemView.setLayoutManager(new LinearLayoutManager(this.itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            itemView.setAdapter(new HomeVideoAdapter(videoItems));
        }
    }
}
