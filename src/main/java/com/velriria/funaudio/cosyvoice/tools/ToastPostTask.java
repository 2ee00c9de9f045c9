/*
 * Shows a custom toast when run on the root view's queue. It first dismisses any current toast. It
 * then attaches the prepared view to the parent with the given layout params, fades it in, and
 * stores the view and its dismiss task in ToastUtils' static fields. It falls back to a system
 * Toast when the parent is detached or any step throws. It never shows the view twice.
 */
package com.velriria.funaudio.cosyvoice.tools;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 在根视图上 post 执行：把 Toast View 加入容器、淡入并安排自动消失；失败时退回系统 Toast。
 */
public final class ToastPostTask implements Runnable {
  public final ViewGroup parent;
  public final Context context;
  public final String message;
  public final long duration;
  public final LinearLayout toastView;
  public final FrameLayout.LayoutParams layoutParams;

  public ToastPostTask(ViewGroup parent, Context context, String message, long duration, LinearLayout toastView, FrameLayout.LayoutParams layoutParams) {
    this.parent = parent;
    this.context = context;
    this.message = message;
    this.duration = duration;
    this.toastView = toastView;
    this.layoutParams = layoutParams;
  }

  @Override
  public void run() {
    ViewGroup parent = this.parent;
    Context context = this.context;
    String message = this.message;
    long duration = this.duration;
    LinearLayout toastView = this.toastView;
    FrameLayout.LayoutParams layoutParams = this.layoutParams;
    {
      try {
        // 先取消之前的 Toast
        ToastUtils.dismissCurrent();
        
        // The root view can detach between post and run. Adding a view then would not show
        // anything, so the plain system Toast is used instead.
        if (!parent.isAttachedToWindow()) {
          Logger.INSTANCE.w(
              "ToastUtils",
              "Root view detached before toast post, fallback to system Toast");
          ToastUtils.showSystemToast(context, message, duration);
          return;
        }
        
        // Toast View 已有父容器时不重复添加
        if (toastView.getParent() != null) {
          // Returning here adds nothing and schedules no dismiss task. Calling addView on a view
          // that already has a parent would throw.
          Logger.INSTANCE.w("ToastUtils", "Toast view already has parent, skipping add");
          return;
        }
        
        // 添加到容器
        parent.addView(toastView, layoutParams);
        
        // 淡入动画
        toastView.animate().alpha(1f).setDuration(200).start();
        
        // These shared static fields let a later dismissCurrent find this view. Action 2 falls to
        // the fade-out branch of ToastDismissTask, which runs on mainHandler after duration
        // milliseconds.
        ToastUtils.currentView = toastView;
        ToastUtils.windowManager = null;
        ToastUtils.dismissRunnable = new ToastDismissTask(toastView, 2);
        ToastUtils.mainHandler.postDelayed(ToastUtils.dismissRunnable, duration);
      } catch (Exception e) {
        // Any exception from the steps above, addView included, sends the message through the
        // system Toast instead.
        Logger.INSTANCE.e("ToastUtils", "Failed to add toast view via post", e);
        ToastUtils.showSystemToast(context, message, duration);
      }
    }
  }
}
