/*
 * Drives a progress overlay inside a fragment's layout. Showing or hiding it switches the overlay
 * at once and fades the spinner in or out, and the message text can be set separately. The layout
 * passed in must contain the overlay, with a progress bar and a text view inside it.
 */
package com.syvotro.lightpad.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvotro.lightpad.R;

public class ProgressOverlay {
    private final UiActivity activity;
    private final View overlay;
    private ProgressBar progressBar;
    private TextView progressText;

    public ProgressOverlay(Fragment fragment, FrameLayout content) {
        this.activity = (UiActivity) fragment.getActivity();
        this.overlay = content.findViewById(R.id.progress_overlay);
        if (this.overlay == null) {
            throw new RuntimeException("Invalid layout");
        }
        this.progressBar = (ProgressBar) this.overlay.findViewById(R.id.progressBar);
        this.progressText = (TextView) this.overlay.findViewById(R.id.progressText);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void animateOverlay(final boolean show) {
        int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);

        overlay.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The show, hide and bar-hiding methods return true, while the two text setters return false.
     */
    public boolean showProgress() {
        animateOverlay(true);
        return true;
    }

    public boolean showProgressMessage(int messageId) {
        return setProgressText(activity.getString(messageId));
    }

    public boolean setProgressText(String text) {
        progressText.setText(text);
        return false;
    }

    public boolean hideProgress() {
        animateOverlay(false);
        return true;
    }

    public boolean hideProgressBar() {
        // INVISIBLE keeps the bar's space in the layout and leaves the overlay showing.
        progressBar.setVisibility(View.INVISIBLE);
        return true;
    }
}
