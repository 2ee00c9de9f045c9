/*
 * Geometry for a side sheet on either edge: edge 0 works on the left, using left margins, the
 * parent's left and negative hidden positions, and any other value mirrors this on the right. Each
 * method switches on edge, and the values build on each other: getHiddenOffset and
 * getExpandedOffset bound the travel, getSlideOffset maps a position between them to a fraction,
 * and isReleasedCloseToInnerEdge splits the travel at its midpoint.
 */
package sidesheet;

import app.args.AppInfo;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetDragCallback extends AppInfo {

  public final int edge;
  public final SideSheetBehavior<? extends View> behavior;

  public SideSheetDragCallback(SideSheetBehavior<? extends View> behavior, int edge) {
    this.edge = edge;
    this.behavior = behavior;
  }

  @Override
  public int getSheetEdge() {
    // Edge 0 maps to code 1 and every other edge to 0.
    switch(edge){
      case 0:
        return 1;
      default:
        return 0;
    }
  }

  @Override
  public int getInnerEdge() {
    switch(edge){
      case 0:
        return this.behavior.o;
      default:
        return this.behavior.m;
    }
  }

  @Override
  public int getMinViewPosition() {
    switch(edge){
      case 0:
        return -this.behavior.l;
      default:
        return this.getExpandedOffset();
    }
  }

  @Override
  public int getParentEdge(CoordinatorLayout coordinatorLayout) {
    switch(edge){
      case 0:
        return coordinatorLayout.getLeft();
      default:
        return coordinatorLayout.getRight();
    }
  }

  @Override
  public float getSlideOffset(int distanceToOutsideEdge) {
    switch(edge){
      case 0:
        float colRight = getHiddenOffset();
        // Fraction of travel from hidden to expanded: with hidden -300 and expanded 0, position
        // -150 gives 0.5; the float operand keeps the division fractional.
        return (distanceToOutsideEdge - colRight) / (getExpandedOffset() - colRight);
      default:
        float min = this.behavior.m;
        // Mirrored measure from behavior.m: with m 1000 and expanded 700, position 850 gives 150 /
        // 300 = 0.5, position 1000 gives 0 and position 700 gives 1.
        return (min - distanceToOutsideEdge) / (min - getExpandedOffset());
    }
  }

  @Override
  public int getSiblingMargin(ViewGroup.MarginLayoutParams marginLayoutParams) {
    switch(edge){
      case 0:
        return marginLayoutParams.leftMargin;
      default:
        return marginLayoutParams.rightMargin;
    }
  }

  // Sets the margin on the side of the sheet's edge.
  @Override
  public void setSiblingMargin(ViewGroup.MarginLayoutParams marginLayoutParams, int marginChild) {
    switch(edge){
      case 0:
        marginLayoutParams.leftMargin = marginChild;
        return;
      default:
        marginLayoutParams.rightMargin = marginChild;
        return;
    }
  }

  // Leaves the margin unchanged when the offset is beyond behavior.m.
  @Override
  public void updateSiblingMargin(
          ViewGroup.MarginLayoutParams marginLayoutParams, int initialHiddenMargin, int chevronOffset) {
    switch(edge){
      case 0:
        if (initialHiddenMargin <= this.behavior.m) {
          marginLayoutParams.leftMargin = chevronOffset;
        }
        return;
      default:
        int max = this.behavior.m;
        if (initialHiddenMargin <= max) {
          // With m 1000 and an offset of 850, the right margin becomes 150.
          marginLayoutParams.rightMargin = max - initialHiddenMargin;
        }
        return;
    }
  }

  @Override
  public int getInnerMargin(ViewGroup.MarginLayoutParams marginLayoutParams) {
    switch(edge){
      case 0:
        return marginLayoutParams.leftMargin;
      default:
        return marginLayoutParams.rightMargin;
    }
  }

  @Override
  public int getOuterEdge(View child) {
    switch(edge){
      case 0:
        return child.getRight() + this.behavior.o;
      default:
        return child.getLeft() - this.behavior.o;
    }
  }

  @Override
  public int getHiddenOffset() {
    switch(edge){
      case 0:
        return -this.behavior.l - this.behavior.o;
      default:
        return this.behavior.m;
    }
  }

  @Override
  public boolean isReleasedCloseToInnerEdge(View child) {
    switch(edge){
      case 0:
        return child.getRight() < (getExpandedOffset() - getHiddenOffset()) / 2;
      default:
        // Splits at the midpoint between expanded and m, so with 700 and 1000 a left edge past 850
        // counts as closer to the inner edge; integer division drops any half.
        return child.getLeft() > (getExpandedOffset() + this.behavior.m) / 2;
    }
  }

  @Override
  public int getExpandedOffset() {
    switch(edge){
      case 0:
        // Clamped at 0 so the expanded position is never negative, whatever behavior.n plus
        // behavior.o gives.
        return Math.max(0, this.behavior.n + this.behavior.o);
      default:
        return Math.max(0, this.behavior.m - this.behavior.l - this.behavior.o);
    }
  }

  @Override
  public boolean isSwipeSignificant(View draggedView, float xVelocity) {
    switch(edge){
      case 0:
        // Adds velocity times behavior.k to the position and counts the swipe only when that sum's
        // magnitude exceeds 0.5.
        return Math.abs(draggedView.getLeft() + (xVelocity * this.behavior.k)) > 0.5f;
      default:
        return Math.abs(draggedView.getRight() + (xVelocity * this.behavior.k)) > 0.5f;
    }
  }

  @Override
  public boolean isExpandingOutwards(float xVelocity) {
    switch(edge){
      case 0:
        return xVelocity > 0;
      default:
        return xVelocity < 0;
    }
  }

  @Override
  public boolean isSignificantHorizontalFling(float xVelocity, float yVelocity) {
    switch(edge){
      case 0:
        // Needs motion that is mostly horizontal and faster than 500: x 600 with y 100 passes,
        // while x 600 with y 700 does not, on either edge.
        return Math.abs(xVelocity) > Math.abs(yVelocity)
                && Math.abs(xVelocity) > 500;
      default:
        return Math.abs(xVelocity) > Math.abs(yVelocity)
                && Math.abs(xVelocity) > 500;
    }
  }
}
