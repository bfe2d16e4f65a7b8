/*
 * Shows the current live show (headline, schedule, an HTML description in a vertical marquee, and
 * a cover image) and keeps the last PlayerData it applied so the parent can read it back to start
 * the live stream. setData compares new data with the previous data and redraws only the changed
 * views, while onViewCreated clears the cache and reloads from app state so a recreated view is
 * fully filled.
 */
package ro.solsabex.virginradio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.model.PlayerData;
import ro.solsabex.virginradio.util.Utils;
import ro.solsabex.virginradio.view.VerticalMarqueeTextView;

public class PlayerLiveFragment extends Fragment {

    private TextView mTextHeadline;
    private TextView mTextTime;
    private VerticalMarqueeTextView mTextContent;
    private ImageView mImgCover;

    private PlayerData mData;

    public static PlayerLiveFragment newInstance() {
        return new PlayerLiveFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_live, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mTextHeadline = view.findViewById(R.id.textPlayerHeadline);
        mTextTime = view.findViewById(R.id.textPlayerTime);
        mTextContent = view.findViewById(R.id.textPlayerContent);
        mImgCover = view.findViewById(R.id.imgPlayerCover);

        // Clearing the cache sends the next setData down the full-update branch; otherwise the
        // equality check could skip filling the new views.
        mData = null;
        setData(AppState.instance().getPlayerData());
    }

    @Override
    public void onDestroyView() {
        // The marquee is stopped before the view references are dropped.
        mTextContent.stopMarquee();

        mImgCover.setImageResource(0);
        mTextHeadline = null;
        mTextTime = null;
        mTextContent = null;
        mImgCover = null;
        super.onDestroyView();
    }

    /**
     * Needs the views to be bound; null data is stored but leaves the old content on screen, and
     * equal data does nothing.
     */
    public void setData(PlayerData data) {
        if (!Utils.equals(mData, data)) {
            if (mData != null && data != null) {
                if (!Utils.equals(mData.title, data.title)) mTextHeadline.setText(data.title);
                if (!Utils.equals(mData.schedule, data.schedule)) mTextTime.setText(data.schedule);
                if (!Utils.equals(mData.description, data.description)) mTextContent.setText(Utils.fromHtml(data.description));
                if (!Utils.equals(mData.image, data.image)) Glide.with(getContext())
                                                                 .load(data.image)
                                                                 .into(mImgCover);

            } else if (data != null) {
                mTextHeadline.setText(data.title);
                mTextTime.setText(data.schedule);
                mTextContent.setText(Utils.fromHtml(data.description));
                Glide.with(getContext()).load(data.image).into(mImgCover);

            }
            mData = data;
        }
    }

    /**
     * Returns the last data applied, or null before any arrives; the parent uses it to build the
     * live PlaybackData.
     */
    public PlayerData getData() {
        return mData;
    }
}
