/*
 * Lets the user type a live message and send it through VotingNetworkManager.suggestSong, with a
 * blocking progress dialog and then a result alert. The send button is enabled and fully opaque
 * only while the text is non-empty. A global layout listener tracks the root view's height and
 * tells MainActivity to show the player when the view grows by more than 84dp, and to hide it when
 * the view shrinks by that much. The network callback holds only weak references, so a response
 * that arrives after the fragment or dialog is gone does nothing.
 */
package ro.solsabex.virginradio.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.model.AppBarModel;
import ro.solsabex.virginradio.model.voting.SuggestSong;
import ro.solsabex.virginradio.network.voting.VotingNetworkManager;
import ro.solsabex.virginradio.network.voting.VotingResponseCallback;
import ro.solsabex.virginradio.util.Utils;

public class SendLiveMessageFragment extends Fragment implements ICustomAppBar, ViewTreeObserver.OnGlobalLayoutListener,
    View.OnClickListener {
  /**
   * Smallest height change, in pixels, that counts as a resize; set to 84dp in onViewCreated.
   */
  private float mMinDiff;
  /**
   * Last root height seen; 0 means no layout pass has happened yet, so the first pass only records
   * a value.
   */
  private int mPreviousHeight;
  private EditText mTextMessage;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_send_live_message, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    mMinDiff = Utils.dp2px(view.getContext(), 84);
    view.getViewTreeObserver().addOnGlobalLayoutListener(this);

    final View btnSend = view.findViewById(R.id.btnSend);
    // Starts disabled and half-transparent because the message box starts empty.
    btnSend.setEnabled(false);
    btnSend.setAlpha(0.5f);
    btnSend.setOnClickListener(this);

    mTextMessage = view.findViewById(R.id.editMessage);
    mTextMessage.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, so clearing the text after a send disables the button again.
        if (s.length() > 0) {
          btnSend.setEnabled(true);
          btnSend.setAlpha(1f);
        } else {
          btnSend.setEnabled(false);
          btnSend.setAlpha(0.5f);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
  }

  @Override
  public void onDestroyView() {
    // Removes the listener added in onViewCreated so that layout passes after teardown no longer
    // reach this fragment.
    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    super.onDestroyView();
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // Pushed on attach, which puts this screen's back-arrow bar on top of the previous model.
    MainActivity.of(context).pushAppBarModel(getModel());
  }

  @Override
  public AppBarModel getModel() {
    return new AppBarModel(getString(R.string.title_send_message), R.drawable.ic_arrow_back,
        AppBarModel.Action.BACK);
  }

  @Override
  public void onGlobalLayout() {
    if (getView() != null) {
      int height = getView().getHeight();
      if (mPreviousHeight != 0) {
        // With mMinDiff at 252px, going from 1800 to 1000 (a change of 800) hides the player,
        // going from 1000 to 1800 shows it, and a 100px change is ignored.
        if (Math.abs(mPreviousHeight - height) > mMinDiff) {
          MainActivity.of(getActivity()).setPlayerFragmentVisible(mPreviousHeight < height);
        }
      }
      // Updated on every pass, even after small changes, so the next comparison uses the latest
      // height.
      mPreviousHeight = height;
    }
  }

  @Override
  public void onClick(View v) {
    String message = mTextMessage.getText().toString();
    // Shows a fill-in alert for an empty message and sends nothing.
    if (message.isEmpty()) {
      new AlertDialog.Builder(getContext(), R.style.AppTheme_AlertDialogStyle)
          .setTitle(R.string.title_fill_fields)
          .setMessage(R.string.message_fill_fields)
          .setPositiveButton(R.string.ok, null)
          .show();
    } else {
      ProgressDialog progress = new ProgressDialog(getContext(), R.style.AppTheme_AlertDialogStyle);
      progress.setMessage(getString(R.string.message_sending));
      // Not cancelable, so it stays until the callback dismisses it.
      progress.setCancelable(false);
      progress.show();

      // The callback gets the fragment and the dialog only through weak references.
      VotingNetworkManager.suggestSong(message, new SuggestSongCallback(this, progress));
    }
  }

  /**
   * Handles the suggestSong result. Both paths act only if the fragment is still referenced and
   * added and its activity is not finishing; each dismisses the progress dialog if it is still
   * showing, then shows an alert.
   */
  private static class SuggestSongCallback extends VotingResponseCallback<SuggestSong> {
    private WeakReference<SendLiveMessageFragment> wFragment;
    private WeakReference<ProgressDialog> wDialog;

    SuggestSongCallback(SendLiveMessageFragment fragment, ProgressDialog dialog) {
      wFragment = new WeakReference<>(fragment);
      wDialog = new WeakReference<>(dialog);
    }

    @Override
    public void onResponse(@NonNull SuggestSong response) {
      SendLiveMessageFragment fragment = wFragment.get();
      if (fragment != null && fragment.isAdded()) {
        Activity activity = fragment.getActivity();
        if (activity != null && !activity.isFinishing()) {
          ProgressDialog dialog = wDialog.get();
          if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
          }

          // Only success clears the message; on error the text stays, so it can be sent again.
          fragment.mTextMessage.setText("");
          new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialogStyle)
              .setTitle(R.string.title_message_sent)
              .setMessage(R.string.message_message_sent)
              .setPositiveButton(R.string.ok, null)
              .show();
        }
      }
    }

    @Override
    public void onError(@Nullable Throwable error) {
      SendLiveMessageFragment fragment = wFragment.get();
      if (fragment != null && fragment.isAdded()) {
        Activity activity = fragment.getActivity();
        if (activity != null && !activity.isFinishing()) {
          ProgressDialog dialog = wDialog.get();
          if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
          }
          new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialogStyle)
              .setTitle(R.string.title_message_failed)
              .setMessage(R.string.message_message_failed)
              .setPositiveButton(R.string.ok, null)
              .show();
        }
      }
    }
  }
}
