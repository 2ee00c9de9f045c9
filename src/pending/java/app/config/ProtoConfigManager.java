/*
 * Keeps per-namespace key-value maps in memory and mirrors them to two files: a ConfigProtoFile
 * holding serialized OrangeProtoKV records, and an IndexProtoFile whose namespace table, keyed by
 * ConfigEnv.hash of the name, holds versions and record ranges. A write first serializes a batch
 * into the store, which returns a start slot, then records that slot and the per-entry sizes in
 * the index with insertKVRange. updateLocalStorage applies a batch in this order: removals, gray
 * updates, release updates, then the change version. A flag or change type of 1 selects the gray
 * map and version; any other value selects the release ones. loaded and pendingLoads are shared
 * with ConfigLoadTask, which drives the initial load.
 */
package app.config;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import proto.OrangeProtoKV;
import update.NsUpdateBatch;
import update.NsUpdateDetails;
import util.ConfigEnv;
import util.ConfigLogger;

public final class ProtoConfigManager {
    /**
     * Maps a namespace name to its in-memory state, with releaseKvs, grayKvs and diffs maps; putKV
     * adds an entry for a namespace it has not seen.
     */
    public final ConcurrentHashMap<String, ControlClickListener> namespaces;

    public ConfigProtoFile persistentStore;
    public IndexProtoFile indexFile;

    public final AtomicBoolean loaded;
    /**
     * Starts at 1; ConfigLoadTask decrements it after a load and frees the read buffers once it
     * reaches 0.
     */
    public final AtomicInteger pendingLoads;

    public ProtoConfigManager() {
        this.namespaces = new ConcurrentHashMap<>();
        this.loaded = new AtomicBoolean(false);
        this.pendingLoads = new AtomicInteger(1);
        ConfigProtoFile persistentStore = new ConfigProtoFile("proto_configs");
        persistentStore.needsSync = false;
        persistentStore.maxRecordSize = 0;
        this.persistentStore = persistentStore;
        IndexProtoFile indexFile = new IndexProtoFile("proto_index");
        // The read cache is created here; the free-resources branch of ConfigLoadTask clears it.
        indexFile.readCache = new ConcurrentHashMap<>();
        this.indexFile = indexFile;
    }

    /**
     * Serializes every non-null value in baseKvs into store with one writeConfigs call and records
     * the range in indexFile under the given change type. A null value is logged and makes the
     * result false, but the other values are still written. An empty map writes nothing and
     * returns true. If writeConfigs throws, false is returned at once and the index is not
     * touched. If the index step throws, the records stay in the store and false is returned.
     */
    public static boolean writeKVsToTmp(
            IndexProtoFile indexFile,
            ConfigProtoFile store,
            String namespace,
            ConcurrentHashMap<String, OrangeProtoKV> baseKvs,
            int changeType
    ) {
        List<OrangeProtoKV> protoKvs = new ArrayList<>(baseKvs.size());
        List<Integer> entrySizes = new ArrayList<>(baseKvs.size());
        boolean success = true;
        int totalSize = 0;
        int maxEntrySize = 0;

        // Sizes are gathered in iteration order so entrySizes lines up with protoKvs; e.g. sizes
        // 10, 25 and 5 give totalSize 40 and maxEntrySize 25.
        for (Map.Entry<String, OrangeProtoKV> entry : baseKvs.entrySet()) {
            String key = entry.getKey();
            OrangeProtoKV kv = entry.getValue();
            if (kv == null) {
                ConfigLogger.info("V2.ProtoConfigManager", "[LOGICAL ERR] writeKV2Tmp OrangeProtoKV null", "namespace", namespace, "key", key);
                success = false;
            } else {
                protoKvs.add(kv);
                int serializedSize = kv.getSerializedSize();
                maxEntrySize = Math.max(maxEntrySize, serializedSize);
                entrySizes.add(serializedSize);
                totalSize += serializedSize;
            }
        }

        if (!protoKvs.isEmpty()) {
            int slotIndex;
            try {
                slotIndex = store.writeConfigs(protoKvs, totalSize, maxEntrySize);
            } catch (Exception e) {
                ConfigLogger.error("V2.ProtoConfigManager", "writeKV2Tmp writeKVs", e,
                        "namespace", namespace, "kvCounts", baseKvs.size());
                return false;
            }

            try {
                // Capacity is checked against the whole map size, null entries included, before
                // the range is inserted.
                indexFile.checkKvTableCapacity(baseKvs.size(),changeType,namespace);
                indexFile.insertKVRange(namespace, protoKvs, entrySizes, slotIndex, changeType);
            } catch (Exception e) {
                ConfigLogger.error("V2.ProtoConfigManager",
                        "writeKV2Tmp insertKVRange", e,
                        "namespace", namespace, "kvCounts", baseKvs.size());
                success = false;
            }
        }

        return success;
    }


