/*
 * Failure is the failing case of Result and carries a RecordAudioDownloader.Reason. Two Failures
 * are equal when they hold the same Reason.
 */
package com.velriria.funaudio.cosyvoice.tools;

public final class Failure extends Result {
  public final RecordAudioDownloader.Reason reason;

  public Failure(RecordAudioDownloader.Reason reason) {
    this.reason = reason;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Failure other)) return false;
    // Reasons are compared by reference. Two null reasons are equal, but hashCode below throws on
    // a null reason.
    return reason == other.reason;
  }

  @Override
  public int hashCode() {
    return reason.hashCode();
  }

  @Override
  public String toString() {
    return "Failure(reason=" + reason + ")";
  }
}
