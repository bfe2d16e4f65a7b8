/*
 * Shows the home content in a vertical RecyclerView with dividers, using the three home data sets
 * held in AppState, with a banner ad below it. The ad is requested 400 ms after the view is
 * created. The AdView is paused, resumed and destroyed along with the fragment. Attaching sets
 * this screen's app bar model on MainActivity.
 */
package ro.solsabex.virginradio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.util.Strings;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.adapter.NewsAdapter;
import ro.solsabex.virginradio.model.AppBarModel;

/**
 * Fragment that shows the news
 */
public class NewsFragment extends Fragment implements ICustomAppBar {

    /**
     * Found in onViewCreated and then driven by the lifecycle callbacks below.
     */
    private AdView mAdView;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(true);
        // Tells the RecyclerView that adapter changes don't alter its own size, so it can skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The divider follows the layout manager's orientation, which is vertical by default, and
        // is drawn with the home divider drawable.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.home_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The adapter gets the home, slider and video data as AppState holds them at the moment
        // the view is created.
        NewsAdapter adapter = new NewsAdapter(AppState.instance().getHomeData(),
                                              AppState.instance().getHomeSliderData(),
                                              AppState.instance().getHomeVideoData());
        recyclerView.setAdapter(adapter);


        mAdView = view.findViewById(R.id.adView);
        // This Handler posts to the current thread's looper, so the ad request runs on the UI
        // thread 400 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                // The fragment may have been removed during the delay, and getString needs it to
                // be attached. A blank ad unit id string skips the ad entirely.
                if (isAdded() && !Strings.isEmptyOrWhitespace(getString(R.string.banner_ad_unit_id))) {
                    // The two listed test devices receive test ads instead of live ones.
                    AdRequest request = new AdRequest.Builder()
                            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .addTestDevice("D92C1051AE00957DC18ADE29AD1D46A9")
                            .build();
                    mAdView.loadAd(request);
                }
            }
        }, 400);
    }

    @Override public void onResume() {
        super.onResume();
        mAdView.resume();
    }

    @Override public void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override public void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        MainActivity.of(context).setAppBarModelRoot(getModel());
    }

    @Override public AppBarModel getModel() {
        // The title comes from resources, and the menu icon's action opens the navigation menu.
        return new AppBarModel(getString(R.string.title_news), R.drawable.ic_menu, AppBarModel.Action.OPEN_MENU);
    }
}
