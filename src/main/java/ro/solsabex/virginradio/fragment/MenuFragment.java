/*
 * Holds the navigation menu. Each child of its root LinearLayout is a clickable item, and a click
 * is passed with the view id to the host context when it implements MenuListener. setVisible tells
 * the listener about the toggle, then shows or hides the menu either at once or by sliding the
 * items sideways in a staggered cascade. One AnimatorSet field is shared by both directions, so a
 * new animation cancels the running one and starts from each item's current offset.
 */
package ro.solsabex.virginradio.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import ro.solsabex.virginradio.R;
import ro.solsabex.virginradio.model.AppBarModel;
import ro.solsabex.virginradio.util.Utils;

/**
 * The fragment with the navigation menu
 */
public class MenuFragment extends Fragment implements ICustomAppBar, View.OnClickListener {
    /**
     * Length of each item's slide, in milliseconds.
     */
    private static final int ANIMATION_DURATION = 250;
    /**
     * Extra start delay per item in milliseconds. With 6 items, the last starts 150 ms after the
     * first and finishes at 400 ms.
     */
    private static final int ANIMATION_DT = 30;

    /**
     * Set in onAttach when the host implements MenuListener, and cleared in onDetach.
     */
    protected MenuListener mMenuListener;
    private AnimatorSet mSet;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout linearLayout = (LinearLayout) view;
        // Every direct child acts as a menu item, and its id is the value onMenuItemClicked
        // receives.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View v = linearLayout.getChildAt(i);
            Utils.setClickBackground(v);
            v.setOnClickListener(this);
        }
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MenuListener)
            mMenuListener = (MenuListener) context;
    }

    @Override public void onDetach() {
        mMenuListener = null;
        super.onDetach();
    }

    @Override public AppBarModel getModel() {
        // The menu's app bar has no title and shows a back arrow whose action closes the menu.
        return new AppBarModel(null, R.drawable.ic_arrow_back, AppBarModel.Action.CLOSE_MENU);
    }

    @Override public void onClick(View v) {
        // Clicks are dropped while no listener is attached.
        if (mMenuListener != null)
            mMenuListener.onMenuItemClicked(v, v.getId());
    }

    /**
     * Show/hide the fragment with the option to animate
     *
     * @param visible if is visible
     * @param animate if it is animated
     */
    public void setVisible(boolean visible, boolean animate) {
        View v = getView();
        if (v != null) {
            mMenuListener.onMenuToggled(visible);
            if (visible) {
                if (animate) {
                    animateIn(v);
                } else {
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (animate) {
                    animateOut(v);
                } else {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    private void animateIn(final View view) {
        LinearLayout linearLayout = (LinearLayout) view;
        float to = 0;
        // Items enter from the left, offset by the parent's width.
        float from = ((ViewGroup) view.getParent()).getWidth();
        // Only the first show moves the items off-screen first. Later shows cancel the running set
        // and animate from where each item stopped. Cancelling a hide also fires its end listener,
        // which sets the view GONE just before the new set's start listener shows it again.
        if (mSet != null) {
            mSet.cancel();
        } else {
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View v = linearLayout.getChildAt(i);
                v.setTranslationX(-from);
            }
        }

        mSet = new AnimatorSet();
        int count = linearLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = linearLayout.getChildAt(i);
            ObjectAnimator animator = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, v.getTranslationX(), to);
            animator.setDuration(ANIMATION_DURATION).setStartDelay(i * ANIMATION_DT);
            mSet.play(animator);
        }
        mSet.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) {
                // The view becomes visible only once the set starts, so it appears with the items
                // already offset.
                view.setVisibility(View.VISIBLE);
            }
        });
        mSet.start();
    }

    private void animateOut(final View view) {
        LinearLayout linearLayout = (LinearLayout) view;
        // Items leave to the left, offset by the menu's own width.
        float to = -view.getWidth();
        if (mSet != null) {
            mSet.cancel();
        }

        mSet = new AnimatorSet();
        int count = linearLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            // Walks the children from last to first, so the bottom item moves first and the top
            // item moves last.
            View v = linearLayout.getChildAt(count - i - 1);
            ObjectAnimator animator = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, v.getTranslationX(), to);
            animator.setDuration(ANIMATION_DURATION).setStartDelay(i * ANIMATION_DT);
            mSet.play(animator);
        }
        mSet.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Hides the view when the set ends, which also happens when a later animateIn
                // cancels it.
                view.setVisibility(View.GONE);
            }
        });
        mSet.start();
    }

    /**
     * Implemented by the host to react to item clicks and to the menu being shown or hidden.
     */
    public interface MenuListener {
        void onMenuItemClicked(View view, int id);

        void onMenuToggled(boolean visible);
    }
}
