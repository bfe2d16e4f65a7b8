/*
 * Shows the chat with one DJ: a reversed list of messages, a composer for text and photo messages,
 * and the current chat user's avatar and nickname. The DJ comes from the fragment arguments and
 * the user from stored app state at attach time. The first page loads once the activity is
 * created, and older pages load when the adapter asks, using a message id as the cursor. Every
 * list reply goes through MessageListCallback, which holds the fragment weakly and calls onSuccess
 * or onError only while the fragment is still added. A flag on that callback decides whether the
 * reply replaces the list or inserts only its first message. AppState.CURRENT_CHAT_DJ points at
 * this fragment's DJ from view creation until view destruction.
 */
package ro.solsabex.virginradio.fragment.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.adapter.chat.ChatMessagesAdapter;
import ro.solsabex.virginradio.event.ChatPhotoSelectedEvent;
import ro.solsabex.virginradio.fragment.ICustomAppBar;
import ro.solsabex.virginradio.model.AppBarModel;
import ro.solsabex.virginradio.model.chat.ChatDjItem;
import ro.solsabex.virginradio.model.chat.ChatMessageItem;
import ro.solsabex.virginradio.model.chat.ChatMessageList;
import ro.solsabex.virginradio.model.chat.ChatUser;
import ro.solsabex.virginradio.network.NetworkManager;
import ro.solsabex.virginradio.network.response.ChatMessageListResponse;
import ro.solsabex.virginradio.util.Permissions;
import ro.solsabex.virginradio.util.Utils;

