/*
 * Shows a bottom bar holding the snackbar_loader layout, with a frame animation that runs while
 * the bar is on screen. create inflates the layout, wraps it in a SnackbarCallback and passes both
 * to the BaseTransientBottomBar constructor, which then calls the callback's animate methods when
 * the bar is shown and hidden. On entry the content grows in height from 0 to 1 and the busy
 * animation starts. On exit it shrinks back to 0 and the animation stops.
 */
package app.ui.loader;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.core.R;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

/**
 * Reusable snackbar with an animated loader.
 */
public class LoaderSnackbar extends BaseTransientBottomBar<LoaderSnackbar> {

    public LoaderSnackbar(ViewGroup parent, View content, SnackbarCallback contentViewCallback) {
        super(parent, content, contentViewCallback);
    }

    /**
     * Create a new {@link LoaderSnackbar}.
     *
     * @param parent the parent ViewGroup in which the Snackbar will take over the display.
     * @param duration how long to display the Snackbar.
     *
     * @return a new {@link LoaderSnackbar}.
     */
    public static LoaderSnackbar create(ViewGroup parent, int duration) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view is inflated unattached (attachToRoot false). The parent is passed only so the
        // layout's params are resolved against it.
        final View content = inflater.inflate(R.layout.snackbar_loader, parent, false);
        final SnackbarCallback callback = new SnackbarCallback(content);

        LoaderSnackbar snack = new LoaderSnackbar(parent, content, callback);
        snack.setDuration(duration);
        return snack;
    }

    public static class SnackbarCallback implements BaseTransientBottomBar.ContentViewCallback {
        public final View view;
        public final AnimationDrawable busyAnimation;

        public SnackbarCallback(View view) {
            this.view = view;

            final ImageView busyBox = (ImageView) view.findViewById(R.id.snack_busyBox);
            // The view with id snack_busyBox must be an ImageView whose drawable is an
            // AnimationDrawable, otherwise building the callback throws a ClassCastException.
            busyAnimation = (AnimationDrawable) busyBox.getDrawable();
        }

        @Override
        public void animateContentOut(int delay, int duration) {
            // Scale is reset to full height first, so the exit animation starts from 1 even if the
            // entry animation was cut short.
            ViewCompat.setScaleY(view, 1.0F);
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
            animator.scaleY(0.0F);
            animator.setDuration(duration);
            animator.setStartDelay(delay);
            busyAnimation.stop();
        }

        @Override
        public void animateContentIn(int delay, int duration) {
            // The frame animation starts at once, while the scale animation waits for the given
            // delay.
            busyAnimation.start();
            // The view is collapsed to zero height before it is animated, so it grows to full
            // height after the delay.
            ViewCompat.setScaleY(view, 0.0F);
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
            animator.scaleY(1.0F);
            animator.setDuration(duration);
            animator.setStartDelay(delay);
        }
    }
}
