/*
 * Holds the key count and parse time in nanoseconds that indexFile.load records during one index
 * load.
 */
package app.config;

public final class LoadStats {
   public final app.config.ProtoConfigManager manager;
   public long parseCostNanos;
   public int keyCount;

   public LoadStats(app.config.ProtoConfigManager confMgr) {
      this.manager = confMgr;
      this.parseCostNanos = (long)0;
      this.keyCount = 0;
   }
}
