/*
 * Keeps a memory-mapped, two-level hash index that maps each namespace and key to where its
 * encoded value lies in a separate persistent store. The file holds a 144-byte header, then a
 * namespace hash table of 160-byte buckets from offset 144, then a kv index region from
 * kvIndexStart to kvIndexEnd. That region holds per-namespace tables of 24-byte slots, one table
 * for each source (0 and 1) of each namespace. Namespace entries record each table's offset
 * relative to kvIndexStart, so expandNsTable can move the whole region as a block when it enlarges
 * the namespace table. Every operation first calls ensureLoaded, which opens the file and maps the
 * header and namespace table once. setKvEntries and removeKvEntries write slots, and
 * getAllKvRanges reads every value back into the manager's ConfigMaps.
 */
package app.config;

import android.os.Build;
import android.text.TextUtils;

import com.taobao.orange.n_2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import hashtable.BaseHashTable;
import lombok.SneakyThrows;
import model.OrangeProtoKV;
import util.ConfigEnv;
import util.ConfigLogger;

/**
 * @Description: 新版底层Proto索引存储
 */
public final class IndexProtoFile extends BaseProtoFile {

    /**
     * 自创建起的索引数据结构变动版本号
     */
    public long indexVersion;
    /**
     * namespace数量
     */
    public int nsCount;
    /**
     * namespace Hashtable bucket数量
     */
    public int nsBucketCount;
    /**
     * 记录key value索引起始位置
     */
    public int kvIndexStart;
    /**
     * 记录key value索引结束位置
     */
    public int kvIndexEnd;
    /**
     * 记录SDK版本
     */
    public int sdkVersion;
    /**
     * 记录保存时的应用版本
     */
    public String appVersion;

    /**
     * 内存映射的第一页头部数据
     */
    public MappedByteBuffer headerBuffer;

    /**
     * namespace索引数据
     */
    public volatile IndexFile nsTable;

    /**
     * Read-only view of the kv region starting at kvIndexStart, mapped by mapReadBuffer and used
     * by readKvRange, so table offsets stored on namespace entries index straight into it.
     */
    public MappedByteBuffer readBuffer;

    public ConcurrentHashMap cache;


    public IndexProtoFile(String file) {
        super(file);
    }

