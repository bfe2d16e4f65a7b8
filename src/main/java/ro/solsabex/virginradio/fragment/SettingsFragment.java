/*
 * Shows a settings list in which every direct child row gets a click background and this fragment
 * as its click listener. Only the terms-and-conditions row acts, opening a web page in an outside
 * viewer. On attach it pushes a back-arrow app bar model titled with the settings string.
 */
package ro.solsabex.virginradio.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.model.AppBarModel;
import ro.solsabex.virginradio.util.Utils;

public class SettingsFragment extends Fragment implements ICustomAppBar, View.OnClickListener {
  /**
   * One shared instance, created when the class loads; each attach pushes the app bar model again.
   */
  public static final SettingsFragment instance = new SettingsFragment();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_settings, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // The root must be a LinearLayout; views nested below its direct children get no background or
    // listener.
    LinearLayout root = (LinearLayout) view;
    for (int i = 0; i < root.getChildCount(); i++) {
      View child = root.getChildAt(i);
      Utils.setClickBackground(child);
      child.setOnClickListener(this);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    MainActivity.of(context).pushAppBarModel(getModel());
  }

  @Override
  public AppBarModel getModel() {
    return new AppBarModel(getString(R.string.title_settings), R.drawable.ic_arrow_back, AppBarModel.Action.BACK);
  }

  @Override
  public void onClick(View v) {
    // Runs for every row clicked, before the id check.
    Utils.asCheckable(v);
    if (v.getId() == R.id.item_terms_conditions) {
      openUrl("http://station.example/termeni-si-conditii/");
    }
  }

  private void openUrl(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    // startActivity throws if no installed app can handle the view intent.
    startActivity(intent);
  }
}
