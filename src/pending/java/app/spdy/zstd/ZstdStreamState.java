/*
 * Holds the mutable state of one stream, shared by the callbacks of SpdyZstdCallback. It covers
 * the encoding flags parsed from response headers, the zstd inflater and dictionary decoder,
 * buffered body bytes, and byte and timing counters. Feature switches are copied from GlobalConfig
 * when the object is built, so a later configuration change affects only streams created
 * afterwards.
 */
package app.spdy.zstd;

import app.brabetix.GlobalConfig;
import app.brabetix.ResponseCallback;

import com.android.taobao.zstd.ZstdStreamInflater;
import com.android.taobao.zstd.dict.ZstdDecompressDict;

import java.io.ByteArrayOutputStream;

import org.android.spdy.SuperviseData;

import binding.DataCardsBinding;

public final class ZstdStreamState {
    public ResponseCallback callback;
    public boolean useDirectBuffer;
    public boolean zstdEncoded;
    public boolean zstdDictEncoded;
    public String useAsDictionary;
    public String latestDictionary;
    public String dictKey;
    public DataCardsBinding dictionary;
    public boolean gzipEncoded;
    public boolean gzipAllowed;
    public boolean compressionEnabled;
    public boolean zstdInflateOnly;
    public boolean zstdDictAllowed;
    public boolean zstdDirect;
    /**
     * Set after the first dictionary attempt, whether it succeeded or not, so loading is tried
     * only once.
     */
    public boolean dictReady;
    public SuperviseData superviseData;
    public ZstdStreamInflater inflater;
    public ZstdDecompressDict dictDecompressor;
    public int statusCode;
    public long chunkCount;
    public int dataLength;
    /**
     * Non-null while a buffered body is being collected, and set back to null after it is decoded
     * and delivered on fin.
     */
    public ByteArrayOutputStream pendingBytes;
    public String contentEncoding;
    public long lastChunkTime;
    public long responseTime;
    public long receivedBytes;
    public long outputBytes;
    public long totalCost;

    public ZstdStreamState() {
        zstdEncoded = false;
        zstdDictEncoded = false;
        useAsDictionary = null;
        latestDictionary = null;
        dictKey = null;
        dictionary = null;
        gzipEncoded = false;
        gzipAllowed = GlobalConfig.gzipDecompressEnabled;
        compressionEnabled = GlobalConfig.decompressEnabled;
        zstdInflateOnly = GlobalConfig.zstdStreamEnabled;
        zstdDictAllowed = GlobalConfig.zstdDictEnabled;
        // Direct hand-over needs both directChunkEnabled and directChunkAllowed to be true.
        zstdDirect = GlobalConfig.directChunkEnabled && GlobalConfig.directChunkAllowed;
        dictReady = false;
        superviseData = null;
        inflater = null;
        dictDecompressor = null;
        statusCode = 0;
        chunkCount = 0L;
        pendingBytes = null;
        contentEncoding = null;
        lastChunkTime = 0L;
        responseTime = 0L;
        receivedBytes = 0L;
        outputBytes = 0L;
        totalCost = 0L;
        useDirectBuffer = false;
    }
}
