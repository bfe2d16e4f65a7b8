/*
 * Lists artist groups taken from AppState in a RecyclerView that is the layout's root view. An
 * expanded group cell holds its own nested list. A touch listener lets that inner list keep a
 * gesture: on a press inside its screen bounds, the outer list is asked not to intercept, and on
 * release the request is lifted. The screen registers itself as the root app bar entry with a menu
 * icon.
 */
package ro.solsabex.virginradio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.adapter.ArtistsAdapter;
import ro.solsabex.virginradio.model.AppBarModel;

public class ArtistsFragment extends Fragment implements ICustomAppBar {

	public ArtistsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_artists, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// The inflated layout's root must be a RecyclerView, or this cast throws.
		final RecyclerView recyclerView = (RecyclerView)view;
		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(linearLayoutManager);
		final DividerItemDecoration itemDecorator = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
		itemDecorator.setDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.list_divider));
		recyclerView.addItemDecoration(itemDecorator);
		recyclerView.setAdapter(new ArtistsAdapter(AppState.instance().getArtistGroups()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(
					@NonNull final RecyclerView rv,
					@NonNull final MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					View itemView = rv.findChildViewUnder(e.getX(), e.getY());
					// Only cells with the expanded id contain the nested list, so presses on
					// collapsed cells pass straight through.
					if (itemView != null && itemView.getId() == R.id.artistCellExpanded) {
						View inner = itemView.findViewById(R.id.recyclerArtists);
						// Raw coordinates are screen-based, matching getLocationOnScreen in
						// isViewContains, so the test holds whatever the scroll or nesting.
						if (inner != null && isViewContains(inner, (int) e.getRawX(), (int) e.getRawY())) {
							rv.requestDisallowInterceptTouchEvent(true);
						}
					}
				} else if (e.getAction() == MotionEvent.ACTION_UP) {
					rv.requestDisallowInterceptTouchEvent(false);
				}
				// Always returns false, so the outer list never takes the event here; it only
				// changes whether the parent may intercept later moves.
				return false;
			}
		});
	}

	/**
	 * Edges count as inside. For a view at screen x=100 with width 50, rx from 100 to 150 passes,
	 * and 151 fails.
	 */
	private static boolean isViewContains(View view, int rx, int ry) {
		int[] l = new int[2];
		view.getLocationOnScreen(l);
		int x = l[0];
		int y = l[1];
		int w = view.getWidth();
		int h = view.getHeight();

		if (rx < x || rx > x + w) {
			return false;
		} else return ry >= y && ry <= y + h;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Sets a root model instead of pushing one, since this is a top-level screen reached from
		// the menu.
		MainActivity.of(context).setAppBarModelRoot(getModel());
	}

	@Override
	public AppBarModel getModel() {
		return new AppBarModel(getString(R.string.title_artists), R.drawable.ic_menu, AppBarModel.Action.OPEN_MENU);
	}

}
