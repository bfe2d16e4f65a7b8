/*
 * Shows a full-screen, frameless dialog that asks whether to notify the user about one song. The
 * song comes from the fragment arguments, and its title and artist are set in bold inside a
 * question built from two string resources. Save sends the song id and the number picker's value
 * to the voting network manager and closes the dialog; cancel and close only close it.
 */
package ro.solsabex.virginradio.fragment;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.travijuu.numberpicker.library.NumberPicker;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.model.voting.VotingSong;
import ro.solsabex.virginradio.network.voting.VotingNetworkManager;

public class VotingNotificationFragment extends DialogFragment implements View.OnClickListener {
  private static final String ARG_SONG = "arg:song";

  public static VotingNotificationFragment newInstance(VotingSong song) {
    VotingNotificationFragment fragment = new VotingNotificationFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable(ARG_SONG, song);
    fragment.setArguments(bundle);

    return fragment;
  }

  private NumberPicker numberPicker;
  private VotingSong song;

  /**
   * The style is set here so it takes effect before onCreateDialog builds the dialog, including
   * when the system recreates the fragment through this constructor.
   */
  public VotingNotificationFragment() {
    // Required public no-arg constructor
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_VotingAlertDialog);
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_voting_notification, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    view.findViewById(R.id.close).setOnClickListener(this);
    view.findViewById(R.id.cancel_action).setOnClickListener(this);
    view.findViewById(R.id.save_action).setOnClickListener(this);
    numberPicker = view.findViewById(R.id.number_picker);
    // Assumes the fragment came from newInstance; otherwise the arguments and the song would be
    // missing.
    song = (VotingSong) getArguments().getSerializable(ARG_SONG);

    TextView subMessage = view.findViewById(R.id.notif_sub_message);
    String templateItem = getResources().getString(R.string.alert_voting_sub_message);
    String templateByWord = getResources().getString(R.string.alert_voting_sub_message_by);
    // The title is appended right after the first template, so that resource must carry its own
    // trailing spacing. str ends just before the artist, which makes its length the start of the
    // artist span.
    String str = templateItem + song.title + " " + templateByWord + " ";
    String finalString = str + song.artist + "?";
    SpannableStringBuilder stringBuilder = new SpannableStringBuilder(finalString);
    // Span offsets follow the concatenation. For example, with a 10-character template and a
    // 5-character title, the title span covers indices 10 to 15; the artist span covers
    // str.length() up to str.length() plus the artist's length, leaving the trailing "?" plain.
    stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), templateItem.length(), (templateItem.length() + song.title
      .length()), Spannable
                            .SPAN_EXCLUSIVE_EXCLUSIVE);
    stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), str.length(), (str.length() + song.artist.length()), Spannable
      .SPAN_EXCLUSIVE_EXCLUSIVE);
    subMessage.setText(stringBuilder);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.cancel_action:
      case R.id.close:
        dismiss();
        break;
      case R.id.save_action:
        // The picker value is sent as it is. Without a song, save just closes the dialog.
        if (song != null) {
          VotingNetworkManager.requestVotingNotification(song.id, numberPicker.getValue());
        }
        dismiss();
        break;
    }
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    Window window = dialog.getWindow();
    if (window != null) {
      WindowManager.LayoutParams layoutParams = window.getAttributes();
      if (layoutParams != null) {
        // Matching the parent in both directions with vertical centering lets the frameless dialog
        // fill the window.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        window.setAttributes(layoutParams);
      }
    }

    return dialog;
  }
}
