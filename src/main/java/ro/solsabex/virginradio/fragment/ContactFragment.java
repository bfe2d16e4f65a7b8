/*
 * Shows contact details from AppState and turns each row into an action. A fixed id list wires
 * every row to one click handler, which dispatches to a helper per row. The helpers open a map
 * search, the dialer or a social link, or stack the live-message form over the secondary
 * container. If AppState has no contact data, an empty ContactData is used instead.
 */
package ro.solsabex.virginradio.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.model.AppBarModel;
import ro.solsabex.virginradio.model.ContactData;
import ro.solsabex.virginradio.util.Utils;

public class ContactFragment extends Fragment implements ICustomAppBar, View.OnClickListener {

	/**
	 * Every id here must exist in fragment_contact, since findViewById returning null would make
	 * setOnClickListener throw.
	 */
	private static final int[] IDS = new int[] {
		R.id.item_map,
		R.id.item_call,
		R.id.item_facebook,
		R.id.item_twitter,
		R.id.item_instagram,
		R.id.item_snapchat,
		R.id.item_youtube,
		R.id.item_google,
		R.id.item_send_message
	};

	/**
	 * Never null after onViewCreated, because of the fallback below, though its fields may still
	 * be null.
	 */
	private ContactData mContactData;

	public ContactFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contact, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// Listeners are attached before the null check, but the handlers read mContactData only on
		// a tap, after the fallback has run.
		mContactData = AppState.instance().getContactData();
		for (int id : IDS)
			view.findViewById(id).setOnClickListener(this);
		if (mContactData == null)
			mContactData = new ContactData();
		final TextView textAddress = view.findViewById(R.id.textAddress);
		final TextView textPhone = view.findViewById(R.id.textPhone);
		textAddress.setText(mContactData.adresa);
		textPhone.setText(mContactData.telefon);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		MainActivity.of(context).pushAppBarModel(getModel());
	}

	@Override
	public AppBarModel getModel() {
		return new AppBarModel(getString(R.string.title_contact), R.drawable.ic_arrow_back, AppBarModel.Action.BACK);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.item_map:
				map();
				break;
			case R.id.item_call:
				call();
				break;
			case R.id.item_facebook:
				facebook();
				break;
			case R.id.item_instagram:
				instagram();
				break;
			case R.id.item_twitter:
				twitter();
				break;
			case R.id.item_snapchat:
				snapchat();
				break;
			case R.id.item_youtube:
				youtube();
				break;
			case R.id.item_google:
				google();
				break;
			case R.id.item_send_message:
				sendMessage();
				break;
		}
	}

	/**
	 * Adds the form on top rather than replacing, and records it on the back stack so Back removes
	 * it. The same animation pair serves entry and pop.
	 */
	private void sendMessage() {
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager
			.beginTransaction()
			.setCustomAnimations(R.anim.expand_from_7, R.anim.shrink_to_7, R.anim.expand_from_7, R.anim.shrink_to_7)
			.add(R.id.secondaryContainer, new SendLiveMessageFragment())
			.addToBackStack("SLM")
			.commit();
	}

	private void map() {
		// A geo URI at 0,0 with a query searches for the address text. setPackage limits the
		// intent to one maps app, and resolveActivity ensures nothing starts when that app is
		// absent.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + mContactData.adresa));
		intent.setPackage("com.google.android.apps.maps");
		if (intent.resolveActivity(getContext().getPackageManager()) != null)
			startActivity(intent);

	}

	private void call() {
		// ACTION_DIAL only pre-fills the dialer; the user still places the call, so no call
		// permission is involved.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mContactData.telefon));
		if (intent.resolveActivity(getContext().getPackageManager()) != null)
			startActivity(intent);
	}

	private void facebook() {
		// The empty default means a plain web URL. When the app package is installed and enabled,
		// a prefix routes the link into it. A missing package throws from getApplicationInfo, and
		// that is caught. The finally block opens the link either way.
		String facebookUrl = "";
		try {
			if (getContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled)
				facebookUrl = "fb://facewebmodal/f?href=";
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.openUrl(getContext(), facebookUrl + mContactData.facebook);
		}
	}

	/**
	 * Each of these one-line handlers passes a stored link straight to Utils.openUrl.
	 */
	private void instagram() { Utils.openUrl(getContext(), mContactData.instagram); }
	private void twitter() { Utils.openUrl(getContext(), mContactData.twitter); }
	private void snapchat() { Utils.openUrl(getContext(), mContactData.snapchat); }
	private void youtube() { Utils.openUrl(getContext(), mContactData.youtube); }
	private void google() { Utils.openUrl(getContext(), mContactData.youtube); }

}
