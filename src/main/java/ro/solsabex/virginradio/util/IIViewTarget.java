/*
 * Adapts Glide's view-target lifecycle to an IIView, which supplies through asView the real view
 * that Glide sizes and attaches the request to. Every callback goes to setImageDrawable, so the
 * view shows the drawable for the current state, possibly null.
 */
package ro.solsabex.virginradio.util;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

import ro.solsabex.virginradio.view.IIView;

/**
 * Glide target showing the placeholder, the loaded image or the error drawable through an {@link IIView}.
 */
public class IIViewTarget extends CustomViewTarget<View, Drawable> {

    private final IIView mIIView;

    public IIViewTarget(IIView iiView) {
        // The super constructor needs an actual View; Glide measures it and stores the request on
        // it.
        super(iiView.asView());
        mIIView = iiView;
    }

    @Override
    protected void onResourceLoading(@Nullable Drawable placeholder) {
        mIIView.setImageDrawable(placeholder);
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        mIIView.setImageDrawable(resource);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        mIIView.setImageDrawable(errorDrawable);
    }

    @Override
    protected void onResourceCleared(@Nullable Drawable placeholder) {
        // Glide may recycle the old resource once the request is cleared, so it must no longer be
        // shown; switching to the placeholder drops it.
        mIIView.setImageDrawable(placeholder);
    }
}
