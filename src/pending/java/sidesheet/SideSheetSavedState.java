/*
 * Saved state for a side sheet that adds one int, edge, after the base state; the parcel
 * constructor reads it back in the order writeToParcel writes it.
 */
package sidesheet;

import panel.ControlClickListener2;

import state.SavedStateBase;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetSavedState extends SavedStateBase {
  public static final Parcelable.Creator<SideSheetSavedState> CREATOR = new ControlClickListener2(8);
  public final int edge;

  public SideSheetSavedState(Parcel source, ClassLoader loader) {
    super(source, loader);
    this.edge = source.readInt();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeInt(this.edge);
  }

  public SideSheetSavedState(SideSheetBehavior<?> behavior2) {
    // Starts from the empty base state and copies only behavior2.h into edge.
    super(AbsSavedState.EMPTY_STATE);
    this.edge  = behavior2.h;
  }
}
