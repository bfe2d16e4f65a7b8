package ro.solsabex.virginradio.fragment;

import androidx.fragment.app.Fragment;

import ro.solsabex.virginradio.activity.MainActivity;

/**
 * Base for fragments that restore the home app bar model when they are detached.
 */
public abstract class ReturnToHomeFragment extends Fragment {
	@Override
	public void onDetach() {
		// Runs before super.onDetach while getActivity still returns the host. A null result from
		// MainActivity.of skips the restore.
		if (restoreHomeAppBarModel()) {
			MainActivity activity = MainActivity.of(getActivity());
			if (activity != null) {
				activity.pushAppBarModel(HomeFragment.buildAppBarModel(activity));
			}
		}
		super.onDetach();
	}

	/**
	 * Used to decide if the app bar should be restored to the home fragment's model or not.
	 * @return {@code true} if app bar should be restored, {@code false} otherwise.
	 */
	protected boolean restoreHomeAppBarModel() {
		return true;
	}
}