    /**
     * Opens the index file, grows it to at least 524288 bytes and maps the 144-byte header. It
     * then either formats a fresh header, when the stored schema version is 0, or reads the stored
     * fields into the public fields. It returns at once when a schema version is set and the
     * channel is open. On any failure it logs and releases, leaving channel null so that
     * ensureLoaded reports the failure.
     */
    public final void loadFile() {
        if (schemaVersion != 0 && channel != null) {
            return;
        }

        long startTime = System.nanoTime();
        if (file == null) {
            file = getFile(fileName);
        }

        try {
            randomAccessFile = new RandomAccessFile(file, "rw");
            channel = randomAccessFile.getChannel();
            if (channel.size() < 524288L) {
                randomAccessFile.setLength(524288L);
            }
            // 映射头部数据
            headerBuffer = BaseProtoFile.mapFile(channel, FileChannel.MapMode.READ_WRITE, 0L, 144L);
            // 保存在文件的字段值[version(4), indexVer(8), nsCount(4), nsBucketCount(4), kvStart(4), kvEnd(4), sdkVersion(4)]
            // 读取数据结构版本号
            schemaVersion = headerBuffer.getInt(0);
            // A zero schema version marks a file that was never formatted. The defaults put the kv
            // region at 40960, just past the 255 namespace buckets, which end at 144 + 255 * 160 =
            // 40944.
            if (schemaVersion == 0) {
                // 初始化数据
                schemaVersion = 1;
                indexVersion = 0;
                nsCount = 0;
                nsBucketCount = 255;
                kvIndexStart = 40960;
                // The kv region starts empty; openKvTable moves the end forward as it allocates
                // tables.
                kvIndexEnd = kvIndexStart;
                sdkVersion = Build.VERSION.SDK_INT;
                appVersion = n_2.j;
                // 赋值到buffer中
                headerBuffer.putInt(0, schemaVersion);
                headerBuffer.putInt(24, nsBucketCount);
                headerBuffer.putInt(28, kvIndexStart);
                headerBuffer.putInt(32, kvIndexEnd);
                headerBuffer.putInt(36, sdkVersion);
                writeAppVersion(appVersion);

            } else {
                // 获取版本号
                indexVersion = headerBuffer.getLong(12);
                // Offsets follow the layout noted above: a long at 12, then ints at 20, 24, 28, 32
                // and 36.
                nsCount = headerBuffer.getInt(20);
                nsBucketCount = headerBuffer.getInt(24);
                kvIndexStart = headerBuffer.getInt(28);
                kvIndexEnd = headerBuffer.getInt(32);
                sdkVersion = headerBuffer.getInt(36);
                // 应用版本号从40开始，占48字节
                headerBuffer.position(40);
                byte[] appVerByte = new byte[48];
                // 读取应用版本号
                headerBuffer.get(appVerByte);
                // Decoded with the default charset; trim drops the zero padding that
                // writeAppVersion leaves after a shorter value, since String.trim removes
                // characters up to U+0020, NUL included.
                appVersion = new String(appVerByte).trim();
            }

        } catch (Exception e) {
            // 初始化MapFile失败，释放资源
            ConfigLogger.error("V2.IndexProtoFile", "loadFile", e);
            // Releasing nulls the channel, which is what ensureLoaded checks before it throws
            // FileNotFoundException.
            release(3);
        }
        ConfigLogger.debug("V2.IndexProtoFile",
                "[PROCESS RECORD] loadIndexFile", "time(us)", (System.nanoTime() - startTime) / 1000,
                "schemaVersion", schemaVersion,
                "nsCount", nsCount,
                "indexVersion", indexVersion,
                "nsBucketCount", nsBucketCount,
                "kvIndexStartPosition", kvIndexStart,
                "kvIndexEndPosition", kvIndexEnd);
    }

    @SneakyThrows
    public final void ensureLoaded() {
        if (channel == null) {
            synchronized (this) {
                if (channel == null) {
                    loadFile();
                    if (channel == null) {
                        // map fail
                        throw new FileNotFoundException("FileChannel load fail");
                    }
                }
            }
        }
        if (nsTable == null) {
            synchronized (this) {
                if (nsTable == null) {
                    int mapSize = nsBucketCount * 160;
                    MappedByteBuffer buffer = mapFile(channel, FileChannel.MapMode.READ_WRITE, 144L, mapSize);
                    nsTable = new IndexFile(buffer, nsBucketCount, nsCount);
                    ConfigLogger.debug("V2.IndexProtoFile",
                            "[PROCESS RECORD] mMapNs NsTable created", "nsCount", nsCount,
                            "nsBucketCount", nsBucketCount,
                            "mapSize", mapSize);
                }
            }
        }
    }

    /**
     * Maps the kv region read-only on the first call and keeps that mapping afterwards. It throws
     * IOException when the file is shorter than kvIndexEnd.
     */
    @SneakyThrows
    public final void mapReadBuffer() {
        if (readBuffer != null) {
            return;
        }
        synchronized (this) {
            if (readBuffer == null) {
                if (channel.size() < kvIndexEnd) {
                    throw new IOException("file size too small: " + channel.size());
                }
                readBuffer = mapFile(channel, FileChannel.MapMode.READ_ONLY, kvIndexStart, kvIndexEnd - kvIndexStart);
            }
        }
    }

    /**
     * Grows the namespace table when needNsCount exceeds the bucket count, adding 256 buckets at a
     * time until the count at a 0.75 load factor covers the need. Example: 255 buckets and a need
     * of 300 give 511, since 511 * 0.75 = 383.25 is at least 300.
     */
    public final void ensureNsCapacity(int needNsCount) {
        ensureLoaded();
        if (nsBucketCount >= needNsCount) {
            return;
        }

        int nsBucket = nsBucketCount;
        do {
            nsBucket += 256;
        } while (nsBucket * 0.75F < needNsCount);

        expandNsTable(nsBucket);
    }

