/*
 * A horizontal strip of DJs fetched from the server, hosted in a parent fragment that implements
 * OnChatFragmentDjListener. The view wires a RecyclerView to a ChatDjAdapter. Once the activity is
 * created, progress is shown and NetworkManager.djList is requested with a weakly held callback.
 * The callback passes the reply to onSuccess or onError, which fill the adapter and report the
 * list, or null on error, to the parent. Taps on an item are forwarded to the parent as
 * onChatDjSelected.
 */
package ro.solsabex.virginradio.fragment.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.adapter.chat.ChatDjAdapter;
import ro.solsabex.virginradio.model.chat.ChatDjItem;
import ro.solsabex.virginradio.model.chat.ChatDjList;
import ro.solsabex.virginradio.network.NetworkManager;
import ro.solsabex.virginradio.network.response.ChatDjListResponse;

public class ChatDjFragment extends Fragment implements ChatDjAdapter.OnDjItemSelected {

    private RecyclerView mDjRecyclerView = null;
    private TextView mEmptyListTextView;
    private ProgressBar mProgress = null;
    private OnChatFragmentDjListener mOnChatFragmentDjListener = null;

    public ChatDjFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment must implement the listener or this cast throws; without a parent
        // the listener stays null and every call to it is skipped.
        mOnChatFragmentDjListener = (OnChatFragmentDjListener)getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_djs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyListTextView = view.findViewById(R.id.empty_message);
        mProgress = view.findViewById(R.id.djs_lookup);
        mDjRecyclerView = view.findViewById(R.id.dj_recycler_view);
        mDjRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        mDjRecyclerView.setLayoutManager(layoutManager);

        ChatDjAdapter adapter = new ChatDjAdapter(this);
        mDjRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProgress.setVisibility(View.VISIBLE);
        // Runs after onViewCreated, so mProgress and the adapter already exist when the request
        // starts.
        NetworkManager.djList(new DjListCallback(this));
    }

    @Override
    public void onDjItemSelected(ChatDjItem item) {
        if (mOnChatFragmentDjListener != null) {
            mOnChatFragmentDjListener.onChatDjSelected(item);
        }
    }

    /**
     * Holds the fragment weakly and ignores replies once it is collected or detached, so a slow
     * request never touches a dead view.
     */
    private static class DjListCallback implements Callback<ChatDjListResponse> {

        private WeakReference<ChatDjFragment> fragmentW;

        DjListCallback(ChatDjFragment fragment) {
            fragmentW = new WeakReference<>(fragment);
        }

        @Override
        public void onResponse(Call<ChatDjListResponse> call, Response<ChatDjListResponse> response) {
            ChatDjFragment fragment = fragmentW.get();
            if (fragment != null && fragment.isAdded()) {
                ChatDjListResponse djListResponse = response.body();
                if (response.isSuccessful() && djListResponse != null) {
                    fragment.onSuccess(djListResponse.data);
                } else {
                    fragment.onError(false);
                }
            }
        }

        @Override
        public void onFailure(Call<ChatDjListResponse> call, Throwable t) {
            ChatDjFragment fragment = fragmentW.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.onError(true);
            }
        }
    }

    /**
     * Progress is always hidden. A null list or a missing adapter stops there without telling the
     * parent. An empty list only shows the empty message and also does not notify the parent. A
     * non-empty list is inserted and then reported.
     */
    private void onSuccess(ChatDjList list) {
        mProgress.setVisibility(View.GONE);
        if (mDjRecyclerView != null && mDjRecyclerView.getAdapter() != null && list != null) {
            List<ChatDjItem> djs = list.getDjs();
            if (djs.isEmpty()) {
                mEmptyListTextView.setVisibility(View.VISIBLE);
            } else {
                mEmptyListTextView.setVisibility(View.GONE);
                ((ChatDjAdapter)mDjRecyclerView.getAdapter()).insert(djs);
                if (mOnChatFragmentDjListener != null) {
                    mOnChatFragmentDjListener.onChatDjsAvailable(list);
                }
            }
        }
    }

    /**
     * Any failure reports null to the parent, which treats null as an error and shows its own
     * dialog and empty state.
     */
    private void onError(boolean internalError) {
        mProgress.setVisibility(View.GONE);
        if (mOnChatFragmentDjListener != null) {
            mOnChatFragmentDjListener.onChatDjsAvailable(null);
        }
    }
}
