/*
 * Shows every podcast group from AppState as a vertical list, with a divider drawable between rows
 * and the default item animations.
 */
package ro.solsabex.virginradio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import ro.solsabex.virginradio.adapter.PodcastsAdapter;

public class PodcastsFragment extends Fragment {

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_podcasts, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// The layout's root view must itself be a RecyclerView, or this cast fails.
		RecyclerView recyclerView = (RecyclerView) view;

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		// The divider follows the layout manager's orientation, vertical here, so it is drawn
		// between rows.
		DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
		decoration.setDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.list_divider));
		recyclerView.addItemDecoration(decoration);

		// The adapter is built from the groups that AppState holds when the view is created.
		recyclerView.setAdapter(new PodcastsAdapter(AppState.instance().getPodcastGroups()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
}