    /**
     * Rebuilds the index in a temp file with a larger namespace table and then swaps it in with an
     * atomic move. The kv region is copied unchanged to start just after the new table, which
     * works because entries store kv offsets relative to kvIndexStart.
     */
    @SneakyThrows
    public final void expandNsTable(int newNsBucketCount) {
        ConfigLogger.debug("V2.IndexProtoFile", "expandNsTable", "newNsBucketCount", newNsBucketCount);

        // The new kv region starts one bucket past the table: 511 buckets give 512 * 160 = 81920,
        // which leaves room for the 511 * 160 bytes mapped from 144. A start below the current one
        // would overlap live kv data, so shrinking is refused.
        int newIndexStart = (newNsBucketCount + 1) * 160;
        if (newIndexStart < this.kvIndexStart) {
            ConfigLogger.debug("V2.IndexProtoFile", "[LOGICAL ERR] checkNsBucket newKvIndexStartPosition < mKVIndexStartPosition");
            return;
        }

        // The bytes in use are the new kv start plus the unchanged length of the kv region.
        int newFileSize = newIndexStart + (this.kvIndexEnd - this.kvIndexStart);
        File file = getFile("proto_index.tmp");

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw");
             FileChannel channel = raf.getChannel()) {
            // Truncating first drops any leftover temp file contents. The length is then rounded
            // up past the next 524288 boundary: 82920 used bytes give 524288, and exactly 524288
            // gives 1048576.
            channel.truncate(0);
            raf.setLength((newFileSize / 524288 + 1) * 524288);
            // 将IndexProtoFile版本信息拷贝到新文件
            channel.position(0).transferFrom(this.channel, 0, 144);
            // 将KV到文件末尾保存到新文件的KV位置
            this.channel.transferTo(this.kvIndexStart, this.kvIndexEnd - this.kvIndexStart, channel.position(newIndexStart));
            // 映射Ns表
            MappedByteBuffer buffer = mapFile(channel, FileChannel.MapMode.READ_WRITE, 144L, newIndexStart - 144);
            // 初始化NS表
            BaseHashTable nsTable =  new IndexFile(buffer, newNsBucketCount, 0);
            // Rehashes each live namespace entry into the new table; the scan stops once the old
            // nsCount entries have been seen, so trailing empty buckets are skipped.
            int nsCount = 0;
            for (int i = 0; i < nsBucketCount && nsCount < this.nsCount; i++) {
                NamespaceEntry hashNode = this.nsTable.readEntry(i);
                if (hashNode != null) {
                    nsTable.put(hashNode.hash, hashNode);
                    nsCount++;
                }
            }
            //读需要操作的索引字段
            MappedByteBuffer headerBuffer = BaseProtoFile.mapFile(channel, FileChannel.MapMode.READ_WRITE, 0L, 144L);
            //设置索引字段
            headerBuffer.putInt(24, newNsBucketCount);
            // Together with the bucket count above, kv start and kv end are the only header fields
            // rewritten; nsCount and the rest come from the copied 144 bytes.
            headerBuffer.putInt(28, newIndexStart);
            headerBuffer.putInt(32, newFileSize);
            BaseProtoFile.unmap(headerBuffer);
            // Both tables are committed before the old mapping is dropped. Clearing nsTable and
            // releasing the channel make the ensureLoaded call after the move reopen and remap the
            // file.
            nsTable.commit();
            this.nsTable.commit();
            this.nsTable = null;
            release(3);
        }

        try {
            // The live file is replaced in a single atomic move. If the move fails, the temp file
            // is deleted, and because the channel was already released, the next ensureLoaded
            // reopens whatever file is at the path.
            Files.move(file.toPath(), this.file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            ensureLoaded();
        } catch (IOException e) {
            ConfigLogger.debug("V2.IndexProtoFile", "expandNsTable move file error", "e", e);
            Files.delete(file.toPath());
        }
    }

