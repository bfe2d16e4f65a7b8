/*
 * Hosts the app's screens: a root fragment in the main container, detail screens added on top of
 * it through the fragment back stack, a menu fragment, and a player fragment whose view acts as a
 * bottom sheet. Click events arriving on the app event bus become fragment transactions. A stack
 * of app bar models tracks the navigation: each push sets the toolbar title, the home icon and the
 * one visible options item, and each pop restores the entry beneath, so pushes and pops must stay
 * paired with fragment navigation. Notification extras from the launch intent or a new intent are
 * dispatched after a short delay, and remote config decides whether the chat action is shown.
 */
package ro.solsabex.virginradio.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Stack;

import org.greenrobot.eventbus.Subscribe;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.event.ArticleClickedEvent;
import ro.solsabex.virginradio.event.ArtistClickedEvent;
import ro.solsabex.virginradio.event.ChatCreateUserEvent;
import ro.solsabex.virginradio.event.ChatDjSelectedEvent;
import ro.solsabex.virginradio.event.ChatPhotoSelectedEvent;
import ro.solsabex.virginradio.event.ContestClickEvent;
import ro.solsabex.virginradio.event.OpenBrowserEvent;
import ro.solsabex.virginradio.event.PlayPodcastEvent;
import ro.solsabex.virginradio.event.VotingClickedEvent;
import ro.solsabex.virginradio.fragment.ArticleDetailsFragment;
import ro.solsabex.virginradio.fragment.ArtistDetailsFragment;
import ro.solsabex.virginradio.fragment.ArtistsFragment;
import ro.solsabex.virginradio.fragment.ContactFragment;
import ro.solsabex.virginradio.fragment.ContestDetailsFragment;
import ro.solsabex.virginradio.fragment.HomeFragment;
import ro.solsabex.virginradio.fragment.Last5SongsFragment;
import ro.solsabex.virginradio.fragment.MenuFragment;
import ro.solsabex.virginradio.fragment.NewsFragment;
import ro.solsabex.virginradio.fragment.ScheduleFragment;
import ro.solsabex.virginradio.fragment.SendLiveMessageFragment;
import ro.solsabex.virginradio.fragment.SettingsFragment;
import ro.solsabex.virginradio.fragment.VotingFragment;
import ro.solsabex.virginradio.fragment.chat.ChatCreateUserFragment;
import ro.solsabex.virginradio.fragment.chat.ChatFragment;
import ro.solsabex.virginradio.fragment.chat.ChatMessagesFragment;
import ro.solsabex.virginradio.fragment.chat.ChatPreviewImageFragment;
import ro.solsabex.virginradio.model.AppBarModel;
import ro.solsabex.virginradio.model.PodcastItem;
import ro.solsabex.virginradio.model.notifications.ChatNotificationData;
import ro.solsabex.virginradio.model.notifications.NotificationData;

/**
 * Also acts as the menu fragment's listener, so menu clicks and open/close toggles arrive here.
 */
public class MainActivity extends AppCompatActivity implements MenuFragment.MenuListener {

    private Fragment mPlayerFragment;
    private MenuFragment mMenuFragment;
    private View mOverlay;
    private BottomSheetBehavior<View> mBottomSheetBehavior;

    /**
     * The top entry drives the toolbar and the back/home behaviour; popAppBarModel never removes
     * the bottom entry, so a root model always remains once one is pushed.
     */
    private final Stack<AppBarModel> mAppBarModelStack = new Stack<>();

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Uses a plain instanceof check, so a context that only wraps this activity yields null rather
     * than the activity.
     */
    public static MainActivity of(Context context) {
        return context instanceof MainActivity
                ? (MainActivity) context
                : null;
    }

