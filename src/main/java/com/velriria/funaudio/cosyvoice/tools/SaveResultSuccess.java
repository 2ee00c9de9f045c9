/*
 * A successful save's result, holding only the name the file got, set at construction.
 */
package com.velriria.funaudio.cosyvoice.tools;

/** A finished save: the display name the file got in Downloads. */
public final class SaveResultSuccess extends Result {
  public final String savedName;

  public SaveResultSuccess(String savedName) {
    this.savedName = savedName;
  }
}