    /**
     * Returns true only if the namespace removals and every update step succeed. The gray and
     * release steps write whatever the in-memory maps hold for the listed keys.
     */
    public final boolean updateLocalStorage(NsUpdateBatch batch) {
        if (ConfigLogger.isLoggable(2)) {
            ConfigLogger.debug("V2.ProtoConfigManager", "[PROCESS RECORD] doUpdateLocalStorage", "nsUpdateBatch", JSON.toJSONString(batch));
        }

        HashSet<String> removedNamespaces = batch.removedNamespaces;
        boolean allSucceeded = false;
        boolean removeSucceeded;
        try {
            IndexProtoFile indexFile = this.indexFile;
            // The index must be loaded before nsTable is used.
            indexFile.ensureLoaded();
            for (String namespace : removedNamespaces) {
                indexFile.nsTable.remove(ConfigEnv.hash(namespace));
            }
            // The table's entry count is copied to nsCount and into the header int at byte 20, so
            // the stored count reflects the removals.
            indexFile.nsCount = indexFile.nsTable.entryCount;
            indexFile.header.putInt(20, indexFile.nsCount);
            removeSucceeded = true;
        } catch (Exception e) {
            removeSucceeded = false;
            ConfigLogger.error("V2.ProtoConfigManager", "doUpdateLocalStorage removeNs", e);
        }


        // 遍历所有key进行在更新数据
        HashMap<String, NsUpdateDetails> updateNsDetails = batch.updateDetails;
        boolean disableSetChangeVersion = batch.disableSetChangeVersion;

        ConcurrentHashMap<String, ControlClickListener> namespaces = this.namespaces;
        // Capacity is sized by the namespaces held in memory, not by the batch.
        int namespaceSize = namespaces.size();
        try {
            indexFile.checkNsTableCapacity(namespaceSize);
        } catch (Exception e) {
            ConfigLogger.error("V2.ProtoConfigManager", "updateNs checkNsTableCapacity", e, "nsSize", namespaceSize);
            // allSucceeded is still false here, so a failed capacity check returns false whatever
            // the removals did.
            return removeSucceeded & allSucceeded;
        }

        // Once allSucceeded turns false it stays false for the rest of the loop, because later
        // steps combine with it; & does not short-circuit, so storage updates still run after an
        // earlier failure.
        allSucceeded = true;
        for (String namespace : updateNsDetails.keySet()) {
            NsUpdateDetails details = updateNsDetails.get(namespace);
            if (details == null) {
                ConfigLogger.info("V2.ProtoConfigManager", "[LOGICAL ERR] updateNs NsUpdateDetails null", "namespace", namespace);
                allSucceeded = false;
                continue;
            }

            ControlClickListener nsManager = namespaces.get(namespace);
            // A namespace with no in-memory state is logged but not counted as a failure, and its
            // change version may still be set.
            if (nsManager == null) {
                ConfigLogger.info("V2.ProtoConfigManager", "updateNs NamespaceKVManager null", "namespace", namespace);
            } else {
                boolean graySucceeded;
                if (details.hasGray) {
                    // Without gray data graySucceeded carries the previous result into the
                    // release step.
                    graySucceeded = allSucceeded & this.updateKVsInStorage(namespace,nsManager, details.grayUpdated, details.grayDeleted, details.grayVersion, 1);
                } else {
                    graySucceeded = allSucceeded;
                }

                if (details.hasRelease) {
                    allSucceeded = graySucceeded & this.updateKVsInStorage(namespace,nsManager, details.releaseUpdated, details.releaseDeleted, details.releaseVersion, 0);
                } else {
                    // Without release data the gray step's result stands.
                    allSucceeded = graySucceeded;
                }
            }

            // Change versions are written only while everything so far has succeeded, so one
            // failed namespace stops the version update for it and for every namespace after it in
            // the loop.
            if (allSucceeded && !disableSetChangeVersion) {
                try {
                    allSucceeded = this.setChangeVersion(namespace, details.changeVersion);
                } catch (Exception e) {
                    allSucceeded = false;
                    ConfigLogger.error("V2.ProtoConfigManager", "updateNs updateChangeVersion", e);
                }
            }
        }

        if (ConfigLogger.isLoggable(2)) {
            ConfigLogger.debug("V2.ProtoConfigManager", "[PROCESS RECORD] updateNs", "success", allSucceeded, "updateNsSize", updateNsDetails.size());
        }

        return removeSucceeded & allSucceeded;
    }

    /**
     * Returns the union of release and gray keys, with a key present in both counted once, or null
     * for an unknown namespace.
     */
    public final HashSet<String> namespaceKeys(String namespace) {
        ControlClickListener nsManager = this.namespaces.get(namespace);
        if (nsManager == null) {
            return null;
        } else {
            HashSet<String> keys = new HashSet<>(nsManager.releaseKvs.keySet());
            keys.addAll(nsManager.grayKvs.keySet());
            return keys;
        }
    }