    private final BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Only the collapsed state hides the overlay, so dragging, settling and expanded all
            // show it.
            mOverlay.setVisibility(newState == BottomSheetBehavior.STATE_COLLAPSED
                    ? View.GONE
                    : View.VISIBLE);
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            // The overlay fades with the sheet: at a slide offset of 0.5 the overlay is half
            // opaque.
            mOverlay.setAlpha(slideOffset);
        }
    };

    /**
     * Id of the single options item that onPrepareOptionsMenu leaves visible; it is replaced on
     * every push and on each pop that finds an action bar.
     */
    private int visibleMenuItemId = 0;

    /**
     * Stays null until onCreateOptionsMenu adds the chat item; checkChatIconVisibility uses null
     * to decide whether the menu must be rebuilt.
     */
    private View mChatIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Unregistered in onDestroy, so the @Subscribe handlers below run only while this activity
        // exists.
        AppState.instance().bus.register(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Must follow setContentView because it looks up the player and menu fragments that the
        // layout declares by id.
        setupFragments();

        mOverlay = findViewById(R.id.overlay);

        // The behaviour is attached only when the player fragment already has its view.
        final View bottomSheet = mPlayerFragment.getView();
        if (bottomSheet != null) {
            mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            mBottomSheetBehavior.setBottomSheetCallback(mBottomSheetCallback);
        }

        // Handles a notification that cold-started the activity; onNewIntent covers one that
        // arrives while it is running.
        checkNotification(getIntent());
        fetchRemoteConfig();
    }

    @Override
    protected void onDestroy() {
        try {
            AppState.instance().bus.unregister(this);
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is not called, so getIntent keeps returning the original launch intent.
        checkNotification(intent);
    }

    @Override
    public void onBackPressed() {
        try {
            // An expanded player consumes the first back press; only after that does the top app
            // bar model decide what back does.
            if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return;
            }
            final AppBarModel appBarModel = mAppBarModelStack.peek();
            switch (appBarModel.getAction()) {
                case OPEN_MENU:
                case BACK: {
                    // popBackStackImmediate returns true only when a transaction was popped, so
                    // the model pop stays paired with a real fragment pop; with nothing left to
                    // pop, the user is asked to confirm leaving.
                    if (getSupportFragmentManager().popBackStackImmediate()) {
                        popAppBarModel();
                    } else {
                        new AlertDialog.Builder(this, R.style.AppTheme_AlertDialogStyle)
                                .setTitle(R.string.message_exit)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setNegativeButton(R.string.no, null)
                                .show();
                    }
                }
                break;
                case CLOSE_MENU:
                    // CLOSE_MENU on top means the menu is open, so back hides the menu instead of
                    // navigating.
                    mMenuFragment.setVisible(false, true);
                    break;
            }
        } catch (IllegalStateException e) {
            // popBackStackImmediate throws IllegalStateException when called after the state has
            // been saved; the press is dropped in that case.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reads the last activated remote config; fetchRemoteConfig re-checks visibility once
        // newer values are activated.
        boolean showChatSection = FirebaseRemoteConfig.getInstance().getBoolean("show_chat_section");
        if (showChatSection) {
            // add empty item, custom actionBarLayout
            final MenuItem goToChatItem = menu.add(Menu.NONE, R.id.menu_item_open_chat, 10, R.string.chat_menu);
            goToChatItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            mChatIcon = LayoutInflater.from(this).inflate(R.layout.chat_menu_action_view, null);
            goToChatItem.setActionView(mChatIcon);
            mChatIcon.setOnClickListener((v) -> {
                // check if user exists
                if (AppState.instance().getChatUserStorage().containsUser()) {
                    onGoToChat(ChatCreateUserEvent.DEFAULT);
                } else {
                    ChatCreateUserFragment.newInstance(false)
                            .show(getSupportFragmentManager(), ChatCreateUserFragment.TAG);
                }
            });
            // Applies the current flag to the freshly inflated icon.
            checkChatIconVisibility();
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        for (int i = 0, n = menu.size(); i < n; i++) {
            MenuItem item = menu.getItem(i);
            // Exactly the items whose id equals visibleMenuItemId stay visible; for example, the
            // chat item shows only while the top model's menu item id is menu_item_open_chat.
            item.setVisible(item.getItemId() == visibleMenuItemId);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button follows the top model: OPEN_MENU opens the menu, BACK pops the
        // model and then one fragment, and CLOSE_MENU hides the menu. It also collapses the player
        // first.
        if (item.getItemId() == android.R.id.home) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            if (!mAppBarModelStack.isEmpty()) {
                final AppBarModel appBarModel = mAppBarModelStack.peek();
                switch (appBarModel.getAction()) {
                    case OPEN_MENU:
                        mMenuFragment.setVisible(true, true);
                        break;
                    case BACK:
                        popAppBarModel();
                        getSupportFragmentManager().popBackStackImmediate();
                        break;
                    case CLOSE_MENU:
                        mMenuFragment.setVisible(false, true);
                        break;
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The five root entries swap the main container through setRootFragment and clear the back
     * stack. Send message, settings and contact are instead added over the current screen in the
     * secondary container with a named back stack entry, so back removes them; each uses its own
     * animation pair for both enter and pop.
     */
    @Override
    public void onMenuItemClicked(View sender, int itemId) {
        switch (itemId) {
            case R.id.item_home:
                try {
                    setRootFragment(HomeFragment.class);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.item_schedule:
                try {
                    setRootFragment(ScheduleFragment.class);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.item_artists:
                try {
                    setRootFragment(ArtistsFragment.class);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.item_news:
                try {
                    setRootFragment(NewsFragment.class);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.item_last_songs:
                try {
                    setRootFragment(Last5SongsFragment.class);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.item_send_message:
                try {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.expand_from_5, R.anim.shrink_to_5, R.anim.expand_from_5, R.anim.shrink_to_5)
                            .add(R.id.secondaryContainer, new SendLiveMessageFragment())
                            .addToBackStack("SLM")
                            .commit();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.item_settings:
                try {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.expand_from_7, R.anim.shrink_to_7, R.anim.expand_from_7, R.anim.shrink_to_7)
                            .add(R.id.secondaryContainer, new SettingsFragment())
                            .addToBackStack("Settings")
                            .commit();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.item_contact:
                try {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.expand_from_6, R.anim.shrink_to_6, R.anim.expand_from_6, R.anim.shrink_to_6)
                            .add(R.id.secondaryContainer, new ContactFragment())
                            .addToBackStack("Contact")
                            .commit();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onMenuToggled(boolean opened) {
        // Keeps the stack in step with the menu: opening pushes the menu's model and closing pops
        // it, so the toolbar returns to the screen beneath.
        if (opened) {
            pushAppBarModel(mMenuFragment.getModel());
        } else {
            popAppBarModel();
        }
    }

    private void setupFragments() {
        // After recreation the fragment manager restores the tagged HomeFragment, so the check
        // prevents adding a second one.
        if (getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName()) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.mainContainer, new HomeFragment(), HomeFragment.class.getName())
                    .commit();
        }
        // Both fragments come from the layout by id and must exist in activity_main.
        mPlayerFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentPlayer);
        mMenuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentMenu);
    }

    private void checkNotification(Intent intent) {
        if (intent != null) {
            // Nothing happens unless the intent carries a NotificationData under
            // "notification_data".
            final NotificationData data = (NotificationData) intent.getSerializableExtra("notification_data");
            if (data != null) {
                // The dispatch runs 100 ms later on the current thread's looper instead of inline.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (data.type) {
                            case "200": {
                                // news
                                try {
                                    // Type "200" carries an article id as text; a non-numeric id
                                    // throws NumberFormatException, which is caught and logged.
                                    AppState.instance().bus.post(new ArticleClickedEvent(Integer.parseInt(data.id)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                            case "300": {
                                // podcast
                                try {
                                    // Type "300" plays a podcast only when AppState knows its id;
                                    // an unknown id is ignored.
                                    final PodcastItem podcastItem = AppState.instance().getPodcastWithId(data.id);
                                    if (podcastItem != null) {
                                        AppState.instance().bus.post(new PlayPodcastEvent(podcastItem));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                            default: {
                                // chat or something else
                                if (data instanceof ChatNotificationData) {
                                    goToChatFromNotification(new ChatCreateUserEvent((ChatNotificationData) data));
                                }
                            }
                            break;
                        }
                    }
                }, 100);
            }
        }
    }

    public void pushAppBarModel(AppBarModel model) {
        if (model == null) {
            return;
        }
        // The entry pushed is what model.orElse returns given the current top, which is null when
        // the stack is empty.
        final AppBarModel appBarModel = model.orElse(mAppBarModelStack.isEmpty() ? null : mAppBarModelStack.peek());
        mAppBarModelStack.push(appBarModel);
        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // A null title or a 0 icon leaves the toolbar's current value in place.
            if (appBarModel.getTitle() != null) {
                supportActionBar.setTitle(appBarModel.getTitle());
            }
            if (appBarModel.getIcon() != 0) {
                supportActionBar.setHomeAsUpIndicator(appBarModel.getIcon());
            }
        }
        // Invalidating the menu makes onPrepareOptionsMenu reapply visibility for the new id.
        visibleMenuItemId = appBarModel.getMenuItemId();
        supportInvalidateOptionsMenu();
    }

    public void popAppBarModel() {
        // With one entry or none this does nothing, so the root model is never popped.
        if (mAppBarModelStack.size() > 1) {
            mAppBarModelStack.pop();
            final AppBarModel appBarModel = mAppBarModelStack.peek();
            final ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                if (appBarModel.getTitle() != null) {
                    supportActionBar.setTitle(appBarModel.getTitle());
                }
                // Unlike pushAppBarModel, the icon is applied even when it is 0.
                supportActionBar.setHomeAsUpIndicator(appBarModel.getIcon());
                visibleMenuItemId = appBarModel.getMenuItemId();
                supportInvalidateOptionsMenu();
            }
        }
    }

    public void setAppBarModelRoot(AppBarModel model) {
        if (model == null) {
            return;
        }
        // Clearing first makes the new model the only entry, and orElse then receives null.
        mAppBarModelStack.clear();
        pushAppBarModel(model);
    }

    public void setRootFragment(Class<? extends Fragment> fragmentClass) {
        mMenuFragment.setVisible(false, true);
        final String tag = fragmentClass.getName();
        final FragmentManager fm = getSupportFragmentManager();
        // A fragment already registered under the class name is reused; otherwise a new one is
        // made through its public no-argument constructor.
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            try {
                fragment = fragmentClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, so all detail
        // screens are discarded; this pop is queued before the replace below.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Tagging with the class name lets a later call find this same instance.
        fm.beginTransaction().replace(R.id.mainContainer, fragment, tag).commit();
    }

    public void setPlayerFragmentVisible(boolean visible) {
        final View view = mPlayerFragment.getView();
        if (view != null) {
            // GONE also removes the player from layout, not just from view.
            view.setVisibility(visible
                    ? View.VISIBLE
                    : View.GONE);
        }
    }

    @Subscribe
    public void onOpenBrowserClicked(OpenBrowserEvent event) {
        final String link = event.getLink();
        // A null link is ignored; otherwise the system picks an app to view the parsed URI.
        if (link != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }

    @Subscribe
    public void onArticleClicked(ArticleClickedEvent event) {
        // Detail screens go through goToFragment, which adds them over the current screen so back
        // returns to it.
        goToFragment(ArticleDetailsFragment.newInstance(event.getId()));
    }

    @Subscribe
    public void onVotingClicked(VotingClickedEvent event) {
        goToFragment(VotingFragment.newInstance(event.mode));
    }

    @Subscribe
    public void onArtistClicked(ArtistClickedEvent event) {
        goToFragment(ArtistDetailsFragment.newInstance(event.getId(), event.getName()));
    }

    @Subscribe
    public void onPhotoItemClicked(ChatPhotoSelectedEvent event) {
        goToFragment(ChatPreviewImageFragment.newInstance(event.getPhotoUrl()));
    }

    @Subscribe
    public void onGoToChat(ChatCreateUserEvent createUserEvent) {
        // The tag lets goToChatFromNotification find this fragment later.
        goToFragment(ChatFragment.newInstance(createUserEvent.chatNotificationData), ChatFragment.TAG);
    }

    @Subscribe
    public void onChatDjItemClicked(ChatDjSelectedEvent event) {
        // Tagged so goToChatFromNotification can check whether this DJ's messages are already
        // showing.
        goToFragment(ChatMessagesFragment.newInstance(event.getChatDjItem()), ChatMessagesFragment.TAG);
    }

    @Subscribe
    public void onContestClicked(ContestClickEvent contestClickEvent) {
        goToFragment(ContestDetailsFragment.newInstance(contestClickEvent.contestId, contestClickEvent.contest));
    }

    private void goToChatFromNotification(ChatCreateUserEvent createUserEvent) {
        final ChatMessagesFragment chatMessagesFragment = (ChatMessagesFragment) getSupportFragmentManager().findFragmentByTag(ChatMessagesFragment.TAG);
        final ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);
        // If a resumed messages screen belongs to the same DJ, it only refreshes to the notified
        // message. For another DJ, that screen and its model are popped and the chat fragment
        // opens the requested DJ. Without a resumed messages screen, an existing chat fragment
        // handles the request; otherwise the chat screen is opened with the event.
        if (chatMessagesFragment != null && chatMessagesFragment.isResumed()) {
            if (chatMessagesFragment.isFragmentForSameDj(createUserEvent.chatNotificationData.djId)) {
                chatMessagesFragment.refreshMessages(createUserEvent.chatNotificationData.messageId);
            } else {
                if (getSupportFragmentManager().popBackStackImmediate()) popAppBarModel();
                if (chatFragment != null) {
                    chatFragment.onChatDjRequested(createUserEvent.chatNotificationData);
                }
            }
        } else if (chatFragment != null) {
            chatFragment.onChatDjRequested(createUserEvent.chatNotificationData);
        } else {
            onGoToChat(createUserEvent);
        }
    }

    private void goToFragment(Fragment fragment) {
        goToFragment(fragment, null);
    }

    private void goToFragment(Fragment fragment, String tag) {
        // add rather than replace keeps the screen below alive; the back stack entry is named
        // after the fragment's simple class name, and the same fades are used for entering,
        // exiting and popping.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.mainContainer, fragment, tag)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    private void fetchRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // once every 2 hours
        remoteConfig
                .fetch(60 * 60 * 2)
                .addOnSuccessListener(this, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Fetched values take effect only after activate; once it completes, the
                        // chat icon is re-checked against them.
                        remoteConfig
                                .activate()
                                .addOnCompleteListener(
                                        MainActivity.this,
                                        task -> checkChatIconVisibility());
                    }
                }).addOnFailureListener(this, error -> {
        });
    }

    private void checkChatIconVisibility() {
        final boolean show = FirebaseRemoteConfig.getInstance().getBoolean("show_chat_section");
        if (mChatIcon != null) {
            // INVISIBLE hides the icon but keeps its space in the toolbar.
            mChatIcon.setVisibility(show
                    ? View.VISIBLE
                    : View.INVISIBLE);
        } else if (show) {
            // With no icon yet and chat enabled, invalidating rebuilds the menu so
            // onCreateOptionsMenu can add the chat item.
            supportInvalidateOptionsMenu();
        }
    }
}
