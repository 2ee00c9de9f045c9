/*
 * Animation listener that, on each frame, turns the animated fraction into a sibling margin and
 * applies it through the side sheet's AppInfo delegate.
 */
package sidesheet;

import anim.ValueMath;

import app.args.AppInfo;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetMarginAnimator implements ValueAnimator.AnimatorUpdateListener {
  public final ViewGroup.MarginLayoutParams params;
  public final int startMargin;
  public final View child;
  public final SideSheetBehavior behavior;
  public SideSheetMarginAnimator(SideSheetBehavior behavior, ViewGroup.MarginLayoutParams params, int startMargin, View child) {
    this.behavior = behavior;
    this.params = params;
    this.startMargin = startMargin;
    this.child = child;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animator) {
    // The delegate is read from behavior.a on every frame, so a replaced delegate is used from the
    // next frame on.
    AppInfo delegate = this.behavior.a;
    int margin = ValueMath.interpolate(
            this.startMargin,
            animator.getAnimatedFraction(),
            0);
    delegate.setSiblingMargin(this.params, margin);
    // Assigning a LayoutParams field does not trigger layout by itself, so layout is requested on
    // each frame.
    this.child.requestLayout();
  }
}
