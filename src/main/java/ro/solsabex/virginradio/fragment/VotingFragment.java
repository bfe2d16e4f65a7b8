/*
 * Shows a two-tab voting screen. The outer fragment pushes its app bar model to the main activity
 * on attach, puts a tab strip over a pager of per-mode vote pages, and keeps the voting network
 * manager's auto-update running between start and stop. Each page reads its mode from its
 * arguments, picks a placeholder from app state by mode alias, and loads songs only when the
 * current session's mode equals its own. Session updates arrive on the app-state bus, which a page
 * joins only while started. Vote and song requests report back through a callback that holds a
 * weak reference to the page.
 */
package ro.solsabex.virginradio.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.adapter.VotingSongAdapter;
import ro.solsabex.virginradio.event.VotingSessionEvent;
import ro.solsabex.virginradio.model.AppBarModel;
import ro.solsabex.virginradio.model.VotesPlaceholdersData;
import ro.solsabex.virginradio.model.voting.VotingSessionData;
import ro.solsabex.virginradio.model.voting.VotingSong;
import ro.solsabex.virginradio.model.voting.VotingSongsData;
import ro.solsabex.virginradio.network.voting.VotingNetworkManager;
import ro.solsabex.virginradio.network.voting.VotingResponseCallback;

public class VotingFragment extends ReturnToHomeFragment implements ICustomAppBar {

  private static final String ARG_SELECTED_INDEX = "arg:selectedIndex";

  public static VotingFragment newInstance(VotingSessionData.VotingMode votingMode) {
    VotingFragment fragment = new VotingFragment();
    Bundle bundle = new Bundle();
    // The tab index is stored instead of the mode, so any mode other than TAKEOVER, null included,
    // opens the vote-song tab.
    bundle.putInt(ARG_SELECTED_INDEX, votingMode == VotingSessionData.VotingMode.TAKEOVER ?
      VotingPagerAdapter.INDEX_TAKEOVER :
      VotingPagerAdapter.INDEX_VOTE_SONG);
    fragment.setArguments(bundle);

    return fragment;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    // getModel calls getString, so this runs only after super.onAttach has attached the fragment.
    MainActivity.of(context).pushAppBarModel(getModel());
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_voting, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

    String[] pageTitles = view.getResources().getStringArray(R.array.voting_tab_names);

    ViewPager viewPager = view.findViewById(R.id.voting_view_pager);
    // Pages go to the child fragment manager so they live and die with this fragment. The tab
    // count comes from the titles array, while getItem builds pages only for indices 0 and 1, so
    // the array and the two index constants must stay in step.
    viewPager.setAdapter(new VotingPagerAdapter(getChildFragmentManager(), pageTitles));
    TabLayout tabLayout = view.findViewById(R.id.voting_tab_layout);
    tabLayout.setupWithViewPager(viewPager);

    Bundle args = getArguments();
    if (args != null) {
      // A missing argument falls back to 0, the vote-song tab.
      viewPager.setCurrentItem(args.getInt(ARG_SELECTED_INDEX, 0));
    }
  }

  @Override public AppBarModel getModel() {
    return new AppBarModel(getString(R.string.title_voting), R.drawable.ic_arrow_back, AppBarModel.Action.BACK);
  }

  @Override public void onStart() {
    super.onStart();
    // Auto-update runs only while this screen is started; onStop stops it before the fragment goes
    // down.
    VotingNetworkManager.startAutoUpdate();
  }

  @Override public void onStop() {
    VotingNetworkManager.stopAutoUpdate();
    super.onStop();
  }

  private static class VotingPagerAdapter extends FragmentPagerAdapter {
    static final int INDEX_VOTE_SONG = 0;
    static final int INDEX_TAKEOVER = 1;

    private final String[] pageTitles;

    VotingPagerAdapter(FragmentManager fm, String[] pageTitles) {
      super(fm);
      this.pageTitles = pageTitles;
    }

