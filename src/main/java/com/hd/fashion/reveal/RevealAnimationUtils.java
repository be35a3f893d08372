package com.hd.fashion.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

public final class RevealAnimationUtils {

    /**
     * Creates a circular reveal Animator. The Animator will use the given (cx, cy, radius) tuple
     * as the final circular mask outline to reveal. On API 21 and above, the animation of the
     * widget's RevealInfo is played together with a platform circular reveal that starts from
     * the widget's current reveal radius.
     *
     * @param revealWidget The CircularRevealWidget to reveal.
     * @param centerX      The x coordinate of the center of the final view outline.
     * @param centerY      The y coordinate of the center of the final view outline.
     * @param finalRadius  The radius of the final view outline, in pixels.
     */
    public static Animator createRevealAnimator(
            CircularRevealWidget revealWidget, float centerX, float centerY, float finalRadius) {

        // Animates the widget's RevealInfo from its current value to the final circle on every API
        // level, so the widget's own drawing follows the reveal.
        ObjectAnimator revealAnimator = ObjectAnimator.ofObject(
                revealWidget, CircularRevealWidget.RevealProperties.REVEAL_INFO,
                CircularRevealWidget.RevealEvaluators.REVEAL_INFO_EVALUATOR,
                new CircularRevealWidget.RevealInfo(centerX, centerY, finalRadius));

        // The platform circular reveal exists only from Lollipop; below it, only the property
        // animation plays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CircularRevealWidget.RevealInfo revealInfo = revealWidget.getRevealInfo();
            // The start radius is read from the current RevealInfo, so a RevealInfo must be set
            // before calling; otherwise IllegalStateException.
            if (revealInfo == null) {
                throw new IllegalStateException("Caller must set a non-null RevealInfo before "
                        + "calling this.");
            }
            float startRadius = revealInfo.radius;
            // The center is truncated to whole pixels, so 10.7 becomes 10. The cast requires the
            // widget to be a View.
            Animator actualReveal = ViewAnimationUtils
                    .createCircularReveal((View) revealWidget, (int) centerX, (int) centerY,
                            startRadius, finalRadius);

            AnimatorSet animatorSet = new AnimatorSet();
            // Playing both in one set makes a duration set on the returned Animator apply to both.
            animatorSet.playTogether(revealAnimator, actualReveal);
            return animatorSet;
        }

        return revealAnimator;
    }

    /**
     * AnimatorListener implementation that notifies the CircularRevealWidget when the reveal
     * animation starts and ends.
     *
     * @param widget The CircularRevealWidget to notify.
     */
    public static Animator.AnimatorListener createRevealListener(
            final CircularRevealWidget widget) {
        // onAnimationEnd also fires after a cancel, so onRevealEnd runs for cancelled reveals too.
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                widget.onRevealStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                widget.onRevealEnd();
            }
        };
    }

}
