/*
 * Shows the home screen as a vertical list whose adapter is built from data held in AppState: home
 * items, slider items, contest data and an optional voting mode. The voting mode is included only
 * when the remote config flag show_dj_section is true and the stored voting session is valid.
 * While the fragment is started it is registered on the AppState event bus, and voting session
 * events push a new voting mode, or null, into the existing adapter.
 */
package ro.solsabex.virginradio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.greenrobot.eventbus.Subscribe;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.adapter.HomeAdapter;
import ro.solsabex.virginradio.event.VotingSessionEvent;
import ro.solsabex.virginradio.model.AppBarModel;
import ro.solsabex.virginradio.model.voting.VotingSessionData;

public class HomeFragment extends Fragment implements ICustomAppBar {
    private RecyclerView recyclerView = null;

    /**
     * Static so the app bar model can be built from any context; returns null for a null context.
     * Adds the chat menu item id to the home title, menu icon and open-menu action.
     */
    public static AppBarModel buildAppBarModel(Context context) {
        if (context == null) {
            return null;
        }

        return new AppBarModel(context.getString(R.string.title_home), R.drawable.ic_menu, AppBarModel.Action.OPEN_MENU, R.id.menu_item_open_chat);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Dividers follow the layout manager's vertical orientation and use the home_divider
        // drawable.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.home_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Stays null unless the flag is on and a valid session exists; null is what the adapter
        // receives when voting is off.
        VotingSessionData.VotingMode votingMode = null;
        boolean votingEnabled = FirebaseRemoteConfig.getInstance().getBoolean("show_dj_section");

        if (votingEnabled) {
            VotingSessionData votingSessionData = AppState.instance().getVotingSessionData();
            if (votingSessionData != null && votingSessionData.isValid()) {
                votingMode = votingSessionData.getVotingMode();
            }
        }

        HomeAdapter adapter = new HomeAdapter(AppState.instance().getHomeData(), AppState.instance().getHomeSliderData(), AppState.instance().getContestData(), votingMode);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        MainActivity.of(context).setAppBarModelRoot(getModel());
    }

    @Override
    public AppBarModel getModel() {
        return buildAppBarModel(getContext());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering in onStart and unregistering in onStop means events are received only while
        // the fragment is started.
        AppState.instance().bus.register(this);
    }

    @Override
    public void onStop() {
        AppState.instance().bus.unregister(this);

        super.onStop();
    }

    @Subscribe
    public void handleVotingSessionUpdate(VotingSessionEvent votingSessionUpdate) {
        // Events that arrive before the list and its adapter exist are skipped.
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }

        // A null session passes null to updateVoting; otherwise the session's voting mode is
        // passed.
        if (votingSessionUpdate.sessionData == null) {
            ((HomeAdapter) recyclerView.getAdapter()).updateVoting(null);
        } else {
            ((HomeAdapter) recyclerView.getAdapter()).updateVoting(votingSessionUpdate.sessionData.getVotingMode());
        }
    }
}
