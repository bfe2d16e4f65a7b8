/*
 * Shows one day's programmes as cards, each with a title, an HTML description converted by
 * Utils.fromHtml, a time interval and a cover loaded through Glide. Tapping the cover or anywhere
 * else on a card posts an ArticleClickedEvent with the show's id on the app bus. A null array is
 * treated as empty, so no cards appear.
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
import ro.solsabex.virginradio.event.ArticleClickedEvent;
import ro.solsabex.virginradio.model.ScheduleItem;
import ro.solsabex.virginradio.util.Utils;

class ScheduleInnerAdapter extends RecyclerView.Adapter<ScheduleInnerAdapter.SIHolder> {

    private ScheduleItem.ScheduleShow[] mData;

    ScheduleInnerAdapter(ScheduleItem.ScheduleShow[] data) {
        if(data == null) {
            mData = new ScheduleItem.ScheduleShow[0];
        } else {
            mData = data;
        }
    }

    @Override
    public SIHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SIHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_schedule_inner, parent, false));
    }

    @Override
    public void onBindViewHolder(SIHolder holder, int position) {
        holder.set(mData[position]);
    }

    @Override
    public int getItemCount() {
        return mData.length;
    }

    static class SIHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView mImageCover;
        private TextView mTextTitle;
        private TextView mTextDescription;
        private TextView mTextNow;
        private TextView mTextInterval;

        /**
         * Copied from the show in set, so onClick sends the id of whichever show was bound last to
         * this holder.
         */
        private int mId;

        SIHolder(View view) {
            super(view);

            mImageCover = itemView.findViewById(R.id.imgCover);
            mTextTitle = itemView.findViewById(R.id.textTitle);
            mTextDescription = itemView.findViewById(R.id.textDescription);
            mTextNow = itemView.findViewById(R.id.textNow);
            mTextInterval = itemView.findViewById(R.id.textInterval);

            // The "now" label is hidden once, at construction, and set never changes its
            // visibility, so it stays hidden on every card.
            mTextNow.setVisibility(View.GONE);

            // The cover has its own listener besides the item view, and both lead to the same
            // event, so a tap on the image posts it as well.
            mImageCover.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        void set(ScheduleItem.ScheduleShow show) {
            mId = show.id;
            mTextTitle.setText(show.title);
            mTextDescription.setText(Utils.fromHtml(show.description));
            mTextInterval.setText(show.schedule);
            Glide.with(itemView.getContext()).load(show.imagine).into(mImageCover);
        }

        @Override
        public void onClick(View view) {
            AppState.instance().bus.post(new ArticleClickedEvent(mId));
        }
    }
}
