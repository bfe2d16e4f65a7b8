/*
 * Shows one contest passed in through the fragment arguments and runs its entry form: contest
 * image, title, active period, description, an optional question answered by free text or a
 * single-choice list, an optional photo, three consent checkboxes and the name and phone fields.
 * The photo goes from a picker dialog through onActivityResult into UploadTarget, which stores it
 * as the string in mImageBase64. The register button validates the fields in order and then
 * submits everything through NetworkManager. SubmitCallback routes the outcome back to
 * onServerSuccess or onServerError, which re-enable the button and hide the progress bar. The form
 * is filled only in onActivityCreated, after onViewCreated has bound every view field.
 */
package ro.solsabex.virginradio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.model.AppBarModel;
import ro.solsabex.virginradio.model.ContestData;
import ro.solsabex.virginradio.network.NetworkManager;
import ro.solsabex.virginradio.network.response.SubmitContestResponse;
import ro.solsabex.virginradio.util.Permissions;
import ro.solsabex.virginradio.util.Utils;

/**
 * Implements ICustomAppBar so the host activity can take the app bar title, icon and action from
 * getModel.
 */
public class ContestDetailsFragment extends Fragment implements ICustomAppBar {
    private static final String ARG_CONTEST_ID = "arg:contest_id";
    private static final String ARG_CONTEST = "arg:contest";
    /**
     * Request code for the image picker; onActivityResult acts only on results that carry this
     * code together with RESULT_OK.
     */
    private static final int GET_IMAGE_RC = 1092;

    /**
     * All three consent boxes must be checked before validateCheckboxes lets a submission through.
     */
    private CheckBox gdpr;
    private CheckBox rules;
    private CheckBox terms;

    private ImageView contestImage;
    private TextView contestTitle;
    private TextView activePeriod;
    private TextView contestDescription;
    private TextView contestQuestion;
    private EditText contestQuestionFreeAnswer;
    private LinearLayout contestQuestionSelection;

    private ImageView photo;
    private ImageView deletePhoto;
    private TextView photoLabel;

    /**
     * Where a camera capture is expected; set by the photo dialog callback and read by
     * onActivityResult when the result intent has no data.
     */
    private Uri mImageUri;
    /**
     * The picked image as produced by Utils.convertToString, sent with the submission; null when
     * no photo is attached, including after the delete control is tapped.
     */
    private String mImageBase64;

    /**
     * Progress indicator shown while a submission is in flight and hidden again by onServerSuccess
     * or onServerError.
     */
    private ProgressBar contestLookup;

    private TextInputLayout firstnameTextLayout;
    private TextInputEditText firstnameText;

    private TextInputLayout lastnameTextLayout;
    private TextInputEditText lastnameText;

    private TextInputLayout phoneTextLayout;
    private TextInputEditText phoneText;

    /**
     * Text of the chosen option and the row view that shows it; both stay null until an option is
     * tapped, so a selection-type question with no choice fails validateAnswer.
     */
    private String currentQuestionSelected = null;
    private View currentQuestionSelectedTextView = null;

    private Button registerButton;

