/*
 * Shows home slider items as pages of a pager, each with a title, an image loaded through Glide
 * and a tap that posts an OpenBrowserEvent carrying the item's link on the app bus. getView
 * inflates a page only when no view is handed back for reuse, keeps a ViewHolder on that view as a
 * tag and rebinds it to the item at the requested position.
 */
package ro.solsabex.virginradio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.event.OpenBrowserEvent;
import ro.solsabex.virginradio.model.HomeSliderItem;

class HomePagerAdapter extends BasePagerAdapter {

    private final HomeSliderItem[] mData;

    /**
     * A null array becomes an empty one, so getCount returns 0 rather than the adapter failing on
     * a null length.
     */
    HomePagerAdapter(HomeSliderItem[] data) {
        if (data == null) {
            mData = new HomeSliderItem[0];
        } else {
            mData = data;
        }
    }

    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public View getView(ViewGroup pager, View convertView, int position) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(pager.getContext())
                    .inflate(R.layout.item_widget_home_slider, pager, false);

            holder = new ViewHolder(convertView);
            // The holder is stored under the R.id.view_holder key so a reused view can get back
            // its bound widgets in the else branch without searching for them again.
            convertView.setTag(R.id.view_holder, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.view_holder);
        }

        holder.set(mData[position]);

        return convertView;
    }

    private static class ViewHolder implements View.OnClickListener {

        private final AppCompatImageView mImageView;
        private final AppCompatTextView mTvSliderTitle;

        /**
         * Overwritten on each set call, so a click always opens the link of the item last bound to
         * this page.
         */
        private String mLink;

        private ViewHolder(@NonNull View view) {
            mImageView = view.findViewById(R.id.ivHomeSlider);
            mTvSliderTitle = view.findViewById(R.id.tvHomeSliderTitle);

            view.setOnClickListener(this);
        }

        public void set(@NonNull HomeSliderItem item) {
            mLink = item.link;
            mTvSliderTitle.setText(item.headline);

            // The black colour fills the image while Glide loads the picture for the newly bound
            // item.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.color.black);
            Glide.with(mImageView.getContext())
                    .load(item.imagine)
                    .apply(options)
                    .into(mImageView);
        }

        @Override
        public void onClick(View v) {
            AppState.instance().bus.post(new OpenBrowserEvent(mLink));
        }
    }
}