    /**
     * Writes appVer into the 48-byte field at header offset 40, clearing the field first so that a
     * shorter value leaves no bytes of an older one behind. Values over 48 characters are cut to
     * their first 48 bytes. The bytes come from the default charset, and the buffer's position is
     * left after the written bytes.
     */
    public final void writeAppVersion(String appVer) {
        // 应用版本号从40开始，占48字节
        headerBuffer.position(40);
        for (int i = 0; i < 48; i++) {
            headerBuffer.put((byte) 0);
        }
        headerBuffer.position(40);
        if (appVer.length() > 48) {
            ConfigLogger.debug("V2.IndexProtoFile", "writeAppVersion appVer too long", "appVer", appVer);
            headerBuffer.put(appVer.getBytes(), 0, 48);
        } else {
            headerBuffer.put(appVer.getBytes());
        }
    }

    /**
     * 在namespace hashtable中更新/添加索引
     */
    public final void updateChangeVersion(long version, String namespace) {
        ensureLoaded();
        long hash = ConfigEnv.hash(namespace);
        NamespaceEntry e = (NamespaceEntry) nsTable.get(hash);
        // A namespace seen for the first time gets a fresh entry holding its hash and name bytes.
        if (e == null) {
            ConfigLogger.debug("V2.IndexProtoFile", "updateChangeVersion ns first insert", "namespace", namespace);
            e = new NamespaceEntry();
            e.hash = hash;
            e.nameBytes = namespace.getBytes();
        }
        e.changeVersion = version;
        nsTable.put(ConfigEnv.hash(namespace), e);
        // nsCount changes only when put added a node; the copy at header offset 20 is kept in step
        // so that a reload sees the same count.
        if (nsCount != nsTable.nodeCount) {
            nsCount = nsTable.nodeCount;
            headerBuffer.putInt(20, nsCount);
        }
    }

    /**
     * 将一个namespace重要的信息写入文件保存
     */
    public final void setKvEntries(String namespace, ArrayList<OrangeProtoKV> kvArray,
                       ArrayList<Integer> lengthArray, int configFileTag, int tag) throws IOException {
        ensureLoaded();
        long hash = ConfigEnv.hash(namespace);
        NamespaceEntry entry = (NamespaceEntry) nsTable.get(hash);
        if (entry == null) {
            entry = new NamespaceEntry();
            entry.hash = hash;
            entry.nameBytes = namespace.getBytes();
        }
        // 获取namespace的数据hash表
        BaseHashTable kvTable = openKvTable(entry, kvArray.size(), tag);
        // openKvTable returns null for a tag other than 0 or 1, so an unknown source fails here
        // before any slot is written.
        if (kvTable == null) {
            throw new IOException("kvTable null. ns: " + namespace + ", source: " + tag);
        }
        // Values lie back to back in the persistent store from configFileTag, so each node's
        // offset is the running sum of the lengths before it. Example: a start of 1000 with
        // lengths 10 and 20 gives offsets 1000 and 1010, and offsetTag ends at 1030, which is
        // logged as configFileEnd.
        int offsetTag = configFileTag;
        for (int index = 0; index < kvArray.size(); index++) {
            HashNode node = new HashNode();
            node.hash = ConfigEnv.hash(kvArray.get(index).key);
            node.offset = offsetTag;
            node.length = lengthArray.get(index);
            kvTable.put(node.hash, node);
            offsetTag = offsetTag + lengthArray.get(index);
        }
        int indexNodeCount = 0;
        int indexBucketCount = 0;
        switch (tag) {
            case 0:
                indexNodeCount = entry.primaryNodeCount;
                indexBucketCount = entry.primaryBucketCount;
                break;
            case 1:
                indexNodeCount = entry.secondaryNodeCount;
                indexBucketCount = entry.secondaryBucketCount;
                break;
        }
        // openKvTable records only the table offset on the entry, so the counts are copied back
        // here, and the entry is rewritten into nsTable only when they differ.
        if (indexNodeCount != kvTable.nodeCount || indexBucketCount != kvTable.bucketCount) {
            switch (tag) {
                case 0:
                    entry.primaryNodeCount = kvTable.nodeCount;
                    entry.primaryBucketCount = kvTable.bucketCount;
                    break;
                case 1:
                    entry.secondaryNodeCount = kvTable.nodeCount;
                    entry.secondaryBucketCount = kvTable.bucketCount;
                    break;
            }
            nsTable.put(hash, entry);
        }
        // Records a namespace newly added by the puts above in the header at offset 20.
        if (nsCount != nsTable.nodeCount) {
            nsCount = nsTable.nodeCount;
            headerBuffer.putInt(20, nsCount);
        }

        kvTable.commit();
        if (ConfigLogger.isLoggable(2)) {
            ConfigLogger.verbose("V2.IndexProtoFile",
                    "[PROCESS RECORD] setKVIndexEntry",
                    "namespace", namespace,
                    "source", tag,
                    "kvCount", kvTable.nodeCount,
                    "configFileEnd", offsetTag);
        }
    }

