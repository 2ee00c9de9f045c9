/*
 * Stores protobuf-nano OrangeProtoKV records back to back in a memory-mapped file after a 64-byte
 * header, and reads single records back by offset and length. loadFile opens the file, grows it to
 * at least 1 MB and maps the header. writeConfigs appends a batch at configsEndPosition, growing
 * the file in 1 MB steps and saving the new end and the largest record length in the header.
 * readConfig maps the region up to the end once and decodes one record from it. The offsets and
 * buffers are shared state across these calls, and release drops buffers and closes the file.
 */
package app.config;

import app.log.ConfigLogger;
import app.proto.OrangeProtoKV;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/*
 * Header layout (first 64 bytes): schema version at 0,
 * configs end position at 12, max record length at 16.
 */
public final class ConfigProtoFile extends BaseProtoFile {

    /**
     * Maps header bytes 0 to 63 read-write; it is updated by each append and unmapped together
     * with writeBuffer by release(2).
     */
    public MappedByteBuffer headerBuffer;
    public MappedByteBuffer writeBuffer;
    /**
     * Covers bytes 0 up to configsEndPosition as it was when mapped. Later appends are not
     * readable through it until release(1) clears it and the next read remaps.
     */
    public volatile MappedByteBuffer readBuffer;
    /**
     * Scratch array of maxRecordSize bytes reused by every readConfig call; longer records are
     * rejected.
     */
    public byte[] readBytes;

    //配置文件的大小
    public long fileSize;
    /** 当前可写入的起始地址 */
    public int configsEndPosition;
    /** 最大record的长度 */
    public int maxRecordSize;
    /** 是否需要同步 */
    public boolean needsSync;

    public ConfigProtoFile(String name) {
        super(name);
    }

    /**
     * unmap buffers, close the file once nothing stays mapped
     *
     * @param flag 1-r, 2-w, 3-all
     */
    @Override
    public final void release(int flag) throws IOException {
        // Bit 1 drops the read mapping, and bit 2 drops the write and header mappings. For
        // example, release(1) while writeBuffer is mapped keeps the channel open. Only when both
        // buffers are null are the channel and file closed and configsEndPosition reset, so the
        // next loadFile rereads it from the header.
        if ((flag & 1) != 0) {
            unmap(readBuffer);
            readBuffer = null;
        }
        if ((flag & 2) != 0) {
            unmap(writeBuffer);
            writeBuffer = null;
            unmap(headerBuffer);
            headerBuffer = null;
        }
        if (readBuffer == null && writeBuffer == null) {
            if (channel != null) {
                channel.close();
                channel = null;
            }
            if (randomAccessFile != null) {
                randomAccessFile.close();
                randomAccessFile = null;
            }
            configsEndPosition = 0;
        }
    }

