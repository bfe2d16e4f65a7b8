/*
 * The chat screen: a ChatDjFragment in a child container plus a vertical list of DJ threads, both
 * built from the same DJ list. The child reports that list through onChatDjsAvailable. This
 * fragment stores it, fills the threads adapter and, if a chat notification was passed as an
 * argument, selects the DJ it names. DJ taps and thread taps both post a ChatDjSelectedEvent on
 * the app bus. onChatDjRequested lets a caller hand in a notification later; it is acted on at
 * once if the list is already loaded, otherwise when the list arrives.
 */
package ro.solsabex.virginradio.fragment.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.adapter.chat.ChatDjThreadsAdapter;
import ro.solsabex.virginradio.event.ChatDjSelectedEvent;
import ro.solsabex.virginradio.fragment.ICustomAppBar;
import ro.solsabex.virginradio.fragment.ReturnToHomeFragment;
import ro.solsabex.virginradio.model.AppBarModel;
import ro.solsabex.virginradio.model.chat.ChatDjItem;
import ro.solsabex.virginradio.model.chat.ChatDjList;
import ro.solsabex.virginradio.model.notifications.ChatNotificationData;

public class ChatFragment extends ReturnToHomeFragment implements ICustomAppBar, OnChatFragmentDjListener, ChatDjThreadsAdapter.OnThreadSelectedListener {

    public static final String TAG = ChatFragment.class.getName();

    /**
     * Bundle key for the serialized ChatNotificationData that names the DJ to open.
     */
    private static final String ARG_CHAT_NOTIFICATION = "arg:chat_notification";

    private RecyclerView mThreadsRecyclerView;
    private TextView mEmptyListTextView;
    /**
     * Null until the child reports a successful load and set back to null on error, so
     * checkArguments returns early in both cases.
     */
    private ChatDjList mChatDjList;

    public ChatFragment() {}

    public static ChatFragment newInstance(@Nullable ChatNotificationData pendingChatNotification) {
        ChatFragment fragment = new ChatFragment();
        // Arguments are set only when a notification exists; otherwise getArguments stays null.
        if (pendingChatNotification != null) {
            Bundle args = buildChatArgs(pendingChatNotification);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Pushes this screen's app bar model each time the fragment is attached.
        MainActivity.of(context).pushAppBarModel(getModel());
    }

    @Override
    public AppBarModel getModel() {
        return new AppBarModel(
                getString(R.string.title_chat),
                R.drawable.ic_arrow_back,
                AppBarModel.Action.BACK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fragmentManager = getChildFragmentManager();
        {
            // Adds the child only when the container is empty, so a child restored after a
            // configuration change is kept rather than replaced and refetched.
            Fragment f = fragmentManager.findFragmentById(R.id.chat_dj_fragment_container);
            if (f == null) {
                fragmentManager
                        .beginTransaction()
                        .replace(
                                R.id.chat_dj_fragment_container,
                                new ChatDjFragment())
                        .commit();
            }
        }
        mEmptyListTextView = view.findViewById(R.id.empty_message);
        mThreadsRecyclerView = view.findViewById(R.id.threads);
        mThreadsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mThreadsRecyclerView.setLayoutManager(layoutManager);

        ChatDjThreadsAdapter threadsAdapter = new ChatDjThreadsAdapter(this);
        mThreadsRecyclerView.setAdapter(threadsAdapter);
    }

    @Override
    public void onChatDjsAvailable(ChatDjList list) {
        mChatDjList = list;
        // A null list is the child's error signal: an error dialog is shown and the threads area
        // switches to its empty message.
        if (list != null) {
            // checkArguments runs before the threads are filled, so a pending selection event is
            // posted first. Arguments are not cleared afterwards, so each later non-null list
            // selects the same DJ again.
            checkArguments();
            List<ChatDjItem> djs = list.getDjs();
            populateThreads(djs);
        } else {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialogStyle)
                        .setTitle(R.string.title_error)
                        .setMessage(R.string.title_error_loading_djs)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
            populateThreads(null);
        }
    }

    /**
     * Returns at the first missing piece. For example, a notification whose djId is not in the
     * loaded list selects nothing.
     */
    private void checkArguments() {
        if (mChatDjList == null) {
            return;
        }
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        ChatNotificationData chatData = (ChatNotificationData) args.getSerializable(ARG_CHAT_NOTIFICATION);
        if (chatData == null) {
            return;
        }
        ChatDjItem requestedDj = mChatDjList.getDjById(chatData.djId);
        if (requestedDj == null) {
            return;
        }
        onChatDjSelected(requestedDj);
    }

    /**
     * Replaces the arguments with the new notification; a null notification leaves them null.
     * Selection happens now if the list is loaded, otherwise later in onChatDjsAvailable.
     */
    public void onChatDjRequested(ChatNotificationData pendingChatNotification) {
        Bundle args = buildChatArgs(pendingChatNotification);
        setArguments(args);
        checkArguments();
    }

    @Override
    public void onChatDjSelected(ChatDjItem chatDj) {
        AppState.instance().bus.post(new ChatDjSelectedEvent(chatDj));
    }

    @Override
    public void onDjThreadSelected(ChatDjItem chatDj) {
        AppState.instance().bus.post(new ChatDjSelectedEvent(chatDj));
    }

    @Nullable
    private static Bundle buildChatArgs(@Nullable ChatNotificationData pendingChatNotification) {
        Bundle bundle = null;
        if (pendingChatNotification != null) {
            bundle = new Bundle();
            bundle.putSerializable(ARG_CHAT_NOTIFICATION, pendingChatNotification);
        }
        return bundle;
    }

    /**
     * Does nothing before the view exists. A null or empty list hides the threads and shows the
     * empty message; otherwise the DJs are inserted into the adapter.
     */
    private void populateThreads(@Nullable List<ChatDjItem> djs) {
        if (mThreadsRecyclerView != null) {
            if (djs != null && !djs.isEmpty()) {
                mThreadsRecyclerView.setVisibility(View.VISIBLE);
                mEmptyListTextView.setVisibility(View.GONE);
                ChatDjThreadsAdapter threadsAdapter = (ChatDjThreadsAdapter) mThreadsRecyclerView.getAdapter();
                if (threadsAdapter != null) {
                    threadsAdapter.insert(djs);
                }
            } else {
                mThreadsRecyclerView.setVisibility(View.GONE);
                mEmptyListTextView.setVisibility(View.VISIBLE);
            }
        }
    }
}