    /**
     * Deletes the given keys from one source table of a namespace. An empty key set returns before
     * the file is even loaded, and an unknown namespace is a no-op. A need of 0 is passed because
     * an existing table is mapped at its stored bucket count.
     */
    public final void removeKvEntries(String namespace, HashSet<String> removeKeys, int source) {
        if (removeKeys.isEmpty()) {
            return;
        }
        ensureLoaded();
        long hash = ConfigEnv.hash(namespace);
        NamespaceEntry entry = (NamespaceEntry) nsTable.get(hash);
        if (entry == null) {
            ConfigLogger.verbose("V2.IndexProtoFile", "removeKV ns not exists", "namespace", namespace);
            return;
        }
        // 获取namespace的数据hash表
        BaseHashTable kvTable = openKvTable(entry, 0, source);
        if (kvTable == null) {
            ConfigLogger.debug("V2.IndexProtoFile", "[LOGICAL ERR] removeKV kvTable is null");
            return;
        }
        for (String key : removeKeys) {
            kvTable.remove(ConfigEnv.hash(key));
        }
        // The entry is rewritten with the counts left after removal; the header nsCount is not
        // touched here.
        switch (source) {
            case 0:
                entry.primaryNodeCount = kvTable.nodeCount;
                entry.primaryBucketCount = kvTable.bucketCount;
                break;
            case 1:
                entry.secondaryNodeCount = kvTable.nodeCount;
                entry.secondaryBucketCount = kvTable.bucketCount;
                break;
        }
        nsTable.put(hash, entry);
    }

    /**
     * Loads the source 0 and 1 values of every namespace into stats.manager by walking the
     * namespace buckets, stopping after nsCount entries. It returns true when there are no
     * namespaces, and otherwise false if any read failed. &= evaluates every readKvRange call, so
     * one failure does not skip the rest.
     */
    public final boolean getAllKvRanges(LoadStats stats) {
        long start = System.currentTimeMillis();
        ensureLoaded();
        if (nsTable.nodeCount == 0) {
            return true;
        }
        boolean result = true;
        int found = 0;
        for (int index = 0; index < nsBucketCount; index++) {
            NamespaceEntry nsEntry = nsTable.readEntry(index);
            if (nsEntry != null) {
                result &= readKvRange(stats, nsEntry, 0);
                result &= readKvRange(stats, nsEntry, 1);
                ++found;
                if (found >= nsCount) {
                    break;
                }
            }
        }
        if (ConfigLogger.isLoggable(2)) {
            ConfigLogger.verbose("V2.IndexProtoFile", "getAllKVRanges", "cost(ms)", (System.currentTimeMillis() - start));
        }
        return result;
    }

