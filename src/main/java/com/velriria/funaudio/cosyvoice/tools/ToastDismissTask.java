/*
 * Runnable that ends a custom toast view. The action code given at construction picks whether
 * ToastUtils fades the view out or removes it.
 */
package com.velriria.funaudio.cosyvoice.tools;

import android.widget.LinearLayout;

/** 自动销毁 Toast 的定时任务 */
public final class ToastDismissTask implements Runnable {
  public final int action;
  public final LinearLayout toastView;

  public ToastDismissTask(LinearLayout toastView, int choosenAction) {
    action = choosenAction;
    this.toastView = toastView;
  }

  @Override
  public void run() {
    LinearLayout toastView = this.toastView;
    // Action 1 removes the view directly. Action 0 and every other value fade it out; for example,
    // ToastPostTask passes 2, which takes the default fade-out branch.
    switch (action){
      case 0: {
        ToastUtils.fadeOut(toastView);
        break;
      }
      case 1: {
        ToastUtils.removeToastView(toastView);
        break;
      }
      default:{
        ToastUtils.fadeOut(toastView);
      }
    }
  }
}
