/*
 * Dialog button listener that closes the FeedbackActivity it was built with, whichever button was
 * pressed.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.content.DialogInterface;

public final class FeedbackCloseListener implements DialogInterface.OnClickListener {
  public final FeedbackActivity activity;

  public FeedbackCloseListener(FeedbackActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.finish();
  }
}
