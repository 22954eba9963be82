package com.syvaro.draw.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * API level checks, and the circular reveal that shows and hides windows where the device has it
 * (API 21 on).
 */
public final class ApiLevel {
    private ApiLevel() {
    }

    public static boolean isAtLeast(Context context, int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    // Posted, so the reveal starts once the view is attached.
    public static void animateIn(final View view, final int x, final int y, final float radius) {
        if (isAtLeast(view.getContext(), Build.VERSION_CODES.LOLLIPOP)) {
            view.post(new Runnable() {
                @Override
                public final void run() {
                    ViewAnimationUtils.createCircularReveal(view, x, y, 0.0f, radius).start();
                }
            });
        }
    }

    public static void animateOut(View view, int x, int y, float radius, final Runnable callback) {
        if (!isAtLeast(view.getContext(), Build.VERSION_CODES.LOLLIPOP)) {
            callback.run();
            return;
        }
        Animator animator = ViewAnimationUtils.createCircularReveal(view, x, y, radius, 0.0f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callback.run();
            }
        });
        animator.start();
    }

    // Bits in $mask select which arguments fall back to their defaults: the view's centre and half
    // its diagonal.
    public static void animateOut(View view, int x, int y, float radius, Runnable callback, int $mask, Object this_) {
        if (this_ != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: animateOut");
        }
        if (($mask & 1) != 0) {
            x = view.getWidth() / 2;
        }
        if (($mask & 2) != 0) {
            y = view.getHeight() / 2;
        }
        if (($mask & 4) != 0) {
            radius = (float) Math.hypot(view.getWidth(), view.getHeight()) / 2;
        }
        animateOut(view, x, y, radius, callback);
    }
}
