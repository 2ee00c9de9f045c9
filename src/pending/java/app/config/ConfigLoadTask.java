/*
 * Runs one of four jobs for a ProtoConfigManager, chosen by the mode given at construction. Mode 0
 * can pre-map the index and config files, then loads the index, marks the manager loaded and
 * passes new tasks of this class to t_2: mode 3 once pendingLoads reaches zero, mode 1, and a mode
 * 2 task built by the second constructor. Mode 1 hands every namespace's key set to m_2.w and then
 * calls its t, C and g methods. Any other mode releases the read buffer, read cache and store
 * region used while loading.
 */
package app.config;

import android.os.Build;

import com.taobao.orange.m_2;
import com.taobao.orange.n_2;
import com.taobao.orange.t_2;

import java.util.HashSet;
import java.util.Iterator;

import report.StatReporter;
import util.ConfigEnv;
import util.ConfigLogger;
import util.Monitor;

public final class ConfigLoadTask implements Runnable {
   /**
    * Selects the branch in run: 0 loads, 1 notifies after loading, 2 runs the stats path, and any
    * other value frees read resources.
    */
   public final int mode;
   public final app.config.ProtoConfigManager manager;
   public ConfigLoadTask(app.config.ProtoConfigManager manager, int mode) {
      this.mode = mode;
      this.manager = manager;
   }

   @Override
   public final void run() {
      switch(this.mode){
         case 0: {
            app.config.ProtoConfigManager manager = this.manager;
            // getClass() dereferences manager, so a null manager fails here with a
            // NullPointerException before any timing starts.
            manager.getClass();
            long preInitTs = System.currentTimeMillis();
            boolean needPreInit;
            label41: {
               // Pre-init is chosen when the environment is enabled and the version string is
               // extended, or when it is enabled and flag bit 0x10 is set; e.g. flags 0x13 & 0x10
               // = 16 selects it.
               if (ConfigEnv.isEnabled()) {
                  Boolean cached = ConfigEnv.extendedVersion;
                  boolean extended;
                  if (cached != null) {
                     extended = cached;
                  } else {
                     // cached: version string has more than three dot-separated parts
                     extended = n_2.j.split("\\.").length > 3;
                     ConfigEnv.extendedVersion = extended;
                  }
                  if (extended) {
                     needPreInit = true;
                     break label41;
                  }
               }
               int flags = ConfigEnv.getFlags();
               needPreInit = ConfigEnv.isEnabled() && (flags & 0x10) == 16;
            }
            if (needPreInit) {
               // Pre-init failures are only logged; the main load below runs either way.
               try {
                  ConfigLogger.info("V2.ProtoConfigManager", "Proto load preInit start");
                  manager.indexFile.ensureLoaded();
                  manager.persistentStore.mapRegion(0, true);
               } catch (Exception e) {
                  ConfigLogger.error("V2.ProtoConfigManager", "load", e);
               }
            }

            // Pre-init time is measured separately, so costMs covers only the index load.
            long preInitCost = System.currentTimeMillis() - preInitTs;
            ConfigLogger.info("V2.ProtoConfigManager", "Proto load start");
            boolean success = true;
            int nsCount = 0;
            int keyCount = 0;
            long costMs = 0L;
            long configParseCostMs = 0L;
            long startMs = System.currentTimeMillis();

            try {
               // indexFile.load fills LoadStats with the key count and the parse time in
               // nanoseconds; e.g. 2,500,000 ns becomes 2 ms after the integer division below.
               app.config.LoadStats stats = new app.config.LoadStats(manager);
               success = manager.indexFile.load(stats);
               costMs = System.currentTimeMillis() - startMs;
               nsCount = manager.namespaces.size();
               keyCount = stats.keyCount;
               configParseCostMs = stats.parseCostNanos / 1000000L;
               ConfigLogger.info("V2.ProtoConfigManager", "[PROCESS RECORD] load", "successful?", success, "cost(ms)", costMs, "nsCount", nsCount, "keyCount", keyCount, "configParseCost(ms)", configParseCostMs);
               // loaded is set even when load returns false; success is only passed on to the
               // stats task.
               manager.loaded.set(true);
               // pendingLoads starts at 1 in the manager, so the first load to get here drops it
               // to 0 and hands a mode 3 task to t_2.c.
               if (manager.pendingLoads.decrementAndGet() <= 0) {
                  t_2.c(new ConfigLoadTask(manager, 3));
               }

               t_2.b(new ConfigLoadTask(manager, 1));
               t_2.a(20000L, new ConfigLoadTask(manager, success, keyCount, costMs, configParseCostMs, preInitCost));
            } catch (Exception e) {
               ConfigLogger.error("V2.ProtoConfigManager", "load", e);
            }
            return;
         }
         case 1: {
            app.config.ProtoConfigManager manager = this.manager;
            Iterator iterator = manager.namespaces.keySet().iterator();

            while(iterator.hasNext()) {
               String ns = (String)iterator.next();
               // The key set is the union of the namespace's release and gray keys.
               HashSet<String> keys = manager.namespaceKeys(ns);
               m_2.w.q(ns, keys);
            }
            m_2 center = m_2.w;
            center.getClass();
            ConfigLogger.debug("V2.ConfigCenter", "doInitFinishV2");
            app.config.IndexProtoFile index = center.t.indexFile;
            // If the stored SDK level or app version differs from the running one, center.t() is
            // called; a failure there is logged, and C and g still run.
            if (index.sdkInt != Build.VERSION.SDK_INT || !index.appVersion.equals(n_2.j)) {
               try {
                  center.t();
               } catch (Exception e) {
                  ConfigLogger.error("V2.ConfigCenter", "rematchV2", e);
               }
            }
            center.C();
            center.g();
            return;
         }

         case 2: {
            this.manager.namespaces.size(); // 使用一下变量，忽略结果
            if (Monitor.enabled) {
               Monitor.ensureInit();
               StatReporter.flush();
               throw null;
            }
            break;
         }
         default: {
            app.config.ProtoConfigManager manager = this.manager;
            manager.getClass();
            try {
               ConfigLogger.info("V2.ProtoConfigManager", "[PROCESS RECORD] all reading finish, freeReadResource");
               app.config.IndexProtoFile indexFile = manager.indexFile;
               // The buffer is unmapped first and the reference dropped afterwards, so later code
               // cannot read through the unmapped region.
               BaseProtoFile.unmap(indexFile.readBuffer);
               indexFile.readBuffer = null;
               indexFile.readCache.clear();
               manager.persistentStore.release(1);
            } catch (Exception e) {
               ConfigLogger.error("V2.ProtoConfigManager", "freeReadResource", e);
            }
         }
      }
   }

   /**
    * Builds the mode 2 task that is passed to t_2.a at the end of a mode 0 load.
    */
   public ConfigLoadTask(app.config.ProtoConfigManager manager, boolean success, int keyCount, long costMs, long configParseCostMs, long preInitCost) {
      this.mode = 2;
      this.manager = manager;
   }
}
