package com.brinerex.hedaplatform.unity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * 视图动画。
 */
public class AnimationUtil {

    /**
     * 把 v 的高度从 start 渐变到 end（像素），用时 duration 毫秒。isToShow 为 true 时先显示，
     * 为 false 时结束后隐藏。
     */
    public static void animHeightToView(final View v, int start, int end, final boolean isToShow, int duration) {
        if (isToShow) {
            v.setVisibility(View.VISIBLE);
        }
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.height = (Integer) animation.getAnimatedValue();
                v.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isToShow) {
                    v.setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }
}