    /**
     * Reads one source table of a namespace and puts each decoded value into that namespace's
     * ConfigMaps, creating the ConfigMaps on first use. A table with zero buckets reads nothing
     * and counts as success. The NodeTable is built over readBuffer, which starts at kvIndexStart,
     * so the entry's relative offset locates the table directly.
     */
    public final boolean readKvRange(LoadStats stats, NamespaceEntry nsEntry, int tag) {
        NodeTable kvTable = null;
        switch (tag) {
            case 0:
                if (nsEntry.primaryBucketCount != 0) {
                    // 索引有数据
                    mapReadBuffer();
                    kvTable = new NodeTable(readBuffer, nsEntry.primaryBucketCount,
                            nsEntry.primaryNodeCount, nsEntry.primaryOffset);
                }
                break;
            case 1:
                if (nsEntry.secondaryBucketCount != 0) {
                    // 索引有数据
                    mapReadBuffer();
                    kvTable = new NodeTable(readBuffer, nsEntry.secondaryBucketCount,
                            nsEntry.secondaryNodeCount, nsEntry.secondaryOffset);
                }
                break;
        }
        if (kvTable == null) {
            return true;
        }

        int bucketCnt = 0;
        int nodeCnt = 0;
        switch (tag) {
            case 0:
                bucketCnt = nsEntry.primaryBucketCount;
                nodeCnt = nsEntry.primaryNodeCount;
                break;
            case 1:
                bucketCnt = nsEntry.secondaryBucketCount;
                nodeCnt = nsEntry.secondaryNodeCount;
                break;
        }

        boolean result = true;
        ConcurrentHashMap<String, OrangeProtoKV> values;
        // Decoded with the default charset and trimmed; the result keys stats.manager.namespaces.
        String namespace = new String(nsEntry.nameBytes).trim();
        // 遍历namespace的hashTable，读取所有的key -> value
        for (int index = 0; index < bucketCnt && nodeCnt != 0; index++) {
            HashNode node = kvTable.readEntry(index);
            if (node != null && node.hash != 0) {
                int offset = node.offset;
                int length = node.length;
                ProtoConfigManager configManager = stats.manager;
                ConfigMaps configMaps = configManager.namespaces.get(namespace);
                if (configMaps == null) {
                    configMaps = new ConfigMaps();
                    configManager.namespaces.put(namespace, configMaps);
                }
                try {
                    // 根据反序列化数据
                    long parseStart = System.nanoTime();
                    // Offset and length locate the encoded value in the persistent store, as
                    // recorded by setKvEntries.
                    OrangeProtoKV kv = configManager.persistentStore.readValue(offset, length);
                    stats.parseNanos += (System.nanoTime() - parseStart);
                    // A value decoded without a key cannot be stored under a name, so it counts as
                    // a failure and is skipped; later slots are still read.
                    if (TextUtils.isEmpty(kv.key)) {
                        ConfigLogger.debug("V2.ProtoConfigManager", "[LOGICAL ERR] load key is empty", "start", offset, "len", length);
                        result = false;
                    } else {
                        switch (tag) {
                            case 0:
                                values = configMaps.primaryValues;
                                values.put(kv.key, kv);
                                break;
                            case 1:
                                values = configMaps.secondaryValues;
                                values.put(kv.key, kv);
                                break;
                        }
                        stats.keyCount++;
                    }
                } catch (Exception e) {
                    ConfigLogger.error("V2.ProtoConfigManager", "read value", e);
                    result = false;
                }
                // Failed slots still count toward nodeCnt, so a bad value never makes the loop
                // scan further.
                --nodeCnt;
            }
        }
        return result;
    }

