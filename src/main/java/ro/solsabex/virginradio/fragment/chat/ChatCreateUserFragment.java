/*
 * A full-screen dialog that cannot be cancelled by back press or an outside tap, where the user
 * sets a chat nickname and avatar and registers them with the server. On attach it loads any
 * stored chat user and takes the parent fragment as the listener. The view is then prefilled with
 * that user's nickname and image. Tapping the avatar opens an image picker whose result replaces
 * mAvatarBitmap. Saving sends the nickname and the encoded bitmap through NetworkManager, and a
 * weakly held callback routes the reply to onSuccess or onError; on success the user is stored,
 * the listener told and the dialog dismissed.
 */
package ro.solsabex.virginradio.fragment.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.IOException;
import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.event.ChatCreateUserEvent;
import ro.solsabex.virginradio.model.chat.ChatUser;
import ro.solsabex.virginradio.network.NetworkManager;
import ro.solsabex.virginradio.network.response.CreateNicknameResponse;
import ro.solsabex.virginradio.util.Utils;

public class ChatCreateUserFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = ChatCreateUserFragment.class.getSimpleName();

    /**
     * Read in onSuccess with a default of true: only an explicit false causes
     * ChatCreateUserEvent.DEFAULT to be posted, and a missing bundle posts nothing.
     */
    private static final String ARG_JUST_DISMISS = "arg:just_dismiss";
    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    private static final int GET_IMAGE_REQUEST = 10128;

    private TextView mNickname;
    private ImageView mAvatar;
    private ProgressBar mProgress;
    private TextView mSaveAction;

    /**
     * Bitmap encoded and sent on save. It is set from the stored user's image by BitmapTarget or
     * from a picked image, and stays null if neither happened.
     */
    private Bitmap mAvatarBitmap;
    /**
     * Loaded in onAttach; null means no stored user, so the form starts empty.
     */
    private ChatUser mChatUser;

    private OnUserCreatedListener mListener;

    public interface OnUserCreatedListener {
        void onUserCreated(ChatUser user);
    }

    /**
     * The style is set here so it is already in place when onCreateDialog builds the dialog.
     */
    public ChatCreateUserFragment() {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_ChatCreateUserAlertDialog);
    }

    public static ChatCreateUserFragment newInstance(boolean justDismiss) {
        ChatCreateUserFragment fragment = new ChatCreateUserFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_JUST_DISMISS, justDismiss);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mChatUser = AppState.instance().getChatUserStorage().load();
        // The parent fragment must implement OnUserCreatedListener or this cast throws. With no
        // parent fragment the listener is null, which onSuccess tolerates.
        mListener = (OnUserCreatedListener) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_create_user, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNickname = view.findViewById(R.id.nickname);
        mAvatar = view.findViewById(R.id.avatar);
        mAvatar.setOnClickListener(this);
        mProgress = view.findViewById(R.id.progress);
        mSaveAction = view.findViewById(R.id.save_action);

        view.findViewById(R.id.cancel_action).setOnClickListener(this);
        mSaveAction.setOnClickListener(this);

        if (mChatUser != null) {
            mNickname.setText(mChatUser.nickname);
            if (!TextUtils.isEmpty(mChatUser.image)) {
                // Loaded as a bitmap into BitmapTarget rather than straight into the view, so the
                // circle-cropped image is also kept in mAvatarBitmap. Saving without picking a new
                // photo then resends the existing one.
                Glide.with(view.getContext())
                        .asBitmap()
                        .load(mChatUser.image)
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.photo_placeholder)
                        .into(new BitmapTarget());
            } else {
                mAvatar.setImageResource(R.drawable.photo_placeholder);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (activity != null &&
                requestCode == GET_IMAGE_REQUEST &&
                resultCode == Activity.RESULT_OK &&
                data != null) {
            Uri uri = data.getData();
            try {
                // Reads the full-size picked image; the view shows a circle crop, but the
                // uncropped bitmap is what gets sent. An IOException is swallowed, leaving the
                // previous avatar in place.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                mAvatarBitmap = bitmap;
                if (bitmap != null) {
                    Glide
                            .with(activity)
                            .load(bitmap)
                            .apply(RequestOptions.circleCropTransform())
                            .error(R.drawable.photo_placeholder)
                            .into(mAvatar);
                }
            } catch (IOException ignored) {}
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar: {
                Intent intent = Utils.makeImagePickIntent(getActivity());
                startActivityForResult(intent, GET_IMAGE_REQUEST);
                break;
            }
            case R.id.cancel_action: {
                dismiss();
                break;
            }
            case R.id.save_action: {
                // Showing progress and disabling Save blocks a second request; both are restored
                // by onSuccess or onError.
                if (validate()) {
                    mProgress.setVisibility(View.VISIBLE);
                    mSaveAction.setEnabled(false);
                    NetworkManager.createNickname(mNickname.getText().toString(), Utils.convertToString(mAvatarBitmap),
                            new CreateUserCallback(this));
                }
                break;
            }
        }
    }

    /**
     * Only an empty nickname is rejected; a nickname of spaces has a non-zero length and passes.
     */
    private boolean validate() {
        return !TextUtils.isEmpty(mNickname.getText());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back press and outside taps are ignored, so the dialog closes only through Cancel or a
        // successful save.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            if (attributes != null) {
                attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
                attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
                attributes.gravity = Gravity.CENTER_VERTICAL;
                window.setAttributes(attributes);
            }
        }
        return dialog;
    }

    /**
     * Static, and holds the fragment weakly, so a pending request does not keep a closed dialog
     * alive. Replies are dropped if the fragment is gone or no longer added.
     */
    private static class CreateUserCallback implements Callback<CreateNicknameResponse> {

        private WeakReference<ChatCreateUserFragment> fragmentW;

        CreateUserCallback(ChatCreateUserFragment fragment) {
            fragmentW = new WeakReference<>(fragment);
        }

        @Override
        public void onResponse(Call<CreateNicknameResponse> call, Response<CreateNicknameResponse> response) {
            ChatCreateUserFragment fragment = fragmentW.get();
            if (fragment != null && fragment.isAdded()) {
                CreateNicknameResponse createNicknameResponse = response.body();
                // An HTTP error or an empty body leads to onError(false); a transport failure in
                // onFailure leads to onError(true).
                if (response.isSuccessful() && createNicknameResponse != null) {
                    fragment.onSuccess(createNicknameResponse.data);
                } else {
                    fragment.onError(false);
                }
            }
        }

        @Override
        public void onFailure(Call<CreateNicknameResponse> call, Throwable t) {
            ChatCreateUserFragment fragment = fragmentW.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.onError(true);
            }
        }
    }

    /**
     * Persists the user returned by the server and resets the Save state. It then notifies the
     * listener and dismisses with state loss allowed, so a reply arriving after the host saved its
     * state does not throw.
     */
    void onSuccess(ChatUser chatUser) {
        AppState.instance().getChatUserStorage().save(chatUser);
        mSaveAction.setEnabled(true);
        mProgress.setVisibility(View.GONE);
        Bundle args = getArguments();
        // For example, newInstance(false) stores false, so the event is posted; newInstance(true)
        // stores true, so the dialog just closes.
        if (args != null && !args.getBoolean(ARG_JUST_DISMISS, true)) {
            AppState.instance().bus.post(ChatCreateUserEvent.DEFAULT);
        }
        if (mListener != null) {
            mListener.onUserCreated(chatUser);
        }
        dismissAllowingStateLoss();
    }

    void onError(boolean internalError) {
        mSaveAction.setEnabled(true);
        mProgress.setVisibility(View.GONE);
        Activity activity = getActivity();
        // The error dialog is shown only while the host activity is alive and not finishing, so it
        // is never attached to a window that is going away.
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialogStyle)
                    .setTitle(R.string.title_error)
                    .setMessage(R.string.title_error_creating_user)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Inner class so it can write the fragment's fields directly. On failure it shows the error
     * drawable but leaves mAvatarBitmap unchanged.
     */
    private class BitmapTarget extends CustomTarget<Bitmap> {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            mAvatar.setImageBitmap(resource);
            mAvatarBitmap = resource;
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            mAvatar.setImageDrawable(errorDrawable);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {}
    }
}