    /**
     * The pager asks for each position once and then reuses the fragment it keeps in the manager,
     * so newInstance runs on first display and not on every swipe.
     */
    @Override public Fragment getItem(int position) {
      Fragment fragment = null;
      switch (position) {
        case INDEX_VOTE_SONG:
          fragment = VoteFragment.newInstance(VotingSessionData.VotingMode.VOTE_SONG);
          break;
        case INDEX_TAKEOVER:
          fragment = VoteFragment.newInstance(VotingSessionData.VotingMode.TAKEOVER);
          break;
      }
      return fragment;
    }

    @Override public int getCount() {
      return pageTitles.length;
    }

    @Override public CharSequence getPageTitle(int position) {
      return pageTitles[position];
    }
  }

  public static class VoteFragment extends Fragment implements VotingSongAdapter.OnVoteActionCallback {
    private static final String ARG_TYPE = "arg:voting_type";

    static VoteFragment newInstance(VotingSessionData.VotingMode votingMode) {
      VoteFragment voteFragment = new VoteFragment();
      Bundle bundle = new Bundle();
      // Only the enum ordinal is saved. getVotingMode bounds-checks it when reading, and
      // reordering the enum changes which mode a page resolves to.
      bundle.putInt(ARG_TYPE, votingMode.ordinal());
      voteFragment.setArguments(bundle);

      return voteFragment;
    }

    private RecyclerView voteSongsRecyclerView;
    private View songsLookupView;
    private ImageView emptyListImageView;

    /**
     * -1 means no mode argument: getVotingMode then returns null, and populate's ordinal
     * comparison can never match.
     */
    private int votingModeType = -1;
    /**
     * Set by setupPlaceholders to the first entry whose key contains this page's mode alias. It
     * stays null when none matches and is passed to the song adapter as it is.
     */
    private VotesPlaceholdersData placeholder;

    @Override public void onDownVote(String songId) {
      // Vote callbacks pass true, so a "vote registered" toast shows before the returned list
      // replaces the current one.
      VotingNetworkManager.downVote(songId, new VotingCallback(this, true));
    }

    @Override public void onUpVote(String songId) {
      VotingNetworkManager.upVote(songId, new VotingCallback(this, true));
    }

    @Override public void onRegisterNotification(VotingSong votingSong) {
      FragmentManager fm = getChildFragmentManager();
      // The child manager ties the dialog to this page instead of the activity.
      VotingNotificationFragment.newInstance(votingSong).show(fm, "voting_notification_fragment");
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle args = getArguments();
      if (args != null) {
        votingModeType = args.getInt(ARG_TYPE, -1);
      }
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_vote, container, false);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      songsLookupView = view.findViewById(R.id.songs_lookup);
      emptyListImageView = view.findViewById(R.id.empty_vote_image);
      // Must run after emptyListImageView is found, since the matched image loads into it, and
      // before the adapter is built, since the adapter takes the chosen placeholder.
      setupPlaceholders();
      voteSongsRecyclerView = view.findViewById(R.id.vote_songs);
      LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
      voteSongsRecyclerView.setLayoutManager(layoutManager);
      voteSongsRecyclerView.setAdapter(new VotingSongAdapter(this, placeholder));
      populate(true);
    }

    private void setupPlaceholders() {
      VotesPlaceholdersData[] votesPlaceholdersDataList = AppState.instance().getVotesPlaceholdersData();
      VotingSessionData.VotingMode votingMode = getVotingMode();
      if (votesPlaceholdersDataList != null && votingMode != null) {
        for (VotesPlaceholdersData placeholder : votesPlaceholdersDataList) {
          // A substring match on the key. The loop breaks on the first hit, so when several keys
          // contain the alias, array order decides.
          if (placeholder.key != null && placeholder.key.contains(votingMode.alias)) {
            if (!TextUtils.isEmpty(placeholder.image)) {
              Glide.with(emptyListImageView.getContext()).load(placeholder.image)
                .into(emptyListImageView);
            }
            this.placeholder = placeholder;
            break;
          }
        }
      }
    }

    @Nullable private VotingSessionData.VotingMode getVotingMode() {
      VotingSessionData.VotingMode[] votingModes = VotingSessionData.VotingMode.values();
      // With two modes, ordinal 1 gives the second constant, while -1 or 2 give null.
      return votingModeType > -1 && votingModeType < votingModes.length ?
        votingModes[votingModeType] :
        null;
    }

