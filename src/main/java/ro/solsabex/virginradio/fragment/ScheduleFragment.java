/*
 * Lists AppState's schedule data vertically, using the second divider style. On attach it makes
 * its own app bar model the root model of MainActivity: a schedule title with a menu icon whose
 * action opens the menu. The list is built on each view creation from the data held at that time.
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
import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.adapter.ScheduleAdapter;
import ro.solsabex.virginradio.model.AppBarModel;

public class ScheduleFragment extends Fragment implements ICustomAppBar {

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_schedule, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// The inflated root must be the RecyclerView itself, or this cast fails.
		RecyclerView recyclerView = (RecyclerView) view;

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
		// Uses list_divider_2, a different drawable from the podcast list's divider.
		decoration.setDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.list_divider_2));
		recyclerView.addItemDecoration(decoration);

		recyclerView.setAdapter(new ScheduleAdapter(AppState.instance().getScheduleData()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Sets the model as the root rather than pushing it, as the back-arrow screens do;
		// getString inside getModel works because super.onAttach has already attached the
		// fragment.
		MainActivity.of(context).setAppBarModelRoot(getModel());
	}

	@Override
	public AppBarModel getModel() {
		// A new model is built on each call.
		return new AppBarModel(getString(R.string.title_schedule), R.drawable.ic_menu, AppBarModel.Action.OPEN_MENU);
	}
}
