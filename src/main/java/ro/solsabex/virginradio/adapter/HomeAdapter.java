/*
 * Builds the home feed from three parts: an optional voting banner on top, then one slot holding
 * either a contest banner or an auto-scrolling headline slider, then one row per home item.
 * getOffset gives how many rows come before the items (2 with a voting mode, 1 without), and
 * getItemViewType, onBindViewHolder and getItemCount all shift positions by it. updateContest and
 * updateVoting switch those leading rows and notify the RecyclerView. Taps on items, the banner
 * and contests are posted as events on the app-wide bus.
 */
package ro.solsabex.virginradio.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.Map;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.event.ArticleClickedEvent;
import ro.solsabex.virginradio.event.ContestClickEvent;
import ro.solsabex.virginradio.event.VotingClickedEvent;
import ro.solsabex.virginradio.model.ContestData;
import ro.solsabex.virginradio.model.HomeItem;
import ro.solsabex.virginradio.model.HomeSliderItem;
import ro.solsabex.virginradio.model.VotesPlaceholdersData;
import ro.solsabex.virginradio.model.voting.VotingSessionData.VotingMode;
import ro.solsabex.virginradio.util.IIViewTarget;
import ro.solsabex.virginradio.util.Utils;
import ro.solsabex.virginradio.view.HomeItemView;
import ro.solsabex.virginradio.view.ViewPagerWithIndicator;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Type ids returned by getItemViewType; any id not matched in onCreateViewHolder falls back to
     * a home item row.
     */
    private static final int VIEW_TYPE_VOTING_BANNER = 1;
    private static final int VIEW_TYPE_HEADLINE = 2;
    private static final int VIEW_TYPE_CONTEST = 3;
    private static final int VIEW_TYPE_HOME_ITEM = 4;

    private final HomeSliderItem[] mHomeSliderData;
    private final HomeItem[] mHomeData;
    /**
     * When this is null, or its isValid check fails, the second slot shows the headline slider
     * instead of the contest banner.
     */
    private ContestData mContestData;
    /**
     * A non-null mode adds the voting banner as row 0 and pushes every other row down by one.
     */
    private VotingMode votingMode;

    public HomeAdapter(HomeItem[] mainData, HomeSliderItem[] sliderData, ContestData contestData, VotingMode votingMode) {
        if (mainData == null) {
            mHomeData = new HomeItem[0];
        } else {
            mHomeData = mainData;
        }
        if (sliderData == null) {
            mHomeSliderData = new HomeSliderItem[0];
        } else {
            mHomeSliderData = sliderData;
        }
        mContestData = contestData;
        this.votingMode = votingMode;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_VOTING_BANNER:
                return new VotingBannerItemHolder(parent);
            case VIEW_TYPE_HEADLINE:
                // The slider receives its data once, here, and onBindViewHolder never rebinds it.
                return new HeadlineHolder(parent, mHomeSliderData);
            case VIEW_TYPE_CONTEST:
                return new ContestHolder(parent);
            default:
                return new HomeItemHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Example: with a voting mode and three items, the count is 5 and position 4 maps to
        // mHomeData[2]. A headline holder matches no branch because its pages were set when it was
        // created.
        if (holder instanceof HomeItemHolder) {
            ((HomeItemHolder) holder).setItem(mHomeData[position - getOffset()]);
        } else if (holder instanceof VotingBannerItemHolder && votingMode != null) {
            ((VotingBannerItemHolder) holder).setItem(votingMode);
        } else if (holder instanceof ContestHolder) {
            ((ContestHolder) holder).bind(mContestData);
        }
    }

    @Override
    public int getItemCount() {
        return mHomeData.length + getOffset();
    }

    protected int getOffset() {
        return votingMode != null ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (votingMode != null && position == 0) {
            return VIEW_TYPE_VOTING_BANNER;
        }

        // The slot right after the optional banner has index getOffset() - 1; a valid contest
        // takes it, and otherwise the slider does.
        if ((votingMode != null && position == 1) || (votingMode == null &&  position == 0)) {
            if (mContestData != null && mContestData.isValid()) {
                return VIEW_TYPE_CONTEST;
            }

            return VIEW_TYPE_HEADLINE;
        }
        return VIEW_TYPE_HOME_ITEM;
    }

    /**
     * Only a change between null and non-null is acted on, so passing a new contest while one is
     * already held keeps the old one. Notifying the slot lets getItemViewType swap it between the
     * contest banner and the slider.
     */
    public void updateContest(ContestData contestData) {
        if (mContestData != null && contestData == null) {
            mContestData = null;
            notifyItemChanged(getOffset() - 1);
        } else if (mContestData == null && contestData != null) {
            mContestData = contestData;
            notifyItemChanged(getOffset() - 1);
        }
    }

    /**
     * Inserting or removing row 0 shifts every later row by one, matching the change in getOffset.
     */
    public void updateVoting(VotingMode votingMode) {
        if (this.votingMode != null && votingMode == null) {
            this.votingMode = null;
            notifyItemRemoved(0);
        } else if (this.votingMode == null && votingMode != null) {
            this.votingMode = votingMode;
            notifyItemInserted(0);
        }
    }

    /**
     * Row for the current voting mode; tapping its action view posts a VotingClickedEvent carrying
     * that mode.
     */
    private static class VotingBannerItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private VotingMode votingMode = null;

        public VotingBannerItemHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_banner_vote, parent, false));
        }

        public void setItem(VotingMode votingMode) {
            this.votingMode = votingMode;

            TextView titleTextView = itemView.findViewById(R.id.voting_title);

            // Texts from AppState take priority: the first entry whose key contains the mode's
            // alias sets the title, and if no entry matches the title keeps its current text. The
            // bundled strings apply only when that array is null, and a mode other than the two
            // handled also keeps the text as is.
            VotesPlaceholdersData[] voteTexts = AppState.instance().getVotesPlaceholdersData();
            if (voteTexts != null) {
                for (VotesPlaceholdersData vpd : voteTexts) {
                    if (vpd.key != null && vpd.key.contains(votingMode.alias)) {
                        titleTextView.setText(vpd.text);
                        break;
                    }
                }
            } else {
                switch (votingMode) {
                    case TAKEOVER:
                        titleTextView.setText(R.string.vote_banner_takeover_title);
                        break;
                    case VOTE_SONG:
                        titleTextView.setText(R.string.vote_banner_top_song_title);
                        break;
                }
            }

            View actionView = itemView.findViewById(R.id.voting_action);

            // This holder is the listener, so a tap uses the mode stored by the latest setItem.
            actionView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (votingMode != null) {
                AppState.instance().bus.post(new VotingClickedEvent(votingMode));
            }
        }
    }

    /**
     * Article row drawn by a HomeItemView; a tap posts an ArticleClickedEvent with the bound
     * item's id.
     */
    private static class HomeItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int mId;
        private HomeItemView mHomeItemView;

        private HomeItemHolder(ViewGroup parent) {
            super(new HomeItemView(parent.getContext()));

            mHomeItemView = (HomeItemView) itemView;

            // The values 8 for the sides and 4 for top and bottom go through Utils.dp2px before
            // use as padding.
            int paddingHorizontal = (int) Utils.dp2px(mHomeItemView.getContext(),8);
            int paddingVertical = (int) Utils.dp2px(mHomeItemView.getContext(),4);

            mHomeItemView.setBackgroundColor(ContextCompat.getColor(mHomeItemView.getContext(), R.color.gray_0));
            mHomeItemView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            mHomeItemView.setTextLeftPadding((int) Utils.dp2px(mHomeItemView.getContext(),6));
            mHomeItemView.setOnClickListener(this);
        }

        public void setItem(HomeItem item) {
            mId = item.id;
            mHomeItemView.setDate(Utils.getFormattedDate(item.date_created, "dd.MM.yyyy / HH:mm"));
            mHomeItemView.setTitle(item.headline);
            mHomeItemView.setContent(item.descriere);

            RequestOptions rp = new RequestOptions()
                    .placeholder(R.drawable.virgin_placeholder);

            // The load targets the HomeItemView through IIViewTarget, with the placeholder
            // drawable applied by the request options.
            Glide.with(mHomeItemView.getContext()).load(item.imagine)
                    .apply(rp)
                    .into(new IIViewTarget(mHomeItemView));
        }

        @Override
        public void onClick(View v) {
            AppState.instance().bus.post(new ArticleClickedEvent(mId));
        }
    }

    /**
     * Headline slider that auto-scrolls only while its view is attached to a window. Attaching
     * starts a repeating 5-second post of run on a Handler, and detaching cancels it.
     */
    private static class HeadlineHolder extends RecyclerView.ViewHolder implements Runnable, View.OnAttachStateChangeListener {
        private final ViewPagerWithIndicator mPager;
        private Handler mHandler;

        private HeadlineHolder(ViewGroup parent, HomeSliderItem[] data) {
            super(new ViewPagerWithIndicator(parent.getContext()));

            mPager = (ViewPagerWithIndicator) itemView;
            mPager.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    (int) Utils.dp2px(mPager.getContext(), 240)));
            mPager.setCentered(true);
            mPager.setSelectedColor(ContextCompat.getColor(mPager.getContext(), R.color.vrRed));
            mPager.setUnselectedColor(ContextCompat.getColor(mPager.getContext(), R.color.line_indicator_off));
            mPager.setLineWidth(Utils.dp2px(mPager.getContext(), 32));
            mPager.setStrokeWidth(Utils.dp2px(mPager.getContext(), 4));
            mPager.setGapWidth(Utils.dp2px(mPager.getContext(), 4));
            mPager.setIndicatorPaddingBottom(Utils.dp2px(mPager.getContext(), 8));
            mPager.setAdapter(new HomePagerAdapter(data));
            mPager.addOnAttachStateChangeListener(this);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            startAnimation();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            stopAnimation();
        }

        // Advances the slider to the next page, wrapping around, every 5 seconds.
        @Override
        public void run() {
            // Example: on the last of four pages, next is 4, which is not below the count, so it
            // wraps to page 0.
            int next = mPager.getCurrentItem() + 1;
            if (next >= mPager.getAdapter().getCount()) {
                next = 0;
            }
            mPager.setCurrentItem(next, true);
            // Re-posting itself keeps the cycle going until stopAnimation removes the callbacks.
            mHandler.postDelayed(this, 5000);
        }

        @Override
        protected void finalize() throws Throwable {
            // Removes any post still queued when the holder is collected.
            stopAnimation();
            super.finalize();
        }

        private void startAnimation() {
            // Clearing first keeps two chains of posts from running at once if attach fires twice.
            stopAnimation();
            try {
                // The no-argument Handler binds to the calling thread's Looper and throws on a
                // thread that has none; the exception is swallowed, mHandler stays null and no
                // scrolling starts.
                mHandler = new Handler();
                mHandler.postDelayed(this, 5000);
            } catch (Exception ignored) {}
        }

        private void stopAnimation() {
            if (mHandler != null) {
                mHandler.removeCallbacks(this);
                mHandler = null;
            }
        }
    }

    private static class ContestHolder extends RecyclerView.ViewHolder {

        /**
         * Set after the first valid bind, so rebinding a recycled holder does not add the contest
         * rows a second time; later binds leave the rows as they were first built.
         */
        private boolean mLaidOut;

        private ContestHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_banner_contest, parent, false));
        }

        void bind(ContestData contestData) {
            if (!mLaidOut && contestData.isValid()) {
                // One inflated row per non-null contest, appended to the banner's ViewGroup in the
                // map's iteration order.
                for (Map.Entry<String, ContestData.Contest> entry : contestData.entrySet()) {
                    final ContestData.Contest contest = entry.getValue();

                    if (contest != null) {
                        final View v = LayoutInflater.from(itemView.getContext())
                                .inflate(R.layout.list_item_contest, (ViewGroup) itemView, false);
                        ImageView ivContestImage = v.findViewById(R.id.contest_image);

                        // Without an image URL, Glide is not called and the image view keeps
                        // whatever its layout defines.
                        if (contest.image != null) {
                            Glide.with(ivContestImage.getContext())
                                    .load(contest.image)
                                    .error(R.drawable.virgin_placeholder)
                                    .placeholder(R.drawable.virgin_placeholder)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(ivContestImage);
                        }

                        ((TextView) v.findViewById(R.id.contest_title)).setText(contest.title);

                        ((ViewGroup) itemView).addView(v);

                        // The click posts the map key along with the contest so listeners can tell
                        // which entry was tapped.
                        v.setOnClickListener(view -> AppState.instance().bus.post(new ContestClickEvent(entry.getKey(), contest)));
                    }
                }

                mLaidOut = true;
            }
        }
    }
}
