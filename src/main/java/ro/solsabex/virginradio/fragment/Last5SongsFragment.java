/*
 * Shows up to five recently played songs as equal-height rows, each with artist, title and a cover
 * image loaded with Glide. Rows are built when the view is created and rebuilt whenever a
 * LastSongsEvent arrives on the app's event bus. Each build requests the list from NetworkManager
 * and fills the layout in the callback. Attaching registers for bus events and puts this screen's
 * app bar model on MainActivity, and detaching unregisters.
 */
package ro.solsabex.virginradio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.event.LastSongsEvent;
import ro.solsabex.virginradio.model.AppBarModel;
import ro.solsabex.virginradio.model.LastSongsItem;
import ro.solsabex.virginradio.network.NetworkManager;
import ro.solsabex.virginradio.network.response.LastSongsResponse;

/**
 * Show the last 5 songs
 */
public class Last5SongsFragment extends Fragment implements ICustomAppBar {

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_last5_songs, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        setupViews(view);
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Registering here and unregistering in onDetach means bus events reach this fragment only
        // while it is attached.
        AppState.instance().bus.register(this);
        MainActivity.of(context).setAppBarModelRoot(getModel());
    }

    @Override public void onDetach() {
        AppState.instance().bus.unregister(this);
        super.onDetach();
    }

    @Override public AppBarModel getModel() {
        return new AppBarModel(getString(R.string.title_last_songs), R.drawable.ic_menu, AppBarModel.Action.OPEN_MENU);
    }

    @Subscribe public void onLastSongsChanged(LastSongsEvent lastSongsEvent) {
        // getView() is null when the fragment has no view, and setupViews then sends no request.
        setupViews(getView());
    }

    /**
     * Fetches the song list and replaces the rows in the root LinearLayout with the reply. A
     * failed request does nothing, so the old rows stay.
     */
    private void setupViews(View view) {
        LinearLayout linearLayout = (LinearLayout) view;
        if (linearLayout != null) {
            NetworkManager.lastSongs(new Callback<LastSongsResponse>() {
                @Override public void onResponse(Call<LastSongsResponse> call, Response<LastSongsResponse> response) {
                    try {
                        LastSongsResponse body = response.body();
                        // Old rows are removed only when the reply carries data, so an empty or
                        // unreadable body keeps the previous list.
                        if (body != null && body.data != null) {
                            linearLayout.removeAllViews();
                            LayoutInflater inflater = LayoutInflater.from(getContext());
                            RequestManager requestManager = Glide.with(getContext());
                            // Caps the rows at five: an 8-item reply gives 5 rows, and a 2-item
                            // reply gives 2.
                            for (int i = 0; i < body.data.length && i < 5; i++) {
                                LastSongsItem item = body.data[i];
                                View v = inflater.inflate(R.layout.item_last_songs, linearLayout, false);
                                // Height 0 with weight 1 splits the container height equally, so 5
                                // rows get a fifth each and 3 rows get a third each.
                                linearLayout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                                TextView tvArtist = v.findViewById(R.id.textArtist);
                                TextView tvSong = v.findViewById(R.id.textSong);
                                ImageView imgCover = v.findViewById(R.id.imgCover);
                                v.setTag(R.id.podcast, body);
                                tvArtist.setText(item.artist);
                                tvSong.setText(item.track);
                                requestManager.load(item.img).into(imgCover);
                            }
                            // The first row is shown without the background from the item layout.
                            if (linearLayout.getChildCount() > 0)
                                linearLayout.getChildAt(0).setBackground(null);
                        }
                    } catch (Exception e) {
                        // Any exception while building rows is printed and swallowed. Because the
                        // rows were removed first, the list can be left partly filled.
                        e.printStackTrace();
                    }
                }

                @Override public void onFailure(Call<LastSongsResponse> call, Throwable t) {
                    // no-op
                }
            });
        }
    }
}