    /**
     * A missing namespace or any exception yields 0, which setChangeVersion then uses as the local
     * version.
     */
    public final long getChangeVersion(String namespace) {
        try {
            IndexProtoFile indexFile = this.indexFile;
            indexFile.ensureLoaded();
            IndexSlot slot = (IndexSlot) indexFile.nsTable.get(ConfigEnv.hash(namespace));
            if (slot == null) {
                ConfigLogger.debug("V2.IndexProtoFile", "getChangeVersion ns not exists", "namespace", namespace);
                return 0L;
            } else {
                return slot.changeVersion;
            }
        } catch (Exception e) {
            ConfigLogger.error("V2.ProtoConfigManager", "getChangeVersion", e);
            return 0L;
        }
    }

    /**
     * Only a strictly larger local version skips the write: local 5 with remote 3 returns true
     * without writing, while local 5 with remote 5 writes again. Both of these paths return true,
     * and a null version or an exception returns false.
     */
    public final boolean setChangeVersion(String namespace, Long changeVersion) {
        if (changeVersion == null) {
            ConfigLogger.info("V2.ProtoConfigManager", "[LOGICAL ERR] setChangeVersion changeVersion is null", "namespace", namespace);
            return false;
        } else {
            try {
                long localChangeVersion = this.getChangeVersion(namespace);
                if (localChangeVersion > changeVersion) {
                    ConfigLogger.debug("V2.ProtoConfigManager", "setChangeVersion local large remote no need update", "namespace", namespace, "localChangeVersion", localChangeVersion, "changeVersion", changeVersion);
                    return true;
                } else {
                    IndexProtoFile indexFile = this.indexFile;
                    indexFile.updateChangeVersion(changeVersion, namespace);
                    return true;
                }
            } catch (Exception e) {
                ConfigLogger.error("V2.ProtoConfigManager", "setChangeVersion", e);
                return false;
            }
        }
    }


    /**
     * Builds an OrangeProtoKV from a string and stores it in the namespace's release map, creating
     * the namespace state if needed; returns false for an unknown type or a missing release map.
     */
    public final boolean putKV(int type, String namespace, String key, String value){
        ConcurrentHashMap<String,ControlClickListener> namespaces = this.namespaces;
        ControlClickListener nsManager = namespaces.get(namespace);
        if (nsManager == null) {
            // The namespace state is added before the release map is checked, so it stays
            // registered even when false is returned.
            nsManager = new ControlClickListener();
            namespaces.put(namespace, nsManager);
        }
        ConcurrentHashMap<String, OrangeProtoKV> base = nsManager.releaseKvs;
        if (base == null) {
            return false;
        }
        OrangeProtoKV orangeProtoKV = base.get(key);
        OrangeProtoKV kv = new OrangeProtoKV();
        // Type 8 skips the switch and keeps a KV with no value set; types 0 and 2 store the raw
        // string, types 1, 3 and 4 parse it, and any other type gives null.
        if (type != 8) {
            switch(type) {
                case 0:
                    kv.valueCase = 5;
                    kv.value = value;
                    break;
                case 1:
                    kv.valueCase = 4;
                    // value is a String and is parsed into the typed value for types 1, 3 and 4.
                    Boolean paramBooleanValue = value == null ? null : Boolean.valueOf(value);
                    if (paramBooleanValue == null) {
                        throw null;
                    }
                    kv.value = paramBooleanValue.booleanValue();
                    break;
                case 2:
                    kv.valueCase = 5;
                    kv.value = value;
                    break;
                case 3:
                    kv.valueCase = 6;
                    // Unparsable text such as "1.5" makes Long.valueOf throw NumberFormatException
                    // out of putKV; Double.valueOf behaves the same way for type 4.
                    Long paramLongValue = value == null ? null : Long.valueOf(value);
                    if (paramLongValue == null) {
                        throw null;
                    }
                    kv.value = paramLongValue.longValue();
                    break;
                case 4:
                    kv.valueCase = 7;
                    Double paramDoubleValue = value == null ? null : Double.valueOf(value);
                    if (paramDoubleValue == null) {
                        throw null;
                    }
                    kv.value = paramDoubleValue.doubleValue();
                    break;
                default:
                    kv = null;
            }
        }

        if (kv != null) {
            kv.key = key;
            // Values built locally get version 0 and source 0.
            kv.version = 0L;
            kv.type = type;
            kv.source = 0;
        }
        if (kv == null) {
            long tempValue = 0L;
            ConfigLogger.info("V2.NamespaceKVManager", "[LOGICAL ERR] buildKV fail", "value", value, "version", tempValue, "type", type, "source", 0);
            return false;
        } else {
            base.put(key,kv);
            int paramType= type;
            // Types 2 and 8 also drop the key from diffs; other types leave diffs unchanged.
            if (paramType != 2 && paramType != 8) {
                return true;
            }
            nsManager.diffs.remove(key);
            return true;
        }
    }

