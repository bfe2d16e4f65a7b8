/*
 * Shows one chat photo full screen. The URL arrives as a string argument from newInstance, and
 * once the view exists Glide loads it into the photo view, with a placeholder on error. On attach
 * the fragment pushes an app bar model with an empty title and a back arrow. If the argument is
 * missing, nothing is loaded and a short toast reports the error instead.
 */
package ro.solsabex.virginradio.fragment.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.activity.MainActivity;
import ro.solsabex.virginradio.fragment.ICustomAppBar;
import ro.solsabex.virginradio.model.AppBarModel;

public class ChatPreviewImageFragment extends Fragment implements ICustomAppBar {
    private static final String ARG_IMAGE_URI = "arg:photo_url";

    public static ChatPreviewImageFragment newInstance(String url) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_IMAGE_URI, url);

        ChatPreviewImageFragment fragment = new ChatPreviewImageFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        MainActivity.of(context).pushAppBarModel(getModel());
    }

    @Override
    public AppBarModel getModel() {
        return new AppBarModel(
                "",
                R.drawable.ic_arrow_back,
                AppBarModel.Action.BACK
        );
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_preview_image, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.getString(ARG_IMAGE_URI) != null) {
            String uri = args.getString(ARG_IMAGE_URI);
            ImageView photoView = view.findViewById(R.id.photo_view);
            Glide.with(view.getContext())
                    .load(uri)
                    .error(R.drawable.photo_placeholder)
                    .into(photoView);
        } else {
            Toast.makeText(view.getContext(), R.string.chat_preview_image_error, Toast.LENGTH_SHORT).show();
        }
    }
}
