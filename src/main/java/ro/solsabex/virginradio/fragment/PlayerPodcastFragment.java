/*
 * Shows one podcast's name, description and cover above a waveform visualizer, and slides a browse
 * panel of podcasts in or out when the browse checkbox toggles. The host sends playback data
 * through setAudioSessionId, setPosition and setDuration. The session id is stored, and the
 * visualizer is linked to it only once RECORD_AUDIO is granted, either at once or later in
 * onRequestPermissionsResult. The visualizer is linked in onStart and released in onStop.
 * setPodcast may run before the view exists: the item is kept in mPodcast and applied to the views
 * in onViewCreated.
 */
package ro.solsabex.virginradio.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import ro.solsabex.virginradio.AppState;
import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.model.PodcastGroup;
import ro.solsabex.virginradio.model.PodcastItem;
import ro.solsabex.virginradio.util.Utils;
import ro.solsabex.visualizer.VisualizerView;
import ro.solsabex.visualizer.renderer.LineRenderer;

public class PlayerPodcastFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Length in milliseconds of each slide animation run by animate.
	 */
	private static final int DURATION = 300;
	private TextView mTextHeadline;
	private TextView mTextContent;
	private ImageView mImgCover;
	private PodcastItem mPodcast;
	private CheckBox mCbBrowse;
	private ViewGroup mPlayerPodcasts;
	private ViewGroup mPlayerDetails;
	private ViewGroup mWaveBrowseContainer;
	private VisualizerView mWave;
	/**
	 * Audio session the visualizer links to; it stays 0 until setAudioSessionId is called, and
	 * every later permission grant reuses it.
	 */
	private int mAudioSessionId;
	/**
	 * Request code sent with each RECORD_AUDIO request; onRequestPermissionsResult does not check
	 * it and looks only at the first result.
	 */
	private static final int REQUEST_CODE_PERMISSION = 2311;

	public static PlayerPodcastFragment newInstance() {
		return new PlayerPodcastFragment();
	}

	/**
	 * Picks the default podcast, which is the first item of the last group in AppState. Returns
	 * null when there are no groups or the last group has no podcasts; setPodcast then leaves the
	 * texts and cover untouched.
	 */
	private static PodcastItem firstPodcast() {
		PodcastGroup[] podcastGroups = AppState.instance().getPodcastGroups();
		if (podcastGroups != null && podcastGroups.length > 0) {
			PodcastItem[] podcasts = podcastGroups[podcastGroups.length - 1].podcasts;
			if (podcasts != null && podcasts.length > 0) {
				return podcasts[0];
			}
		}
		return null;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_player_podcast, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

		mPlayerDetails = view.findViewById(R.id.playerDetails);
		mPlayerPodcasts = view.findViewById(R.id.playerFragmentPodcasts);
		mWaveBrowseContainer = view.findViewById(R.id.waveBrowseContainer);

		mTextHeadline = view.findViewById(R.id.textPlayerHeadline);
		mTextContent = view.findViewById(R.id.textPlayerContent);

		mImgCover = view.findViewById(R.id.imgPlayerCover);

		mWave = view.findViewById(R.id.wave);

		mCbBrowse = view.findViewById(R.id.cbBrowse);
		// Checking the box runs animate(true) and unchecking it runs animate(false), through
		// onCheckedChanged.
		mCbBrowse.setOnCheckedChangeListener(this);

		//====================	Visualizer configuration
		Paint playedPaint = new Paint();
		playedPaint.setColor(ContextCompat.getColor(getContext(), R.color.vrRed));
		playedPaint.setStrokeWidth(Utils.dp2px(getContext(), 1f));
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(Utils.dp2px(getContext(), 1f));
		// Clearing first leaves this line renderer as the only one, even if the visualizer already
		// held renderers; its two paints are red and white, both 1dp wide, and the indicator is
		// 3dp and red.
		mWave.clearRenderers();
		mWave.addRenderer(new LineRenderer(playedPaint, paint));
		mWave.setIndicatorWidth(Utils.dp2px(getContext(), 3f));
		mWave.setIndicatorColor(ContextCompat.getColor(getContext(), R.color.vrRed));
		//====================	End of Visualizer configuration

		setPodcast(mPodcast != null ? mPodcast : firstPodcast());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Relinks the visualizer on each start, pairing with the release in onStop; if the
		// permission is still missing, this asks for it again.
		initWave();
	}

	@Override
	public void onStop() {
		mWave.release();
		super.onStop();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		System.out.println("PlayerPodcastFragment.onRequestPermissionsResult");
		// An empty result array or a denial leaves the visualizer unlinked.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			//	Permission granted
			if (mWave != null) {
				mWave.link(mAudioSessionId);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		animate(isChecked);
	}

	public void setAudioSessionId(int audioSessionId) {
		System.out.println("PlayerPodcastFragment.setAudioSessionId: " + audioSessionId);
		// Stores the id before linking so that a later permission grant links to this session and
		// not an older one.
		mAudioSessionId = audioSessionId;
		initWave();
	}

	public void setPosition(long position, long duration, boolean animate) {
		System.out.println("PlayerPodcastFragment.setPosition: " + position + ", " + mWave);
		// The visualizer is null until onViewCreated runs, so earlier position updates are
		// dropped.
		if (mWave != null) {
			mWave.setPosition(position, duration, animate);
		}
	}

	public void setDuration(long duration) {
		System.out.println("PlayerPodcastFragment.setDuration: " + duration + ", " + mWave);
		if (mWave != null) {
			mWave.setDuration(duration);
		}
	}

	public PodcastItem getPodcast() {
		return mPodcast;
	}

	public void setPodcast(PodcastItem podcast) {
		// A null podcast keeps the current one. Views are filled only if already inflated;
		// otherwise onViewCreated fills them later from mPodcast.
		if (podcast != null) {
			mPodcast = podcast;
			if (mTextHeadline != null) {
				mTextHeadline.setText(mPodcast.name);
			}
			if (mTextContent != null) {
				mTextContent.setText(Utils.fromHtmlTrimmed(mPodcast.description));
			}
			if (mImgCover != null) {
				Glide.with(mImgCover.getContext()).load(podcast.imagine).into(mImgCover);
			}
		}
		if (mCbBrowse != null) {
			// Unchecking fires the listener only if the box was checked, so this collapses the
			// browse panel back to the details view.
			mCbBrowse.setChecked(false);
		}
	}

	private void initWave() {
		System.out.println("PlayerPodcastFragment.initWave");
		Context context = getContext();
		// Returns while the fragment is not attached, because the permission check needs a
		// context.
		if (context == null) {
			return;
		}

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			//	Permission already granted
			mWave.link(mAudioSessionId);
		} else {
			// True after an earlier denial that was not final. A dialog explains the need, and
			// only its OK button requests again; Cancel leaves the visualizer unlinked.
			if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
				//	User already denied permission. Show them a reasoning
				new AlertDialog.Builder(getContext(), R.style.AppTheme_AlertDialogStyle)
						.setTitle(R.string.title_audio_permisson_rationale)
						.setMessage(R.string.message_audio_permission_rationale)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (getActivity() != null) {
									requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSION);
								}
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
			} else {
				//	Ask for permission directly
				requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSION);
			}
		}
	}

	private void animate(final boolean toWave) {
		final View rootView = getView();
		if (rootView == null) {
			return;
		}
		// Distance from the top of the root to the container's bottom-aligned spot; for example, a
		// 1600px root with a 200px container gives 1400px.
		final float translation = rootView.getHeight() - mWaveBrowseContainer.getHeight();
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWaveBrowseContainer.getLayoutParams();
		// To the wave: the container is re-anchored to the top but pushed down by translation so
		// it stays in place. Then it and the podcast panel slide up together to 0, and the details
		// view is hidden only once the slide ends.
		if (toWave) {
			mPlayerPodcasts.setVisibility(View.VISIBLE);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			mWaveBrowseContainer.setLayoutParams(params);
			mWaveBrowseContainer.setTranslationY(translation);
			mPlayerPodcasts.setTranslationY(translation);
			mWaveBrowseContainer.animate().start();

			ValueAnimator animator = ValueAnimator.ofFloat(translation, 0f).setDuration(DURATION);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float translation = (float) animation.getAnimatedValue();
					mWaveBrowseContainer.setTranslationY(translation);
					mPlayerPodcasts.setTranslationY(translation);
				}
			});
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mPlayerDetails.setVisibility(View.GONE);
				}
			});
			animator.start();
		} else {
			// Back to details: the details view is shown first, and both panels slide down from 0
			// to translation. Only at the end is the container anchored to the bottom again with
			// its offset cleared, so it stays where it appeared, and the podcast panel is hidden.
			mPlayerDetails.setVisibility(View.VISIBLE);

			ValueAnimator animator = ValueAnimator.ofFloat(0f, translation).setDuration(DURATION);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float translation = (float) animation.getAnimatedValue();
					mWaveBrowseContainer.setTranslationY(translation);
					mPlayerPodcasts.setTranslationY(translation);
				}
			});
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
					mWaveBrowseContainer.setLayoutParams(params);
					mWaveBrowseContainer.setTranslationY(0);
					mPlayerPodcasts.setVisibility(View.GONE);
				}
			});
			animator.start();
		}
	}
}