    /**
     * Writes the listed updated keys from the gray map (flag 1) or the release map (any other
     * flag) to the store and index, removes the deleted keys from the index, then records
     * changeVersion as the gray or release version. A key missing from the map, a failed write or
     * a failed removal makes the result false; removals run even after a failed write. Versions
     * are set only when all of that succeeded, and a failure while setting them is logged without
     * changing the result.
     */
    public final boolean updateKVsInStorage(String namespace, ControlClickListener manager, HashSet<String> updated, HashSet<String> deleted, Long changeVersion, int flag) {
        Map<String, OrangeProtoKV> baseKvs;
        if (flag==1){
            baseKvs = manager.grayKvs;
        }else {
            baseKvs = manager.releaseKvs;
        }
        List<OrangeProtoKV> protoKvs = new ArrayList<>(updated.size());
        List<Integer> entrySizes = new ArrayList<>(updated.size());
        boolean success = true;
        int totalSize = 0;
        int maxEntrySize = 0;
        for (String key : updated) {
            OrangeProtoKV kv = baseKvs.get(key);
            if (kv == null) {
                ConfigLogger.info("V2.ProtoConfigManager", "[LOGICAL ERR] updateKVsInStorage OrangeProtoKV null", "namespace", namespace, "key", key);
                success = false;
            } else {
                protoKvs.add(kv);
                int serializedSize = kv.getSerializedSize();
                maxEntrySize = Math.max(maxEntrySize, serializedSize);
                entrySizes.add(serializedSize);
                totalSize += serializedSize;
            }
        }

        if (!protoKvs.isEmpty()) {
            try {
                int slotIndex = this.persistentStore.writeConfigs(protoKvs, totalSize, maxEntrySize);
                IndexProtoFile indexFile = this.indexFile;
                // Unlike writeKVsToTmp, one try covers the store write and both index steps, so a
                // failure in any of them sets success to false.
                indexFile.checkKvTableCapacity(baseKvs.size(), flag, namespace);
                indexFile.insertKVRange(namespace, protoKvs, entrySizes, slotIndex, flag);
            } catch (Exception e) {
                success = false;
                ConfigLogger.error("V2.ProtoConfigManager", "updateKVsInStorage insertKVRange", e, "namespace", namespace, "updateCounts", updated.size());
            }
        }

        try {
            this.indexFile.removeKV(namespace, deleted, flag);
        } catch (Exception e) {
            success = false;
            ConfigLogger.error("V2.ProtoConfigManager", "updateKVsInStorage removeKV", e, "namespace", namespace, "source", flag, "deleteCounts", deleted.size());
        }

        // A null changeVersion leaves the stored versions untouched.
        if (success && changeVersion != null) {
            if (flag == 1) {
                try {
                    IndexProtoFile indexFile = this.indexFile;
                    long grayChangeVersion = changeVersion;
                    indexFile.ensureLoaded();
                    // The namespace slot is read, its gray version replaced, and the whole slot
                    // put back under the same hash; a namespace missing from the index is only
                    // logged.
                    IndexSlot slot = (IndexSlot) indexFile.nsTable.get(ConfigEnv.hash(namespace));
                    if (slot == null) {
                        ConfigLogger.info("V2.IndexProtoFile", "[LOGICAL ERR] updateGrayVersion ns not exists", "namespace", namespace);
                    } else {
                        slot.grayVersion = grayChangeVersion;
                        indexFile.nsTable.put(ConfigEnv.hash(namespace), slot);
                    }
                } catch (Exception e) {
                    ConfigLogger.error("V2.ProtoConfigManager", "setGrayVersion", e);
                }
            } else {
                try {
                    IndexProtoFile indexFile = this.indexFile;
                    long rleaseChangeVersion = changeVersion;
                    indexFile.ensureLoaded();
                    // The same read, change and put-back as the gray branch, applied to
                    // releaseVersion.
                    IndexSlot slot = (IndexSlot) indexFile.nsTable.get(ConfigEnv.hash(namespace));
                    if (slot == null) {
                        ConfigLogger.info("V2.IndexProtoFile", "[LOGICAL ERR] updateReleaseVersion ns not exists", "namespace", namespace);
                    } else {
                        slot.releaseVersion = rleaseChangeVersion;
                        indexFile.nsTable.put(ConfigEnv.hash(namespace), slot);
                    }
                } catch (Exception e) {
                    ConfigLogger.error("V2.ProtoConfigManager", "setReleaseVersion", e);
                }
            }
        }

        return success;
    }

}
