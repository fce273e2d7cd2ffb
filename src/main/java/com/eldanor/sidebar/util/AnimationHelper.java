/*
 * Static animation helpers: property animations for fade-ins and the toolbar text, and XML view
 * animations for shortcut slides and staggered start-up entries. The three interpolators are
 * loaded on first use and cached in static fields for the process. Lollipop and later get the
 * material curves; earlier versions get decelerate_cubic. Every public method except
 * animateToolbar ignores a null view.
 */
package com.eldanor.sidebar.util;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.eldanor.sidebar.R;

public class AnimationHelper {

    /**
     * Filled by the getters below; null until the first call.
     */
    private static Interpolator fastOutSlowInterpolator;
    private static Interpolator fastOutLinearInterpolator;
    private static Interpolator linearOutSlowInterpolator;
    private static int defaultInterpolatorRes = android.R.interpolator.decelerate_cubic;

    public static void fadeInView(View view, Context context) {
        if (view != null) {
            // Starts invisible, collapsed to a point and shifted down by its own height; if the
            // view is not laid out yet, getHeight is 0 and there is no shift.
            view.setAlpha(0.0f);
            view.setScaleX(0.0f);
            view.setScaleY(0.0f);
            view.setTranslationY(view.getHeight());
            // After a 300 ms delay, it returns to full alpha, scale and position over 300 ms.
            view.animate().setStartDelay(300).alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(300).setInterpolator(getLinearOutSlowInterpolator(context)).start();
        }
    }

    public static void showView(View view, Context context) {
        fadeInView(view, context);
    }

    public static void slideInShortcut(View view, Context context) {
        startAnimation(view, context, R.anim.shortcuts_slide_in);
    }

    public static void slideOutShortcut(View view, Context context) {
        startAnimation(view, context, R.anim.shortcuts_slide_out);
    }

    private static void startAnimation(View view, Context context, int animId) {
        if (view != null) {
            Animation anim = AnimationUtils.loadAnimation(context, animId);
            view.startAnimation(anim);
        }
    }

    public static void animateSlower(View view, Context context, int index) {
        animateWithOffset(view, context, index, R.anim.start_up_animation_slower);
    }

    public static void animateFaster(View view, Context context, int index) {
        animateWithOffset(view, context, index, R.anim.start_up_animation_faster);
    }

    public static void animateStartUp(View view, Context context, int index) {
        animateWithOffset(view, context, index, R.anim.start_up_animation);
    }

    private static void animateWithOffset(View view, Context context, int index, int animId) {
        if (view != null) {
            Animation anim = AnimationUtils.loadAnimation(context, animId);
            // Staggers items by position: index 0 starts after 100 ms, index 1 after 180 ms, and
            // index 3 after 340 ms.
            anim.setStartOffset((index * 80) + 100);
            view.startAnimation(anim);
        }
    }

    public static void animateToolbar(Toolbar toolbar, Context context) {
        // Takes the toolbar's first two children as title and subtitle; a child that is not a
        // TextView, or is missing and so null, is skipped by the checks below.
        View title = toolbar.getChildAt(0);
        View subtitle = toolbar.getChildAt(1);
        animateTitle(title, context);
        animateSubtitle(subtitle, context);
    }

    private static void animateTitle(View view, Context context) {
        if (view != null && view instanceof TextView) {
            view.setAlpha(0.0f);
            view.setScaleX(0.8f);
            // No start() call is needed, because a ViewPropertyAnimator begins on the next frame
            // by itself; the title runs from 300 ms to 1200 ms.
            view.animate().alpha(1.0f).scaleX(1.0f).setStartDelay(300).
                    setDuration(900).setInterpolator(getFastOutSlowInterpolator(context));
        }
    }

    private static void animateSubtitle(View view, Context context) {
        if (view != null && view instanceof TextView) {
            view.setAlpha(0.0f);
            // Starts after the title, at 700 ms, and ends at 1300 ms, just after it.
            view.animate().alpha(1.0f).scaleX(1.0f).setStartDelay(700).
                    setDuration(600).setInterpolator(getFastOutSlowInterpolator(context));
        }
    }

    public static Interpolator getFastOutSlowInterpolator(Context context) {
        // The context is used only to load the interpolator once; later calls return the cached
        // instance whatever context they pass.
        if (fastOutSlowInterpolator == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fastOutSlowInterpolator = AnimationUtils.loadInterpolator(context,
                        android.R.interpolator.fast_out_slow_in);
            } else {
                fastOutSlowInterpolator = AnimationUtils.loadInterpolator(context, defaultInterpolatorRes);
            }
        }
        return fastOutSlowInterpolator;
    }

    public static Interpolator getFastOutLinearInterpolator(Context context) {
        if (fastOutLinearInterpolator == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fastOutLinearInterpolator = AnimationUtils.loadInterpolator(context,
                        android.R.interpolator.fast_out_linear_in);
            } else {
                fastOutLinearInterpolator = AnimationUtils.loadInterpolator(context, defaultInterpolatorRes);
            }
        }
        return fastOutLinearInterpolator;
    }

    public static Interpolator getLinearOutSlowInterpolator(Context context) {
        if (linearOutSlowInterpolator == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                linearOutSlowInterpolator = AnimationUtils.loadInterpolator(context,
                        android.R.interpolator.linear_out_slow_in);
            } else {
                linearOutSlowInterpolator = AnimationUtils.loadInterpolator(context, defaultInterpolatorRes);
            }
        }
        return linearOutSlowInterpolator;
    }
}