    /**
     * Moves one source table of a namespace to a larger table at the end of the kv region when its
     * bucket count is below needKvCount. A missing namespace, or a table with no buckets yet, is
     * left alone, because openKvTable sizes a new table from the need.
     */
    public final void ensureKvCapacity(int needKvCount, int tag, String namespace) {
        ensureLoaded();
        long nsHash = ConfigEnv.hash(namespace);
        // 获取namespace
        NamespaceEntry entry = (NamespaceEntry) nsTable.get(nsHash);
        if (entry == null) {
            // ns不存在不需要考虑扩容
            if (ConfigLogger.isLoggable(2)) {
                ConfigLogger.verbose("V2.IndexProtoFile", "checkKVIndexCapacity ns not exists", "namespace", namespace);
            }
            return;
        }
        // 检查是否需要扩容
        // 如果已经包含ns，对应的原空间要保存的kv > 原总空间的kv，则需要扩容
        switch (tag) {
            case 0:
                if (entry.primaryBucketCount != 0 && entry.primaryBucketCount < needKvCount) {
                    //空间不够，需要扩容(考虑到存储被load的情况)，重新映射一个更大的NodeTable
                    int newKvIndexStart = this.kvIndexEnd - this.kvIndexStart;
                    // Buckets are rounded up past the need in groups of 32, 24 bytes each: a need
                    // of 40 gives 64 buckets in 1536 bytes.
                    int kvTableSize = (needKvCount / 32 + 1) * 32;
                    int tempFileSize = (needKvCount / 32 + 1) * 768;
                    MappedByteBuffer buffer = mapFile(channel, FileChannel.MapMode.READ_WRITE,
                            this.kvIndexStart + newKvIndexStart, tempFileSize);
                    BaseHashTable tempTable = new NodeTable(buffer, kvTableSize, 0);
                    // 获取旧的hashTable
                    MappedByteBuffer oldBuffer = mapFile(channel, FileChannel.MapMode.READ_ONLY,
                            entry.primaryOffset + kvIndexStart, entry.primaryBucketCount * 24L);
                    final int oldNodeCount = entry.primaryNodeCount;
                    final int oldBucketCount = entry.primaryBucketCount;
                    // 遍历加入到tempTable
                    HashNode node = new HashNode();
                    for (int i = 0; i < oldBucketCount; i++) {
                        // Each 24-byte slot holds the key hash at 0, the value offset at 8 and the
                        // length at 12; a zero hash is an empty slot.
                        int off = i * 24;
                        BaseHashTable.checkRange(oldBuffer, off, 24);
                        long key = oldBuffer.getLong(off);
                        if (key != 0L) {
                            node.hash = key;
                            node.offset = oldBuffer.getInt(off + 8);
                            node.length = oldBuffer.getInt(off + 12);
                            tempTable.put(node.hash, node);
                        }
                    }
                    tempTable.commit();
                    ConfigLogger.debug("V2.BaseFileHashTable", "[PROCESS RECORD] free HashTable",
                            "bucketCount", oldBucketCount, "nodeCount", oldNodeCount);
                    // 释放当前NodeTable资源
                    unmap(oldBuffer);
                    //旧的NodeTable资源已释放，记录新的Table信息
                    entry.primaryBucketCount = kvTableSize;
                    entry.primaryOffset = newKvIndexStart;
                    nsTable.put(entry.hash, entry);
                    kvIndexEnd = kvIndexEnd + tempFileSize;
                    headerBuffer.putInt(32, kvIndexEnd);
                } else {
                    if (ConfigLogger.isLoggable(2)) {
                        ConfigLogger.verbose("V2.IndexProtoFile", "checkKVIndexCapacity kvIndex not enough", "namespace", namespace, "source", tag);
                    }
                }
                break;
            case 1:
                // Same steps as source 0, but buckets are grouped by 16, at 384 bytes per group: a
                // need of 40 gives 48 buckets in 1152 bytes.
                if (entry.secondaryBucketCount != 0 && entry.secondaryBucketCount < needKvCount) {
                    //空间不够，需要扩容(考虑到存储被load的情况)，重新映射一个更大的NodeTable
                    int newKvIndexStart = this.kvIndexEnd - this.kvIndexStart;
                    int kvTableSize = (needKvCount / 16 + 1) * 16;
                    int tempFileSize = (needKvCount / 16 + 1) * 384;
                    MappedByteBuffer buffer = mapFile(channel, FileChannel.MapMode.READ_WRITE,
                            this.kvIndexStart + newKvIndexStart, tempFileSize);
                    BaseHashTable tempTable = new NodeTable(buffer, kvTableSize, 0);
                    // 获取旧的hashTable
                    MappedByteBuffer oldBuffer = mapFile(channel, FileChannel.MapMode.READ_ONLY,
                            entry.secondaryOffset + kvIndexStart, entry.secondaryBucketCount * 24L);
                    final int oldNodeCount = entry.secondaryNodeCount;
                    final int oldBucketCount = entry.secondaryBucketCount;
                    // 遍历加入到tempTable
                    HashNode node = new HashNode();
                    for (int i = 0; i < oldBucketCount; i++) {
                        int off = i * 24;
                        BaseHashTable.checkRange(oldBuffer, off, 24);
                        long key = oldBuffer.getLong(off);
                        if (key != 0L) {
                            node.hash = key;
                            node.offset = oldBuffer.getInt(off + 8);
                            node.length = oldBuffer.getInt(off + 12);
                            tempTable.put(node.hash, node);
                        }
                    }
                    tempTable.commit();
                    ConfigLogger.debug("V2.BaseFileHashTable", "[PROCESS RECORD] free HashTable",
                            "bucketCount", oldBucketCount, "nodeCount", oldNodeCount);
                    // 释放当前NodeTable资源
                    unmap(oldBuffer);
                    //旧的NodeTable资源已释放，记录新的Table信息
                    entry.secondaryBucketCount = kvTableSize;
                    entry.secondaryOffset = newKvIndexStart;
                    nsTable.put(entry.hash, entry);
                    kvIndexEnd = kvIndexEnd + tempFileSize;
                    headerBuffer.putInt(32, kvIndexEnd);
                } else {
                    if (ConfigLogger.isLoggable(2)) {
                        ConfigLogger.verbose("V2.IndexProtoFile", "checkKVIndexCapacity kvIndex not enough", "namespace", namespace, "source", tag);
                    }
                }
                break;
        }
    }

