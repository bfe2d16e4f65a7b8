/*
 * Reuses the article screen for an artist and adds a list under the content. The list is inflated
 * from a ViewStub in the same layout and filled by ArtistDataAdapter with the artist id and name.
 * The list stays hidden until the web view has a non-zero height, so it appears below the loaded
 * text instead of before it.
 */
package ro.solsabex.virginradio.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.adapter.ArtistDataAdapter;

public class ArtistDetailsFragment extends ArticleDetailsFragment {

	/**
	 * Argument key for the artist name; the id uses the inherited KEY_ID.
	 */
	private static final String KEY_NAME = "name";

	protected RecyclerView mRecyclerView;

	public ArtistDetailsFragment() {
	}

	public static ArtistDetailsFragment newInstance(int id, String name) {
		final ArtistDetailsFragment fragment = new ArtistDetailsFragment();
		final Bundle extras = new Bundle();
		extras.putInt(KEY_ID, id);
		extras.putString(KEY_NAME, name);
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// Must run first: it binds mWVContent and starts the article request that this method
		// builds on.
		super.onViewCreated(view, savedInstanceState);

		mRecyclerView = (RecyclerView)((ViewStub)view.findViewById(R.id.stub)).inflate();
		mRecyclerView.setVisibility(View.GONE);
		// Vertical scrolling is turned off so the list never scrolls on its own and lays out its
		// full height.
		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext()) {
			@Override
			public boolean canScrollVertically() {
				return false;
			}
		};
		mRecyclerView.setLayoutManager(linearLayoutManager);
		final DividerItemDecoration itemDecorator = new DividerItemDecoration(mRecyclerView.getContext(), linearLayoutManager.getOrientation());
		itemDecorator.setDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.list_divider));
		mRecyclerView.addItemDecoration(itemDecorator);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());

		final Bundle args = getArguments();
		// Without arguments no adapter is set, and the list shows nothing even once visible.
		if (args != null) {
			int id = args.getInt(KEY_ID);
			String name = args.getString(KEY_NAME);
			mRecyclerView.setAdapter(new ArtistDataAdapter(id, name));
		}

		mWVContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Fires on every layout change, but it acts only once the web view is taller than
				// zero, for example after its HTML has loaded. The posted runnable makes the list
				// visible after the current layout pass rather than during it.
				if (bottom - top > 0 && mRecyclerView != null)
					mRecyclerView.post(new Runnable() {
						@Override
						public void run() {
							mRecyclerView.setVisibility(View.VISIBLE);
						}
					});
			}
		});
	}

}
