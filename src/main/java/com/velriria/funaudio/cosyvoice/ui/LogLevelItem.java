/*
 * Spinner entry pairing a numeric log level with its display name. Equality and hash cover both
 * fields.
 */
package com.velriria.funaudio.cosyvoice.ui;

public final class LogLevelItem {

  public final int level;
  public final String displayName;

  public LogLevelItem(int i, String str) {
    this.level = i;
    this.displayName = str;
  }

  @Override
  public boolean equals(Object obj) {
    // Equal only when both the level and the display name match.
    return this == obj || ((obj instanceof LogLevelItem) && this.level == ((LogLevelItem) obj).level && this.displayName.equals(((LogLevelItem) obj).displayName));
  }

  public String toString() {
    return "LogLevelItem(level=" + this.level + ", displayName=" + this.displayName + ")";
  }

  public int hashCode() {
    // For example, level 3 gives 3 * 31 = 93, plus the display name's hash.
    return (Integer.hashCode(this.level) * 31) + this.displayName.hashCode();
  }
}
