/*
 * Animates a ProgressWheel across the span between two millisecond timestamps. start() reads the
 * clock once. If time remains, it runs two animations for exactly that remaining time: a linear
 * one on progress toward 360 and a decelerating ARGB one on barColor. It also starts a thread that
 * writes the whole seconds left as the wheel text. Otherwise it sets the wheel to its end state at
 * once.
 */
package fr.mirotix.android.progresswheel;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.Date;

/**
 * Period sur laquelle une roue évolue. Utilisé pour visualiser le temps restant pour une opération
 */
public class ProgressWheelAnimator {

    private ProgressWheel progressWheel;
    private long createdTime;
    private long endTime;
    /**
     * Current time in milliseconds. It is set in start() and then rewritten by the countdown
     * thread.
     */
    private long now;
    private int fromColor;
    private int toColor;

    public ProgressWheelAnimator(ProgressWheel progressWheel, long createdAt, long expiresAt, int fromColor, int toColor) {
        this.progressWheel = progressWheel;
        this.createdTime = createdAt;
        this.endTime = expiresAt;
        this.fromColor = fromColor;
        this.toColor = toColor;
    }

    public void start() {
        now = new Date().getTime();
        long elapsedTime = now - createdTime;
        long remainingTime = endTime - now;
        // When the remaining time is zero or negative, for example because expiresAt has already
        // passed, the else branch runs and nothing animates.
        if (remainingTime > 0) {
            // Animates the int property progress through setProgress, from the elapsed-based
            // starting value up to 360.
            ObjectAnimator animator = ObjectAnimator.ofInt(progressWheel, "progress", calculateProgressFromElapsedTime(elapsedTime), 360);
            animator.setDuration(remainingTime);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();

            ObjectAnimator anim = ObjectAnimator
                    .ofObject(progressWheel, "barColor", new ArgbEvaluator(), fromColor, toColor);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each colour step calls refreshWheel so that the new bar colour is drawn.
                    progressWheel.refreshWheel();
                }
            });
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(remainingTime);
            anim.start();

            new Thread(new Runnable() {
                public void run() {
                    // Loops while endTime - now is at least 0. The thread refreshes now after each
                    // text write and then sleeps about one second.
                    while(endTime - now > -1) {
                        // Multiplying by 0.001 and casting to int truncates to whole seconds, so
                        // 4999 ms gives 4.
                        int secondsLeft = (int) ((endTime - now) * 0.001);
                        progressWheel.setText(String.valueOf(secondsLeft));
                        now = new Date().getTime();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        } else {
            // Calculated times exceeds target times, don't animate
            progressWheel.setProgress(359);
            // Jumps straight to the final colour and shows 0 seconds left.
            progressWheel.setBarColor(toColor);
            progressWheel.setText("0");
        }
    }

    /**
     * Maps elapsed milliseconds to degrees at 360 per 60000 ms, so 15000 ms gives 90. Anything
     * over one minute gives more than 360, for example 90000 ms gives 540.
     */
    private int calculateProgressFromElapsedTime(long elapsedTime) {
        // 0.006 = 360 / 60000
        return (int) (elapsedTime * 0.006);
    }

}