    /**
     * Songs load only when a session exists and its mode matches this page; otherwise the spinner
     * hides and the empty image shows. With the indicator the manager fetches on its own. Without
     * it, the current session data is passed in, which is how bus updates refresh the list without
     * a spinner.
     */
    private void populate(boolean showLoadingIndicator) {
      VotingSessionData data = AppState.instance().getVotingSessionData();
      VotingSessionData.VotingMode votingMode = data != null ? data.getVotingMode() : null;
      if (votingMode != null && votingModeType == votingMode.ordinal()) {
        if (showLoadingIndicator) {
          songsLookupView.setVisibility(View.VISIBLE);
          VotingNetworkManager.songs(new VotingCallback(this));
        } else {
          VotingNetworkManager.songs(new VotingCallback(this), data);
        }
      } else {
        songsLookupView.setVisibility(View.GONE);
        emptyListImageView.setVisibility(View.VISIBLE);
      }
    }

    void updateSongList(@Nullable List<VotingSong> votingSongs) {
      // Hidden before the checks below, so the spinner clears even when the list itself is left
      // alone.
      songsLookupView.setVisibility(View.GONE);

      Activity activity = getActivity();
      // The list updates only if the activity is alive, not finishing, and this page is resumed. A
      // result that arrives while the page is paused is dropped until the next session event calls
      // populate again.
      if (activity != null && !activity.isFinishing() && isResumed() && voteSongsRecyclerView != null) {
        VotingSongAdapter adapter = (VotingSongAdapter) voteSongsRecyclerView.getAdapter();
        if (adapter != null) {
          adapter.update(votingSongs);
          // A null list and an empty list both show the empty image.
          if (votingSongs == null || votingSongs.isEmpty()) {
            emptyListImageView.setVisibility(View.VISIBLE);
          } else {
            emptyListImageView.setVisibility(View.GONE);
          }
        }
      }
    }

    /**
     * The throwable is not inspected; every failure gives the same toast, and only when a context
     * is still there.
     */
    void onError(Throwable t) {
      songsLookupView.setVisibility(View.GONE);
      Context ctx = getContext();
      if (ctx != null) {
        Toast.makeText(ctx, R.string.error_voting, Toast.LENGTH_SHORT).show();
      }
    }

    @Override public void onStart() {
      super.onStart();
      // Registered only while started, so session events never reach a stopped page; onStop
      // unregisters before the superclass runs.
      AppState.instance().bus.register(this);
    }

    @Override public void onStop() {
      AppState.instance().bus.unregister(this);
      super.onStop();
    }

    @Subscribe
    public void handleVotingSessionUpdate(VotingSessionEvent event) {
      // Null session data clears the list. Any other session calls populate without the spinner,
      // which checks again whether the mode matches this page.
      if (event.sessionData == null) {
        updateSongList(null);
      } else {
        populate(false);
      }
    }

    /**
     * The weak reference lets a request outlive the page without keeping it in memory. Each
     * callback method checks get() and does nothing once the page has been collected.
     */
    private static class VotingCallback extends VotingResponseCallback<VotingSongsData> {
      WeakReference<VoteFragment> fragmentWeakReference;
      final boolean showVotingMessage;

      VotingCallback(VoteFragment fragment, boolean showVotingMessage) {
        this.fragmentWeakReference = new WeakReference<>(fragment);
        this.showVotingMessage = showVotingMessage;
      }

      VotingCallback(VoteFragment fragment) {
        this(fragment, false);
      }

      @Override public void onResponse(VotingSongsData response) {
        VoteFragment voteFragment = fragmentWeakReference.get();
        if (voteFragment != null) {
          if (showVotingMessage) {
            Context ctx = voteFragment.getContext();
            if (ctx != null) {
              Toast.makeText(ctx, R.string.vote_registered, Toast.LENGTH_SHORT).show();
            }
          }
          // The songs go through updateSongList, which accepts null and enforces the lifecycle
          // checks.
          voteFragment.updateSongList(response.songs);
        }
      }

      @Override public void onError(Throwable t) {
        VoteFragment voteFragment = fragmentWeakReference.get();
        if (voteFragment != null) {
          voteFragment.onError(t);
        }
      }
    }
  }
}