    /**
     * Packs the id and the serializable contest into the arguments bundle, which onActivityCreated
     * reads back; if either is null the form is left unfilled.
     */
    public static ContestDetailsFragment newInstance(String contestId, ContestData.Contest contest) {
        ContestDetailsFragment fragment = new ContestDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CONTEST_ID, contestId);
        args.putSerializable(ARG_CONTEST, contest);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Hands the app bar model to the hosting activity as soon as the fragment attaches, before
        // any view exists.
        MainActivity.of(context).setAppBarModelRoot(getModel());
    }

    @Override
    public AppBarModel getModel() {
        // Home title with the menu icon, whose action opens the menu.
        return new AppBarModel(getString(R.string.title_home), R.drawable.ic_menu, AppBarModel.Action.OPEN_MENU);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contest_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contestLookup = view.findViewById(R.id.contest_lookup);

        gdpr = view.findViewById(R.id.checkbox_gdpr);
        rules = view.findViewById(R.id.checkbox_rules);
        terms = view.findViewById(R.id.checkbox_terms);

        contestQuestionFreeAnswer = view.findViewById(R.id.contest_question_free_answer);
        contestQuestionSelection = view.findViewById(R.id.contest_question_selection);

        contestImage = view.findViewById(R.id.contest_image);
        contestTitle = view.findViewById(R.id.contest_title);
        activePeriod = view.findViewById(R.id.contest_active_period);
        contestDescription = view.findViewById(R.id.contest_description);
        contestQuestion = view.findViewById(R.id.contest_question);

        firstnameTextLayout = view.findViewById(R.id.contest_firstname_layout);
        firstnameText = view.findViewById(R.id.contest_firstname);

        lastnameTextLayout = view.findViewById(R.id.contest_lastname_layout);
        lastnameText = view.findViewById(R.id.contest_lastname);

        phoneTextLayout = view.findViewById(R.id.contest_phone_layout);
        phoneText = view.findViewById(R.id.contest_phone);

        registerButton = view.findViewById(R.id.contest_reqister);

        photo = view.findViewById(R.id.photo_1);
        deletePhoto = view.findViewById(R.id.remove_photo_1);
        photoLabel = view.findViewById(R.id.attach_image_documents);

        // Opens the photo dialog through Utils; if there is no way to attach images the exception
        // is swallowed and the tap does nothing.
        photo.setOnClickListener((v) -> {
            try {
                Utils.showPhotoDialogAndStartActivityForResult(this, GET_IMAGE_RC, (uri) -> {
                    // The callback's uri string, when non-null, becomes mImageUri, the fallback
                    // that onActivityResult uses when the result intent carries no data.
                    if (uri != null) {
                        mImageUri = Uri.parse(uri);
                    }
                });
            } catch (Utils.NoWayToAttachImagesOrDocumentsException ignored) {
            }
        });

        // Clearing both image fields makes the next submission send a null image; the placeholder
        // icon comes back and the delete control stays hidden until a new image loads.
        deletePhoto.setOnClickListener((v) -> {
            mImageUri = null;
            mImageBase64 = null;
            photo.setImageResource(R.drawable.ic_add_photo);
            deletePhoto.setVisibility(View.GONE);
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        Bundle arguments = getArguments();

        // Returning here leaves the views bound but empty and the register button without a
        // listener, so nothing can be submitted.
        if (arguments == null || activity == null || activity.isFinishing()) {
            return;
        }

        String contestId = arguments.getString(ARG_CONTEST_ID);
        ContestData.Contest contest = (ContestData.Contest) arguments.getSerializable(ARG_CONTEST);

        if (contest == null || contestId == null) {
            return;
        }

        // Each consent checkbox gets a clickable, underlined link over the character range given
        // by the start and end integer resources of its string.
        Utils.clickUnderlineColorSpannable(activity, gdpr,
                R.string.contest_agree_gdpr,
                R.integer.contest_agree_gdpr_start,
                R.integer.contest_agree_gdpr_end,
                "https://station.example/nota-de-informare-cu-privire-la-prelucrarea-datelor-personale/");

        // Without a rules link the rules box gets no link here, yet validateCheckboxes still
        // requires it to be checked.
        if (contest.rules != null) {
            Utils.clickUnderlineColorSpannable(activity, rules,
                    R.string.contest_agree_rules,
                    R.integer.contest_agree_rules_start,
                    R.integer.contest_agree_rules_end,
                    contest.rules);
        }

        Utils.clickUnderlineColorSpannable(activity, terms,
                R.string.contest_agree_terms,
                R.integer.contest_agree_terms_start,
                R.integer.contest_agree_terms_end,
                "http://station.example/termeni-si-conditii/");

        // Photo controls appear only for contests that take an image, and storage read permission
        // is requested up front; otherwise the photo, its delete control and its label are all
        // hidden.
        if (contest.image_contest) {
            photo.setVisibility(View.VISIBLE);
            photoLabel.setVisibility(View.VISIBLE);
            Permissions.requestReadExternalStoragePermission(getActivity());
        } else {
            photo.setVisibility(View.GONE);
            deletePhoto.setVisibility(View.GONE);
            photoLabel.setVisibility(View.GONE);
        }

        if (contest.image != null) {
            Glide.with(activity).load(contest.image).transition(DrawableTransitionOptions.withCrossFade()).into(contestImage);
        }

        contestTitle.setText(contest.title);

        setupActivePeriod(contest);

        // The description is rendered from HTML through Utils.fromHtml, while the question is set
        // as plain text.
        contestDescription.setText(Utils.fromHtml(contest.description));
        contestQuestion.setText(contest.extra_question);

        // A non-null options array switches the question to single choice; the flag is final so
        // the register listener below reads the same mode on every tap.
        final boolean useSelection = contest.question_options != null;
        if (useSelection) {
            setupAnswerSelection(contest.question_options);
            contestQuestionFreeAnswer.setVisibility(View.GONE);
            contestQuestionSelection.setVisibility(View.VISIBLE);
        } else {
            contestQuestionFreeAnswer.setVisibility(View.VISIBLE);
            contestQuestionSelection.setVisibility(View.GONE);
        }

        // Runs after the branch above, so an empty question hides both answer inputs whichever
        // mode was chosen.
        if (TextUtils.isEmpty(contest.extra_question)) {
            contestQuestionFreeAnswer.setVisibility(View.GONE);
            contestQuestionSelection.setVisibility(View.GONE);
        }

        registerButton.setOnClickListener((v) -> {
            String firstName = firstnameText.getText().toString();
            String lastName = lastnameText.getText().toString();
            String phone = phoneText.getText().toString();
            // In selection mode the answer is the chosen option's text, or null if no option was
            // tapped.
            String answer = useSelection ? currentQuestionSelected : contestQuestionFreeAnswer.getText().toString();
            // The && chain stops at the first failing check, so only that check shows its error:
            // with an empty last name that field is marked, and the phone, answer and checkboxes
            // are not examined.
            if (validate(firstnameTextLayout, firstName) && validate(lastnameTextLayout, lastName) && validate(phoneTextLayout, phone) && validateAnswer(answer) && validateCheckboxes()) {
                // Disabling the button blocks duplicate submissions until onServerSuccess or
                // onServerError enables it again.
                registerButton.setEnabled(false);
                contestLookup.setVisibility(View.VISIBLE);

                // mImageBase64 is null when no photo was attached or it has not finished
                // processing.
                NetworkManager.submitContest(contestId, firstName, lastName, phone, answer, mImageBase64, new SubmitCallback(this));
            }
        });
    }

    /**
     * Appends one inflated row per option to the selection container and gives each row a click
     * handler that keeps at most one row selected.
     */
    private void setupAnswerSelection(String[] options) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        for (String option : options) {
            TextView view = (TextView) LayoutInflater.from(activity).inflate(R.layout.layout_contest_question, contestQuestionSelection, false);
            view.setText(option);
            view.setOnClickListener((v) -> {
                // Tapping the row that is already chosen changes nothing.
                if (v == currentQuestionSelectedTextView) {
                    return;
                }

                // Deselect the previous row and remove its check mark before marking the new one.
                if (currentQuestionSelectedTextView != null) {
                    currentQuestionSelectedTextView.setSelected(false);
                    currentQuestionSelected = null;
                    ((TextView) currentQuestionSelectedTextView).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                if (v.isSelected()) {
                    v.setSelected(false);
                    currentQuestionSelected = null;
                    ((TextView) currentQuestionSelectedTextView).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    // The tapped row becomes the selection: its text is stored as the answer and a
                    // check mark drawable is placed at its end.
                    v.setSelected(true);
                    currentQuestionSelectedTextView = v;
                    currentQuestionSelected = option;
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_contest_check_answer, 0);
                }
            });
            contestQuestionSelection.addView(view);
        }
    }

    private void setupActivePeriod(ContestData.Contest contest) {
        // A default locale equal to Locale.US formats with US rules; any other default formats as
        // Romanian.
        Locale usedLocale = Locale.getDefault() == Locale.US ? Locale.US : new Locale("ro", "RO");

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", usedLocale);

        // If either timestamp is zero or negative the period text is left unchanged.
        if (contest.date_start <= 0 || contest.date_end <= 0) {
            return;
        }

        // Dates come in seconds
        String start = dateFormat.format(new Date(contest.date_start * 1000L));
        // Multiplying by the long literal 1000L gives milliseconds in long arithmetic, so a value
        // such as 1,700,000,000 seconds becomes 1,700,000,000,000 ms without int overflow.
        String end = dateFormat.format(new Date(contest.date_end * 1000L));
        activePeriod.setText(
                getString(R.string.active_in_period, start, end)
        );
    }

    /**
     * Returns true only when all three consent boxes are checked; otherwise it shows an error
     * dialog, if the activity is still usable, and returns false.
     */
    private boolean validateCheckboxes() {
        if (rules.isChecked() && terms.isChecked() && gdpr.isChecked()) {
            return true;
        }

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialogStyle);
            builder.setMessage(R.string.contest_error_checkboxes);
            builder.setTitle(R.string.title_error);
            builder.setNeutralButton(R.string.cancel, null);
            builder.create().show();
        }

        return false;
    }

    /**
     * Rejects null or empty answers with an error dialog, shown only while the activity exists and
     * is not finishing.
     */
    private boolean validateAnswer(String answer) {
        if (TextUtils.isEmpty(answer)) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialogStyle);
                builder.setMessage(R.string.contest_error_answer);
                builder.setTitle(R.string.title_error);
                builder.setNeutralButton(R.string.cancel, null);
                builder.create().show();
            }

            return false;
        }
        return true;
    }

    /**
     * Sets a required-field error on the layout for empty text and clears any earlier error for
     * non-empty text, so a corrected field loses its old message on the next submit.
     */
    private boolean validate(@NonNull TextInputLayout layout, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            layout.setError(getString(R.string.error_field_is_required));
            return false;
        } else {
            layout.setError(null);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Other request codes and cancelled or failed results are ignored, leaving any current
        // photo as it is.
        if (requestCode == GET_IMAGE_RC && resultCode == Activity.RESULT_OK) {
            // Without an image in the result data the picture was taken with the camera into mImageUri
            boolean isCamera = true;

            // Starts from the camera target; a data URI in the result replaces it below.
            Uri selectedImageUri = mImageUri;

            if (data != null && data.getData() != null) {
                isCamera = false;
                selectedImageUri = data.getData();
            }

            if (selectedImageUri != null) {
                // Camera output is loaded from a File built from the stored URI string, and a
                // picked image from its URI; either way Glide decodes it to a bitmap and hands it
                // to UploadTarget.
                Glide.with(activity).asBitmap().load(isCamera ? new File(selectedImageUri.toString()) : selectedImageUri).into(new UploadTarget());
            }
        }
    }

    /**
     * Static and holding only a weak reference, so the pending request does not keep the fragment
     * in memory; if the fragment has been collected, the result is dropped.
     */
    private static class SubmitCallback implements Callback<SubmitContestResponse> {
        private WeakReference<ContestDetailsFragment> fragmentWeakReference;

        SubmitCallback(ContestDetailsFragment fragment) {
            this.fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onResponse(@NonNull Call<SubmitContestResponse> call, @NonNull Response<SubmitContestResponse> response) {
            if (response.isSuccessful()) {
                SubmitContestResponse r = response.body();

                // Success requires a body with no errors array and non-null data; anything else
                // counts as an error carrying the first error's code, or null when there is none.
                if (r != null && r.errors == null && r.data != null) {
                    ContestDetailsFragment fragment = fragmentWeakReference.get();
                    if (fragment != null) {
                        fragment.onServerSuccess();
                    }
                } else {
                    ContestDetailsFragment fragment = fragmentWeakReference.get();
                    if (fragment != null) {
                        fragment.onServerError(r != null && r.errors != null && r.errors.length > 0 ? r.errors[0].code : null);
                    }
                }
            } else {
                // For non-2xx responses the error body is parsed as a SubmitContestResponse to
                // recover the server's error code.
                ResponseBody errorBody = response.errorBody();
                SubmitContestResponse res = null;
                if (errorBody != null) {
                    res = Utils.convertError(errorBody, SubmitContestResponse.class);
                }

                ContestDetailsFragment fragment = fragmentWeakReference.get();
                if (fragment != null) {
                    if (res != null && res.errors != null && res.errors.length > 0) {
                        fragment.onServerError(res.errors[0].code);
                    } else {
                        fragment.onServerError(null);
                    }
                }
            }
        }

        @Override
        public void onFailure(@NonNull Call<SubmitContestResponse> call, @NonNull Throwable t) {
            // Network or conversion failures carry no code, so the generic server message is
            // shown.
            ContestDetailsFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                fragment.onServerError(null);
            }
        }
    }

    /**
     * Guarded by isAdded because the callback can arrive after the fragment has left its activity;
     * re-enables the button, hides the progress bar, then shows a dialog.
     */
    void onServerError(String errorCode) {
        if (!isAdded()) {
            return;
        }

        registerButton.setEnabled(true);
        contestLookup.setVisibility(View.GONE);

        @StringRes int errorText = R.string.contest_error_server;
        // Only the already_participating code gets its own message; any other code, or null, uses
        // the generic server error.
        if (errorCode != null && errorCode.equals("already_participating")) {
            errorText = R.string.contest_error_server_2;
        }

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialogStyle);
            builder.setMessage(errorText);
            builder.setTitle(R.string.title_error);
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        }
    }

    /**
     * Re-enables the button and hides the progress indicator; returns early if the fragment is no
     * longer added.
     */
    void onServerSuccess() {
        if (!isAdded()) {
            return;
        }

        registerButton.setEnabled(true);
        contestLookup.setVisibility(View.GONE);
    }

    /**
     * Inner class so it can write mImageBase64 and update this fragment's photo views when Glide
     * delivers the bitmap.
     */
    private class UploadTarget extends CustomTarget<Bitmap> {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            // Stores the converted image for the next submission, shows the bitmap as the preview
            // and reveals the delete control.
            mImageBase64 = Utils.convertToString(resource);
            photo.setImageBitmap(resource);
            deletePhoto.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }
    }
}
