/*
 * Locates, maps and unmaps the backing file of a memory-mapped config store, leaving subclasses to
 * decide which buffers they hold and how they release them. getFile creates the directory chain
 * and an empty file when either is missing. mapFile caps each mapping at 128 MB before delegating
 * to FileChannel.map. unmap calls the buffer's cleaner reflectively so the mapping is dropped at
 * once. clear calls the subclass release with mode 3 first, then truncates the file to zero bytes.
 */
package app.config;

import app.log.ConfigLogger;
import com.taobao.orange.n_2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public abstract class BaseProtoFile {

    /** version */
    public int schemaVersion = 0;
    /** config file name */
    public String fileName;
    /** file handler */
    public File file;
    public RandomAccessFile randomAccessFile;
    /** file channel */
    public volatile FileChannel channel;

    public BaseProtoFile(String name) {
        fileName = name;
    }

    public static File getFile(String fileName) throws IOException {
        //main dir
        File dir = new File(n_2.g.getFilesDir(), "orange_config_v2");
        dir = new File(dir, n_2.x.b);
        // Throws only when the directory is absent and cannot be created; an existing directory is
        // reused.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("getFile mkdirs fail. " + fileName);
        }
        //file
        File result = new File(dir, fileName);
        // An existing file is returned untouched; a missing one is created empty.
        if (!result.exists() && !result.createNewFile()) {
            throw new IOException("getFile createNewFile fail. " + fileName);
        }
        if (ConfigLogger.isLoggable(1)) {
            ConfigLogger.debug("V2.BaseProtoFile", "getFile", result.getAbsolutePath());
        }
        return result;
    }

    /**
     * map file
     */
    public static MappedByteBuffer mapFile(FileChannel channel, FileChannel.MapMode mode, long start, long size) throws IOException {
        // at most 128 MB per mapping
        if (size > 134217728L) {
            throw new IOException("map size too large: " + size);
        }
        return channel.map(mode, start, size);
    }

    /**
     * unmap file
     */
    public static void unmap(MappedByteBuffer buffer) {
        if (buffer == null) {
            return;
        }
        try {
            // Looks up a public cleaner() on the buffer's runtime class. Any failure, such as the
            // method being absent or inaccessible, is logged and swallowed, and the mapping then
            // stays until garbage collection.
            Method method = buffer.getClass().getMethod("cleaner");
            method.setAccessible(true);
            Object cleaner = method.invoke(buffer);
            if (null != cleaner) {
                method = cleaner.getClass().getMethod("clean");
                method.setAccessible(true);
                method.invoke(cleaner);
            }
        } catch (Exception e) {
            ConfigLogger.error("V2.BaseProtoFile", "unmap", e);
        }
    }

    /**
     * clear file
     */
    public final void clear() throws IOException {
        release(3);
        if (file == null || !file.exists()) {
            return;
        }
        // A separate handle is opened so truncation does not depend on randomAccessFile, which
        // release may have closed; try-with-resources closes it afterwards.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.getChannel().truncate(0L);
        }
    }

    /**
     * close file
     *
     * @param mode 1-r, 2-w, 3-all
     */
    public abstract void release(int mode) throws IOException;
}