    /**
     * Maps one source table of a namespace for writing. A table with no buckets is allocated at
     * the end of the kv region, with its offset stored on the entry and the new end written to
     * header offset 32. An existing table is mapped at bucketCount * 24 bytes from kvIndexStart
     * plus its offset. Returns null for a tag other than 0 or 1.
     */
    public final NodeTable openKvTable(NamespaceEntry nsEntry, int needKvCount, int tag) {
        MappedByteBuffer buffer;
        NodeTable kvTable = null;
        int bucketCount;
        int mapSize;
        switch (tag) {
            case 0:
                bucketCount = nsEntry.primaryBucketCount;
                if (bucketCount == 0) {
                    nsEntry.primaryOffset = this.kvIndexEnd - this.kvIndexStart;
                    // Example: a need of 10 gives one group of 32 buckets in 768 bytes, moving a
                    // fresh kvIndexEnd from 40960 to 41728.
                    int bucketNum = needKvCount / 32 + 1;
                    mapSize = bucketNum * 768;
                    kvIndexEnd = kvIndexEnd + mapSize;
                    headerBuffer.putInt(32, kvIndexEnd);
                    bucketCount = bucketNum * 32;
                } else {
                    mapSize = bucketCount * 24;
                }
                buffer = mapFile(channel, FileChannel.MapMode.READ_WRITE, nsEntry.primaryOffset + kvIndexStart, mapSize);
                kvTable = new NodeTable(buffer, bucketCount, nsEntry.primaryNodeCount);
                break;
            case 1:
                bucketCount = nsEntry.secondaryBucketCount;
                if (bucketCount == 0) {
                    nsEntry.secondaryOffset = this.kvIndexEnd - this.kvIndexStart;
                    // Source 1 allocates in groups of 16 buckets, 384 bytes per group.
                    int bucketNum = needKvCount / 16 + 1;
                    mapSize = bucketNum * 384;
                    kvIndexEnd = kvIndexEnd + mapSize;
                    headerBuffer.putInt(32, kvIndexEnd);
                    bucketCount = bucketNum * 16;
                } else {
                    mapSize = bucketCount * 24;
                }
                buffer = mapFile(channel, FileChannel.MapMode.READ_WRITE, nsEntry.secondaryOffset + kvIndexStart, mapSize);
                kvTable = new NodeTable(buffer, bucketCount, nsEntry.secondaryNodeCount);
                break;
        }
        return kvTable;
    }

    /**
     * 释放资源
     *
     * @param releaseType 需要释放的类型
     */
    @Override
    @SneakyThrows
    public final void release(int releaseType) {
        // Releases the header first, then the channel, then the file. schemaVersion keeps its
        // value, so loadFile's early return no longer applies once channel is null, and the next
        // ensureLoaded reopens the file.
        unmap(headerBuffer);
        headerBuffer = null;
        if (channel != null) {
            channel.close();
            channel = null;
        }
        if (randomAccessFile != null) {
            randomAccessFile.close();
            randomAccessFile = null;
        }

    }
}