public class ChatMessagesFragment extends Fragment implements ICustomAppBar,
        ChatMessagesAdapter.OnChatMessageListener, ChatCreateUserFragment.OnUserCreatedListener {
    public static final String TAG = ChatMessagesFragment.class.getName();
    private static final String ARG_DJ_ITEM = "arg_dj_item";
    /**
     * Request code that onActivityResult matches to pick out the photo chooser's result.
     */
    private static final int GET_IMAGE_REQUEST = 10028;

    private ChatDjItem mChatDjItem;
    private ChatUser mChatUser;


    private ImageView mUserImage;
    private TextView mUserName;
    private EditText mMessage;
    private ImageButton mSendMessage;
    private RecyclerView mMessagesRecyclerView;
    private ProgressBar mSending;

    /**
     * Path where a camera capture is written, set by the photo dialog's callback; onActivityResult
     * uses it only when the result intent carries no data Uri.
     */
    private Uri mImageUri;

    /**
     * Id of the message whose older page is being fetched; it blocks repeat requests for that id
     * until a page arrives or onError resets it to null.
     */
    private String currentMessagePageRequestId = null;

    /**
     * The DJ is stored as a serializable argument so it survives fragment re-creation; onAttach
     * reads it back.
     */
    public static ChatMessagesFragment newInstance(ChatDjItem djItem) {
        ChatMessagesFragment fragment = new ChatMessagesFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_DJ_ITEM, djItem);
        fragment.setArguments(args);

        return fragment;
    }

    public ChatMessagesFragment() {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The stored user may be null, and then the header views stay unset until onUserCreated
        // supplies a user.
        mChatUser = AppState.instance().getChatUserStorage().load();

        if (getArguments() != null) {
            mChatDjItem = (ChatDjItem) getArguments().getSerializable(ARG_DJ_ITEM);
        }

        // getModel reads mChatDjItem, so the arguments must be read before the app bar model is
        // pushed.
        MainActivity.of(context).pushAppBarModel(getModel());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_messages, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Published globally so other code can tell which DJ chat is on screen; onDestroyView
        // clears it only if it still refers to this fragment's item.
        AppState.CURRENT_CHAT_DJ = mChatDjItem;

        mSending = view.findViewById(R.id.sending);

        mMessagesRecyclerView = view.findViewById(R.id.message_recycler_view);
        mMessagesRecyclerView.setHasFixedSize(true);

        // With reverseLayout set to true, position 0 is drawn at the bottom, and onSuccess scrolls
        // there after inserting a new message.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mMessagesRecyclerView.getContext(), LinearLayoutManager.VERTICAL, true);
        mMessagesRecyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(
                        mMessagesRecyclerView.getContext(), linearLayoutManager.getOrientation());
        Drawable drawable = ContextCompat.getDrawable(mMessagesRecyclerView.getContext(), R.drawable.chat_divider);
        dividerItemDecoration.setDrawable(drawable);
        mMessagesRecyclerView.addItemDecoration(dividerItemDecoration);

        ChatMessagesAdapter messagesAdapter = new ChatMessagesAdapter(mChatUser, this);
        mMessagesRecyclerView.setAdapter(messagesAdapter);

        setupMessageSend(view);
    }

    /**
     * Compares ids, so a different item instance for the same DJ still matches; returns false when
     * no DJ was passed.
     */
    public boolean isFragmentForSameDj(String djId) {
        return mChatDjItem != null && mChatDjItem.id.equals(djId);
    }

    private void setupMessageSend(View view) {
        // Captured once at setup; the avatar click opens the dialog only if this was non-null
        // then, although the dialog itself goes on the child fragment manager.
        final FragmentManager fragmentManager = getFragmentManager();
        mUserImage = view.findViewById(R.id.user_image);
        mUserImage.setOnClickListener(v -> {
            if (fragmentManager != null) {
                ChatCreateUserFragment fragment = ChatCreateUserFragment.newInstance(true);
                fragment.show(getChildFragmentManager(), ChatCreateUserFragment.TAG);
            }
        });
        mUserName = view.findViewById(R.id.user_name);

        setupChatUserViews();

        mSendMessage = view.findViewById(R.id.send_message);
        mSendMessage.setOnClickListener(v -> sendTextMessage());

        mMessage = view.findViewById(R.id.message);
        // Send starts disabled and half transparent; the watcher below enables it only while the
        // field holds text.
        toggleMessageState(false);
        mMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                toggleMessageState(s.length() != 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mMessage.setOnEditorActionListener((v, actionId, event) ->{
            boolean handled = false;
            // Checking isEnabled stops the keyboard's send action from posting an empty message,
            // matching the button's state.
            if (actionId == EditorInfo.IME_ACTION_SEND && mSendMessage.isEnabled()) {
                sendTextMessage();
                handled = true;
            }
            return handled;
        });


        View sendFileView = view.findViewById(R.id.send_file);
        sendFileView.setOnClickListener(v -> {
            try {
                // The callback gets the path chosen for a camera capture and keeps it for
                // onActivityResult, which prefers the Uri in the result intent when there is one.
                Utils.showPhotoDialogAndStartActivityForResult(this, GET_IMAGE_REQUEST, path -> {
                    if (path != null) {
                        mImageUri = Uri.parse(path);
                    }
                });
            } catch (Utils.NoWayToAttachImagesOrDocumentsException ignored) {}
        });

    }

    private void setupChatUserViews() {
        View view = getView();
        // Called both during setup and from onUserCreated; does nothing before the view exists or
        // while no user is known.
        if (view != null && mChatUser != null) {
            mUserName.setText(mChatUser.nickname);

            if (mChatUser.image != null) {
                Glide.with(view.getContext())
                        .load(mChatUser.image)
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.photo_placeholder)
                        .into(mUserImage);
            } else {
                mUserImage.setImageResource(R.drawable.photo_placeholder);
            }
        }
    }

    private void sendTextMessage() {
        if (mChatDjItem != null) {
            // The callback is flagged for a single new message, so the reply inserts only its
            // first item instead of replacing the list.
            NetworkManager.createChatTextMessage(
                    mChatDjItem.id,
                    mMessage.getText().toString(),
                    MessageListCallback.newTextMessageCallback(this));
            // Clearing the field fires the watcher, which disables send again; the spinner shown
            // here is hidden in onSuccess or onError.
            mMessage.setText("");
            mSending.setVisibility(View.VISIBLE);
        }
    }

    private void toggleMessageState(boolean enable) {
        if (enable) {
            mSendMessage.setEnabled(true);
            mSendMessage.setAlpha(1.0f);
        } else {
            mSendMessage.setEnabled(false);
            mSendMessage.setAlpha(.5f);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (requestCode == GET_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
                // Without an image in the result data the picture was saved to the path stored in mImageUri
                boolean fromCamera = true;
                Uri uri = mImageUri;
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                    fromCamera = false;
                }

                // A camera result is loaded as a File built from the stored path string, and a
                // gallery result loads the content Uri directly; Glide decodes it to a Bitmap and
                // hands it to UploadTarget, which uploads it.
                if (uri != null) {
                    Glide
                            .with(activity)
                            .asBitmap()
                            .load(fromCamera ? new File(uri.toString()) : uri)
                            .into(new UploadTarget());
                }
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The message request below starts right after this call, whatever the permission answer.
        Permissions.requestReadExternalStoragePermission(getActivity());

        // First page: the null cursor asks for the newest messages, and the reply replaces the
        // whole list. mChatDjItem must be non-null here.
        NetworkManager.messageList(mChatDjItem.id, null, MessageListCallback.getMessagesCallback(this));
    }

    public void refreshMessages(String messageId) {
        // Fetches the newest page with no cursor but flags the reply as a new message, so only the
        // first returned message is inserted rather than the list being replaced.
        NetworkManager.messageList(mChatDjItem.id, null, MessageListCallback.getFromNotificationCallback(this));
    }

    @Override
    public AppBarModel getModel() {
        // The title is the DJ name, or null when no DJ argument was given.
        return new AppBarModel(
                mChatDjItem == null ? null : mChatDjItem.dj_name,
                R.drawable.ic_arrow_back,
                AppBarModel.Action.BACK
        );
    }

    @Override
    public void onDestroyView() {
        // Identity comparison, so a newer chat fragment that has already replaced the global value
        // keeps it.
        if (AppState.CURRENT_CHAT_DJ == mChatDjItem) AppState.CURRENT_CHAT_DJ = null;
        Activity activity = getActivity();
        // Hides the keyboard tied to the message field before the view goes away; skipped while
        // the activity is finishing.
        if (activity != null && !activity.isFinishing() && mMessage != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
            }
        }

        super.onDestroyView();
    }

    /**
     * Handles every list reply. Example: with justMessages set and messages [m5, m4], only m5 is
     * inserted and the list scrolls to position 0; otherwise the adapter's update gets a copy of
     * both and the page guard resets. An empty or null list changes nothing.
     */
    void onSuccess(ChatMessageList list, int total, boolean justMessages) {
        // Hidden first, so the spinner stops even when the list view or the reply is missing.
        mSending.setVisibility(View.GONE);
        if (mMessagesRecyclerView != null &&
                mMessagesRecyclerView.getAdapter() != null &&
                list != null) {

            List<ChatMessageItem> messages = list.getMessages();
            if (!messages.isEmpty()) {
                if (justMessages) {
                    ((ChatMessagesAdapter)mMessagesRecyclerView.getAdapter()).insertLastMessage(messages.get(0));
                    mMessagesRecyclerView.scrollToPosition(0);
                } else {
                    ((ChatMessagesAdapter) mMessagesRecyclerView.getAdapter()).update(new ArrayList<>(messages));
                    //Reset request watcher
                    currentMessagePageRequestId = null;
                }
            }
        }
    }

    /**
     * Transport failures (true) and unsuccessful or empty responses (false) show the same dialog.
     * Clearing the cursor lets the same page be requested again.
     */
    void onError(boolean isFailure) {
        mSending.setVisibility(View.GONE);
        currentMessagePageRequestId = null;
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialogStyle)
                    .setTitle(R.string.title_error)
                    .setMessage(R.string.title_error_messages)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    @Override
    public void onUserCreated(ChatUser user) {
        mChatUser = user;
        setupChatUserViews();

        // The adapter is updated only for a non-null user; the header refresh above likewise needs
        // a user.
        if (mChatUser != null) {
            ((ChatMessagesAdapter) mMessagesRecyclerView.getAdapter()).updateChatUser(mChatUser);
        }
    }

    @Override
    public void onDeleteRequested(ChatMessageItem message) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialogStyle)
                    .setMessage(R.string.chat_message_delete_message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // The message leaves the list at once, before the server answers, and
                        // stays removed whatever the delete call's outcome.
                        if (mMessagesRecyclerView != null &&
                                mMessagesRecyclerView.getAdapter() != null) {
                            ((ChatMessagesAdapter) mMessagesRecyclerView.getAdapter()).delete(message);
                        }
                        NetworkManager.deleteMessage(message.id, new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // No implementation needed for delete callback
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // No implementation needed for delete callback
                            }
                        });
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    @Override
    public void onPhotoPreviewRequested(ChatMessageItem message) {
        // A message without an image posts nothing; otherwise its image goes out on the app bus as
        // a ChatPhotoSelectedEvent.
        if (message.image != null) {
            AppState.instance().bus.post(new ChatPhotoSelectedEvent(message.image));
        }
    }

    @Override
    public void onMakeNewPageRequest(ChatMessageItem message) {
        // Example: the adapter asks twice with message "42" while the first fetch is pending, and
        // the second call is ignored because the stored id equals "42". A different id starts a
        // new fetch even if one is still running.
        if (currentMessagePageRequestId == null || !message.id.equals(currentMessagePageRequestId)) {
            currentMessagePageRequestId = message.id;
            NetworkManager.messageList(
                    mChatDjItem.id,
                    currentMessagePageRequestId,
                    MessageListCallback.getMessagesCallback(this));
        }
    }

    /**
     * Receives the bitmap Glide decoded, turns it into a string with Utils.convertToString and
     * uploads it as an image message whose reply inserts one message.
     */
    private class UploadTarget extends CustomTarget<Bitmap> {

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            mSending.setVisibility(View.VISIBLE);
            NetworkManager.createChatImageMessage(
                    mChatDjItem.id,
                    Utils.convertToString(resource),
                    MessageListCallback.newImageMessageCallback(ChatMessagesFragment.this));
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            // Empty because we don't need this method
        }
    }

    /**
     * Holds the fragment weakly so a pending call does not keep a destroyed fragment alive, and
     * drops replies once the fragment is no longer added.
     */
    private static class MessageListCallback implements Callback<ChatMessageListResponse> {
        private WeakReference<ChatMessagesFragment> fragmentRef;
        /**
         * When true, onSuccess inserts only the first message; when false, it replaces the whole
         * list.
         */
        private boolean isForNewMessage;

        MessageListCallback(ChatMessagesFragment fragment, boolean isForNewMessage) {
            fragmentRef = new WeakReference<>(fragment);
            this.isForNewMessage = isForNewMessage;
        }

        /**
         * The notification refresh and the text and image sends use true; only page loads use
         * false.
         */
        static MessageListCallback getFromNotificationCallback(ChatMessagesFragment fragment) {
            return new MessageListCallback(fragment, true);
        }

        static MessageListCallback getMessagesCallback(ChatMessagesFragment fragment) {
            return new MessageListCallback(fragment, false);
        }

        static MessageListCallback newTextMessageCallback(ChatMessagesFragment fragment) {
            return new MessageListCallback(fragment, true);
        }

        static MessageListCallback newImageMessageCallback(ChatMessagesFragment fragment) {
            return new MessageListCallback(fragment, true);
        }

        @Override
        public void onResponse(Call<ChatMessageListResponse> call, Response<ChatMessageListResponse> response) {
            ChatMessagesFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                ChatMessageListResponse messageListResponse = response.body();
                // A non-2xx status and an empty body both go to onError(false); onFailure below
                // passes true.
                if (response.isSuccessful() && messageListResponse != null) {
                    fragment.onSuccess(messageListResponse.data, messageListResponse.total_results, isForNewMessage);
                } else {
                    fragment.onError(false);
                }
            }
        }

        @Override
        public void onFailure(Call<ChatMessageListResponse> call, Throwable t) {
            ChatMessagesFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.onError(true);
            }
        }
    }
}