    /**
     * load config file
     */
    public final void loadFile() throws IOException {
        // A nonzero schemaVersion alone does not skip loading. release never resets it, so a
        // closed channel forces a reopen and a header reread.
        if (schemaVersion != 0 && channel != null) {
            return;
        }
        long st = System.nanoTime();
        if (file == null) {
            file = getFile(fileName);
        }
        try {
            randomAccessFile = new RandomAccessFile(file, "rw");
            channel = randomAccessFile.getChannel();

            fileSize = channel.size();
            // A new or short file is extended to 1048576 bytes, the smallest fileSize kept.
            if (fileSize < 1048576L) {
                randomAccessFile.setLength(1048576L);
                fileSize = 1048576L;
            }

            headerBuffer = mapFile(channel, FileChannel.MapMode.READ_WRITE, 0L, 64L);

            schemaVersion = headerBuffer.getInt(0);
            // A zero version marks a fresh header: version 1 and end position 64, the first byte
            // past the header, are written, and maxRecordSize keeps its current value.
            if (schemaVersion == 0) {
                schemaVersion = 1;
                headerBuffer.putInt(0, 1);
                configsEndPosition = 64;
                headerBuffer.putInt(12, 64);
            } else {
                configsEndPosition = headerBuffer.getInt(12);
                maxRecordSize = headerBuffer.getInt(16);
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown; release(3) leaves channel null, which mapRegion
            // turns into FileNotFoundException.
            ConfigLogger.error("V2.ConfigProtoFile", "loadFile", e);
            release(3);
        }
        if (ConfigLogger.isLoggable(2)) {
            ConfigLogger.info("V2.ConfigProtoFile", "[PROCESS RECORD] loadConfigsFile", "time(us)", (System.nanoTime() - st) / 1000L, "schemaVersion", schemaVersion, "configsEndPosition", configsEndPosition);
        }
    }

    /**
     * map buffer
     *
     * @param writeSize size of the write region
     * @param isRead map for reading instead of writing
     */
    public final void mapRegion(int writeSize, boolean isRead) throws IOException {
        long st = System.nanoTime();

        // Double-checked under the instance lock so concurrent first callers load the file once;
        // channel is volatile for this check.
        if (channel == null) {
            synchronized (ConfigProtoFile.this) {
                if (channel == null) {
                    loadFile();
                    if (channel == null) {
                        throw new FileNotFoundException("FileChannel load fail");
                    }
                }
            }
        }
        if (!isRead || readBuffer == null) {
            //read
            if (isRead) {
                synchronized (ConfigProtoFile.this) {
                    if (readBuffer != null) {
                        return;
                    }
                    readBuffer = mapFile(channel, FileChannel.MapMode.READ_ONLY, 0L, configsEndPosition);
                    readBytes = new byte[maxRecordSize];
                }
                //write
            } else {
                // The write path takes no lock. Any previous write mapping is unmapped before a
                // new region of writeSize bytes starting at configsEndPosition is mapped.
                if (writeBuffer != null) {
                    unmap(writeBuffer);
                }
                writeBuffer = mapFile(channel, FileChannel.MapMode.READ_WRITE, configsEndPosition, writeSize);
            }
            if (isRead && ConfigLogger.isLoggable(2)) {
                ConfigLogger.info("V2.ConfigProtoFile", "[PROCESS RECORD] mMapConfigs for read", "time(us)", (System.nanoTime() - st) / 1000L);
            }
        }
    }

    /**
     * read a config from file
     */
    public final OrangeProtoKV readConfig(int startIndex, int dataLength) throws IOException {
        mapRegion(0, true);
        if (readBuffer == null) {
            throw new IOException("MMap fail, mMBB4ConfigsRead is null");
        }
        // Bounds are checked against the current end. With configsEndPosition 200, start 150 and
        // length 60, only 50 bytes remain, so it throws.
        if (startIndex < 0 || startIndex >= configsEndPosition || dataLength < 0 || (configsEndPosition - startIndex) < dataLength) {
            throw new IOException("Cross-border, start:" + startIndex + ",len:" + dataLength);
        }

        byte[] buffer = readBytes;
        readBuffer.position(startIndex);
        if (dataLength > readBytes.length) {
            throw new IOException("Buffer is too small, len:" + dataLength + ", buffer length:" + readBytes.length);
        }
        readBuffer.get(readBytes, 0, dataLength);
        CodedInputByteBufferNano nano = CodedInputByteBufferNano.newInstance(buffer, 0, dataLength);
        OrangeProtoKV retKV = new OrangeProtoKV();
        retKV.readFrom(nano);
        return retKV;
    }

    /**
     * write configs to file
     *
     * @return position the configs were written from
     */
    public final int writeConfigs(ArrayList<OrangeProtoKV> protoKVS, int expectLen, int maxKVLen) throws IOException {
        if (protoKVS.isEmpty()) {
            throw new IOException("protoKVS is empty");
        }
        loadFile();
        // expand file
        if ((fileSize - configsEndPosition) < expectLen) {

            if (file == null) {
                throw new FileNotFoundException(fileName.concat(" File null"));
            }
            long newFileSize = fileSize;
            do {
                newFileSize += 1048576L;
            } while ((newFileSize - configsEndPosition) < expectLen);

            ConfigLogger.warn("V2.ConfigProtoFile", "[PROCESS RECORD] expandConfigFile", "write len", (expectLen), "oldFileSize", fileSize, "newFileSize", newFileSize);

            randomAccessFile.setLength(newFileSize);
            // refresh fileSize after update
            fileSize = newFileSize;
            needsSync = true;
        }
        mapRegion(expectLen, false);
        if (writeBuffer == null) {
            throw new IOException("MMap fail, mMBB4ConfigsWrite is null");
        }

        // process write
        int writeFrom = configsEndPosition;

        // The batch is encoded into exactly expectLen bytes. Unused trailing bytes stay zero but
        // are still written, and the end position advances by expectLen whatever the encoded size.
        byte[] bytes = new byte[expectLen];
        CodedOutputByteBufferNano codedOutput = CodedOutputByteBufferNano.newInstance(bytes);

        for (int i = 0; i < protoKVS.size(); i++) {
            protoKVS.get(i).writeInto(codedOutput);
        }
        writeBuffer.put(bytes);

        configsEndPosition += expectLen;
        headerBuffer.putInt(12, configsEndPosition);
        // maxRecordSize only grows; it sizes readBytes the next time the read mapping is made.
        if (maxKVLen > maxRecordSize) {
            maxRecordSize = maxKVLen;
            headerBuffer.putInt(16, maxKVLen);
        }

        // process sync mode
        if (configsEndPosition > fileSize * 0.75F) {
            needsSync = true;
        }
        // The offset of the batch's first byte, which is the end position before this append.
        return writeFrom;
    }

}
