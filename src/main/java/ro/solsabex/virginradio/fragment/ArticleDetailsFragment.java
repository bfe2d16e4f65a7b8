/*
 * Shows one article fetched from the network by its numeric id. newInstance stores the id in the
 * fragment arguments, and onViewCreated binds the views and asks NetworkManager for the article.
 * The callback fills the headline, date, HTML body, cover image and play badge, and keeps the
 * result in mArticle. Later cover and share taps read mArticle for the video URL and the link.
 * onAttach pushes a back-arrow app bar model to MainActivity, and onDestroyView clears the cover
 * image and drops the view and data references.
 */
package ro.solsabex.virginradio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.model.AppBarModel;
import ro.solsabex.virginradio.model.ArticleData;
import ro.solsabex.virginradio.network.NetworkManager;
import ro.solsabex.virginradio.network.response.ArticleResponse;
import ro.solsabex.virginradio.util.Utils;

public class ArticleDetailsFragment extends Fragment implements ICustomAppBar, View.OnClickListener {

	/**
	 * Argument key for the article id, also used by ArtistDetailsFragment's factory.
	 */
	public static final String KEY_ID = "ID";

	private TextView mTextHeadline;
	private TextView mTextDate;
	private ImageView mImageCover;
	private ImageView mImagePlay;
	/**
	 * Null until the response arrives and again after onDestroyView, so onClick checks it before
	 * use and taps made before loading do nothing.
	 */
	private ArticleData mArticle;

	/**
	 * Protected so ArtistDetailsFragment can watch its layout and reveal its list once content has
	 * height.
	 */
	protected WebView mWVContent;

	public ArticleDetailsFragment() {
	}

	/**
	 * Builds the fragment through arguments rather than constructor parameters, so the id is still
	 * there if the system recreates the fragment.
	 */
	public static ArticleDetailsFragment newInstance(int id) {
		final ArticleDetailsFragment fragment = new ArticleDetailsFragment();
		Bundle extras = new Bundle();
		extras.putInt(KEY_ID, id);
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_article_details, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		mImageCover = view.findViewById(R.id.imgCover);
		mImagePlay = view.findViewById(R.id.imgPlay);
		mTextHeadline = view.findViewById(R.id.textHeadline);
		mTextDate = view.findViewById(R.id.textDate);
		mWVContent = view.findViewById(R.id.wvContent);
		// The cover doubles as the video button; the matching case in onClick decides whether a
		// tap does anything.
		mImageCover.setOnClickListener(this);
		view.findViewById(R.id.btnShare).setOnClickListener(this);

		final Bundle args = getArguments();
		// With no arguments no request is sent and the screen stays empty.
		if (args != null) {
			NetworkManager.article(args.getInt(KEY_ID), new Callback<ArticleResponse>() {
				@Override
				public void onResponse(Call<ArticleResponse> call, Response<ArticleResponse> response) {
					// Catches any failure while binding. With Retrofit, an unsuccessful HTTP reply
					// gives a null body. The catch also covers views already nulled by
					// onDestroyView when the reply arrives late.
					try {
						mArticle = response.body().data;
						mTextHeadline.setText(mArticle.title);
						mTextDate.setText(Utils.getFormattedDate(mArticle.date_created, "dd.MM.yyyy / HH:mm"));
						// Links in the content are wrapped first, then newlines become <br> tags,
						// and the result is loaded as UTF-8 HTML.
						mWVContent.loadData(Utils.newLine2Br(Utils.wrapLink(mArticle.content)), "text/html; charset=utf-8", "utf-8");
						// The play badge appears only when a non-empty video URL exists, the same
						// test the cover click uses.
						mImagePlay.setVisibility(isNullOrEmpty(mArticle.video) ? View.GONE : View.VISIBLE);
						Glide.with(mImageCover.getContext()).load(mArticle.image).transition(DrawableTransitionOptions.withCrossFade()).into(mImageCover);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void onFailure(Call<ArticleResponse> call, Throwable t) {
					t.printStackTrace();
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		// The image is released and the pending Glide load is cancelled before the reference is
		// dropped, so a late load cannot target a detached view.
		mImageCover.setImageResource(0);
		Glide.with(mImageCover).clear(mImageCover);
		mImageCover = null;
		mTextHeadline = null;
		mTextDate = null;
		mWVContent = null;
		mArticle = null;
		super.onDestroyView();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Pushes the model instead of setting a root one, so the app bar shows a back arrow while
		// this screen is open.
		MainActivity.of(context).pushAppBarModel(getModel());
	}

	@Override
	public AppBarModel getModel() {
		return new AppBarModel(getString(R.string.title_article_details), R.drawable.ic_arrow_back, AppBarModel.Action.BACK);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.imgCover:
				if (mArticle != null && !isNullOrEmpty(mArticle.video))
					Utils.openUrl(getContext(), mArticle.video);
				break;
			case R.id.btnShare:
				if (mArticle != null && mArticle.link != null)
					Utils.share(getContext(), mArticle.link);
				break;
		}
	}

	/**
	 * Treats null and "" alike, so an empty video field hides the badge and makes the cover tap do
	 * nothing.
	 */
	private boolean isNullOrEmpty(String actualString) {
		return actualString == null || actualString.isEmpty();
	}
}
