/*
 * Handles the callbacks of one SPDY stream and turns its response body into chunks for a
 * ResponseCallback, decoding it according to the response's Content-Encoding. spdyOnStreamResponse
 * runs first. It parses the status and encoding headers into the shared ZstdStreamState, may
 * attach a dictionary source and a fresh ZstdStreamInflater, and reports the headers. Each
 * spdyDataChunkRecvCB call then does one of three things: passes the bytes through, streams them
 * through decompressChunk for zstd, or buffers them until the last chunk and decodes the whole
 * body. decompressChunk hands the last chunk to finishStream, which checks that the zstd frame
 * ended, and spdyStreamCloseCallback records the outcome and reports the finish.
 */
package app.spdy.zstd;

import app.brabetix.ResponseCallback;
import app.brabetix.StringFormatter;
import app.brabetix.Triple;
import app.util2.MathUtils;

import report.ErrorReporter;

import buffer.BufferPool;
import buffer.DataChunk;

import listener.ReadListener;

import netrequest.RequestContext;

import netutil.ErrorMessages;
import netutil.HeaderUtil;
import netutil.NetLogger;
import netutil.StringUtil;

import anet.channel.statist.ZstdErrorStatistic;
import anet.channel.util.HttpHelper.UseKeyType;

import com.android.taobao.zstd.ZstdStreamInflater;
import com.android.taobao.zstd.dict.ZstdDecompressDict;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.android.spdy.SpdyByteArray;
import org.android.spdy.SpdySession;
import org.android.spdy.SuperviseData;

import binding.DataCardsBinding;

public final class SpdyZstdCallback extends MathUtils {
    public final RequestContext request;
    public final StreamSession session;
    /**
     * Created per callback, so each stream starts with its own decoder, counters and the
     * GlobalConfig switches read in the ZstdStreamState constructor.
     */
    public final ZstdStreamState state = new ZstdStreamState();

    public SpdyZstdCallback(StreamSession streamSession, RequestContext requestContext, ResponseCallback responseCallback) {
        this.session = streamSession;
        this.request = requestContext;
        this.state.callback = responseCallback;
    }

    /**
     * Feeds one received chunk into the stream's zstd inflater and delivers each decompressed
     * block as a non-last chunk. length is the byte count recorded by spdyDataChunkRecvCB, not
     * read again from the buffer. On the data path the SPDY buffer is recycled before decoding, so
     * its bytes are first moved into a DataChunk or an Arrays.copyOf copy.
     */
    public final void decompressChunk(SpdyByteArray spdyByteArray, boolean fin, int length) {
        // spdyOnStreamResponse does not create the inflater in every case that reaches this
        // method, so it is created on first use and reused for all later chunks.
        if (this.state.inflater == null) {
            this.state.inflater = new ZstdStreamInflater();
        }
        try {
            // The dictionary is tried at most once per stream: dictReady is set after the first
            // attempt even when no dictionary bytes come back, and later chunks then decode
            // without one.
            if (this.state.zstdDictAllowed && anet.channel.encode.a_2.i()) {
                ZstdStreamState zstdStreamState = this.state;
                DataCardsBinding dataCardsBinding = zstdStreamState.dictionary;
                if (dataCardsBinding != null && zstdStreamState.zstdDictEncoded && !zstdStreamState.dictReady) {
                    byte[] dictionary = dataCardsBinding.getDictionary(zstdStreamState.dictKey, this.request.seqNo);
                    ZstdStreamState zstdStreamState2 = this.state;
                    // Only the first dictionary is attached; a decoder that is already present is
                    // kept and never replaced.
                    if (zstdStreamState2.dictDecompressor == null && dictionary != null) {
                        zstdStreamState2.dictDecompressor = new ZstdDecompressDict(dictionary, 0, dictionary.length);
                        this.state.inflater.setDict(this.state.dictDecompressor);
                        NetLogger.debug("awcn.TnetSpdySession", "[zstd-d] zstdStreamDecompress zstd dict decompress setDict success!", this.request.seqNo);
                    }
                    this.state.dictReady = true;
                }
            }
        } catch (Throwable error) {
            // A dictionary failure is only logged, and decoding goes on without a dictionary.
            NetLogger.debug("awcn.TnetSpdySession", StringFormatter.formatError(error, new StringBuilder("[zstd-d] zstd dict decompress error=")), this.request.seqNo);
        }
        // A last chunk with no bytes gives the inflater no input, so the stream is closed
        // directly. The empty chunk is still wrapped so that finishStream can deliver it as the
        // final one.
        if (fin && length == 0) {
            DataChunk chunk;
            if (spdyByteArray.isUseDirectBuffer()) {
                chunk = BufferPool.callContext.acquireFrom(spdyByteArray.getByteBuffer(), length);
            } else {
                chunk = BufferPool.callContext.acquireCopy(spdyByteArray.getDataLength(), spdyByteArray.getByteArray());
            }
            finishStream("zstdStreamDecompress_0", chunk);
        } else {
            byte[] inputCopy;
            // A 128 KiB output buffer is reused across loop passes. Each pass's bytes are copied
            // into a pooled chunk before the next decompress call overwrites them.
            byte[] outBuffer = new byte[131072];
            int decompress;
            if (spdyByteArray.isUseDirectBuffer()) {
                DataChunk directChunk = BufferPool.callContext.acquireFrom(spdyByteArray.getByteBuffer(), length);
                spdyByteArray.recycle();
                this.state.inflater.setInput(directChunk.data, 0, directChunk.length);
            } else {
                inputCopy = Arrays.copyOf(spdyByteArray.getByteArray(), spdyByteArray.getDataLength());
                spdyByteArray.recycle();
                this.state.inflater.setInput(inputCopy, 0, inputCopy.length);
            }
            try {
                while (true) {
                    // decompress fills outBuffer and returns the number of bytes produced. The
                    // loop drains all output available from the current input and stops at the
                    // first count of zero or less. Negative counts are clamped so they are not
                    // added to outputBytes.
                    decompress = this.state.inflater.decompress(outBuffer);
                    this.state.outputBytes += (long) Math.max(decompress, 0);
                    if (decompress <= 0) {
                        break;
                    }
                    DataChunk outChunk = BufferPool.callContext.acquireCopy(decompress, outBuffer);
                    this.request.statistic.x = 2;
                    this.request.statistic.z = 1;
                    // Chunks from this loop are never marked last; on fin, finishStream delivers
                    // the terminating chunk once the frame has been checked.
                    this.state.callback.onDataReceived(outChunk, false);
                }
                // On the last chunk, finishStream checks that the zstd frame is complete before
                // the terminating chunk built from the loop's final count is delivered.
                if (fin) {
                    finishStream("zstdStreamDecompress_2", BufferPool.callContext.acquireCopy(decompress, outBuffer));
                }
            } catch (Exception e) {
                // Any decoding exception ends the request with code -211 and is then reported as a
                // zstd error statistic.
                this.request.statistic.x = 2;
                this.request.statistic.z = 0;
                this.request.statistic.G1 = System.currentTimeMillis() - this.state.lastChunkTime;
                this.state.callback.onFinish(-211, "finDataChunkRecvCB zstd stream catch error", this.request.statistic);
                String message = e.toString();
                NetLogger.debug("awcn.TnetSpdySession", StringFormatter.formatMessage("finDataChunkRecvCB zstd stream catch error=", message), this.request.seqNo);
                try {
                    String errorCode = "";
                    ZstdErrorStatistic zstdErrorStatistic = new ZstdErrorStatistic(this.request.errorInfo.host, this.request.errorInfo.ip, "nw_zstd_error");
                    // The error code is the text after the first "errCode=" in the exception
                    // message. For example, a message ending in "errCode=42" gives "42". When the
                    // marker is absent, the code stays empty.
                    int indexOf = message.indexOf("errCode=");
                    if (indexOf != -1) {
                        // 8 is the length of "errCode=", so the substring starts right after the
                        // marker.
                        indexOf += 8;
                        errorCode = message.substring(indexOf);
                    }
                    zstdErrorStatistic.d = errorCode;
                    // Failures while reporting are swallowed so they cannot disturb the -211
                    // finish that was already sent.
                    ErrorReporter.instance.report(zstdErrorStatistic);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Closes the zstd stream after its last input. If the inflater reports a finished frame, it
     * releases the inflater and any dictionary decoder and delivers dataChunk as the last chunk.
     * Otherwise the input ended before the frame was complete, so it finishes with -210 and
     * reports an error statistic, and dataChunk is not delivered. str names the calling site in
     * the log text.
     */
    public final void finishStream(String str, DataChunk dataChunk) {
        if (this.state.inflater.frameFinished()) {
            this.state.inflater.close();
            if (this.state.dictDecompressor != null) {
                this.state.dictDecompressor.close();
            }
            this.request.statistic.x = 2;
            this.request.statistic.z = 1;
            this.request.statistic.G1 = System.currentTimeMillis() - this.state.lastChunkTime;
            this.state.callback.onDataReceived(dataChunk, true);
            NetLogger.debug("awcn.TnetSpdySession", new StringBuilder().append(str).append(" zstd stream close ").toString(), this.request.seqNo);
            return;
        }
        this.request.statistic.x = 2;
        this.request.statistic.z = 0;
        this.request.statistic.G1 = System.currentTimeMillis() - this.state.lastChunkTime;
        this.state.callback.onFinish(-210, new StringBuilder().append(str).append(" zstd stream error").toString(), this.request.statistic);
        NetLogger.debug("awcn.TnetSpdySession", new StringBuilder().append(str).append(" zstd stream  error ").toString(), this.request.seqNo);
        try {
            ErrorReporter.instance.report(new ZstdErrorStatistic(this.request.errorInfo.host, this.request.errorInfo.ip, "nw_zstd_error"));
        } catch (Exception e) {
        }
    }

    /**
     * Called for each DATA frame of the stream. It first updates counters and timing, then picks
     * one delivery mode: direct hand-over of raw bytes, pass-through when the body needs no
     * decoding, or decoding. Decoding means streamed zstd via decompressChunk, or whole-body
     * decoding when fin arrives.
     */
    @Override
    public final void spdyDataChunkRecvCB(SpdySession spdySession, boolean fin, long streamId, SpdyByteArray spdyByteArray, Object streamUserData) {
        this.request.statistic.g3 = System.currentTimeMillis();
        int dataLength = spdyByteArray.getDataLength();
        int chunkLength = dataLength;
        this.state.dataLength = dataLength;
        boolean isUseDirectBuffer = spdyByteArray.isUseDirectBuffer();
        boolean useDirect = isUseDirectBuffer;
        this.state.useDirectBuffer = isUseDirectBuffer;
        // For direct buffers, the ByteBuffer limit replaces getDataLength as the chunk size. A
        // missing buffer ends the call before chunkCount, the byte totals or the callback are
        // touched.
        if (useDirect) {
            ByteBuffer byteBuffer = spdyByteArray.getByteBuffer();
            if (byteBuffer == null) {
                NetLogger.debug("awcn.TnetSpdySession", "spdyDataChunkRecvCB, databyteBuffer null", this.request.seqNo, "len", Integer.valueOf(chunkLength), "fin", Boolean.valueOf(fin));
                return;
            }
            int limit = byteBuffer.limit();
            chunkLength = limit;
            this.state.dataLength = limit;
        }
        this.request.statistic.E1 = Math.max((long) chunkLength, this.request.statistic.E1);
        ZstdStreamState zstdStreamState = this.state;
        // chunkCount counts every call that is not dropped, empty ones included, and its value at
        // fin is recorded as recvCallCount.
        long chunkCount = this.state.chunkCount + 1;
        long callCount = chunkCount;
        zstdStreamState.chunkCount = chunkCount;
        if (fin) {
            this.request.statistic.d("recvCallCount", callCount);
            this.request.statistic.d("isUseDirectBuffer", useDirect);
        }
        this.request.statistic.D1 += (long) chunkLength;
        this.request.statistic.F1 = System.currentTimeMillis() - this.request.statistic.u2;
        if (this.session.readListener != null) {
            ((ReadListener) this.session.readListener).onRead();
        }
        // receivedBytes adds the raw on-the-wire size of each chunk, while outputBytes counts the
        // decoded size, so the two can be compared.
        this.state.receivedBytes += (long) this.state.dataLength;
        this.state.lastChunkTime = this.request.statistic.g3;
        this.request.statistic.P2 = this.state;
        if (this.state.callback != null) {
            DataChunk dataChunk;
            // Direct mode needs both statistic.C0 and zstdDirect. It is checked before any
            // encoding flag, so even compressed bodies are handed over undecoded here.
            if (this.request.statistic.C0 && this.state.zstdDirect) {
                // Direct delivery: chunks are handed over without decoding
                DataChunk chunk = null;
                // If building the chunk throws, dataChunk keeps this empty chunk, so the callback
                // still receives fin.
                dataChunk = DataChunk.of(0);
                if (this.state.callback != null) {
                    try {
                        if (fin && this.state.dataLength == 0) {
                            if (spdyByteArray.isUseDirectBuffer()) {
                                chunk = BufferPool.callContext.acquireFrom(spdyByteArray.getByteBuffer(), this.state.dataLength);
                            } else {
                                chunk = BufferPool.callContext.acquireCopy(spdyByteArray.getDataLength(), spdyByteArray.getByteArray());
                            }
                        } else if (spdyByteArray.isUseDirectBuffer()) {
                            chunk = BufferPool.callContext.acquireFrom(spdyByteArray.getByteBuffer(), this.state.dataLength);
                        } else {
                            byte[] dataCopy = Arrays.copyOf(spdyByteArray.getByteArray(), spdyByteArray.getDataLength());
                            int length = dataCopy.length;
                            if (length >= 0 && length <= dataCopy.length) {
                                chunk = new DataChunk(length, dataCopy);
                            }
                        }
                        dataChunk = chunk;
                    } catch (Throwable error) {
                        NetLogger.debug("awcn.TnetSpdySession", StringFormatter.formatError(error, new StringBuilder("getSpdyByteArray error=")), this.request.seqNo);
                    }
                }
                this.request.statistic.P2 = this.state;
                this.state.callback.onDataReceived(dataChunk, fin);
                // The SPDY buffer is recycled only after the callback has been given the chunk.
                spdyByteArray.recycle();
            } else {
                dataChunk = DataChunk.of(0);
                // Pass-through applies when decompression is switched off, or when the body is
                // neither zstd, zstd-d nor gzip with gzipAllowed. For example, a gzip body with
                // gzipAllowed false is delivered still compressed.
                if (!this.state.compressionEnabled || ((!this.state.gzipAllowed || !this.state.gzipEncoded) && !this.state.zstdEncoded && !this.state.zstdDictEncoded)) {
                    // A zero-length chunk is delivered as the empty DataChunk.of(0), so a fin-only
                    // frame still reaches the callback.
                    if (this.state.dataLength != 0) {
                        if (spdyByteArray.isUseDirectBuffer()) {
                            dataChunk = BufferPool.callContext.acquireFrom(spdyByteArray.getByteBuffer(), this.state.dataLength);
                        } else {
                            dataChunk = BufferPool.callContext.acquireCopy(spdyByteArray.getDataLength(), spdyByteArray.getByteArray());
                        }
                    }
                    this.request.statistic.x = 1;
                    this.request.statistic.z = 1;
                    this.state.callback.onDataReceived(dataChunk, fin);
                    spdyByteArray.recycle();
                } else {
                    try {
                        // Precedence groups this as (zstdInflateOnly && zstdEncoded) ||
                        // zstdDictEncoded. zstd-d always streams, and plain zstd streams only when
                        // zstdInflateOnly is set. Otherwise plain zstd falls through to whole-body
                        // buffering, the same as gzip.
                        if (this.state.zstdInflateOnly && this.state.zstdEncoded || this.state.zstdDictEncoded) {
                            decompressChunk(spdyByteArray, fin, this.state.dataLength);
                        } else {
                            // Other encodings are buffered and decoded once the last chunk arrives
                            if (this.state.pendingBytes == null) {
                                // The initial capacity is twice the Content-Length read in
                                // spdyOnStreamResponse, or 1024 when that length is zero or less.
                                // For example, a declared length of 5000 gives a 10000-byte
                                // buffer.
                                this.state.pendingBytes = new ByteArrayOutputStream((int) (this.request.statistic.y2 <= 0 ? 1024 : 2 * this.request.statistic.y2));
                            }
                            if (spdyByteArray.isUseDirectBuffer()) {
                                DataChunk directChunk = BufferPool.callContext.acquireFrom(spdyByteArray.getByteBuffer(), this.state.dataLength);
                                // Writes dataLength bytes, which for direct buffers is the
                                // ByteBuffer limit recorded above.
                                this.state.pendingBytes.write(directChunk.data, 0, this.state.dataLength);
                            } else {
                                this.state.pendingBytes.write(spdyByteArray.getByteArray(), 0, spdyByteArray.getDataLength());
                            }
                            spdyByteArray.recycle();
                            if (fin) {
                                this.request.statistic.x = 0;
                                this.state.lastChunkTime = System.currentTimeMillis();
                                // The whole buffered body is decoded in one call on the last
                                // chunk, so nothing from this branch is delivered before fin and
                                // memory grows with the body size.
                                byte[] decoded = anet.channel.encode.a_2.c(this.state.contentEncoding, this.state.pendingBytes.toByteArray());
                                this.request.statistic.G1 = System.currentTimeMillis() - this.state.lastChunkTime;
                                this.state.outputBytes += (long) Math.max(decoded.length, 0);
                                DataChunk outChunk = BufferPool.callContext.acquireCopy(decoded.length, decoded);
                                this.request.statistic.z = 1;
                                this.state.callback.onDataReceived(outChunk, fin);
                                // Cleared after delivery so the decoded body cannot be decoded or
                                // appended to again.
                                this.state.pendingBytes = null;
                            }
                        }
                    } catch (Exception | Error e) {
                        // Exceptions and Errors from buffering or whole-body decoding end the
                        // request with -408. decompressChunk catches its own decoding failures and
                        // uses -211 and -210 instead.
                        this.request.statistic.z = 0;
                        this.request.statistic.G1 = System.currentTimeMillis() - this.state.lastChunkTime;
                        this.state.callback.onFinish(-408, "finDataChunkRecvCB error", this.request.statistic);
                        NetLogger.debug("awcn.TnetSpdySession", StringFormatter.formatError(e, new StringBuilder("finDataChunkRecvCB error=")), this.request.seqNo);
                    }
                }
                // Event 32 is raised after every non-direct chunk, whether it was passed through,
                // decoded or failed.
                this.session.notifyEvent(32, null);
            }
        }
        // totalCost adds the time spent in this callback, measured from the timestamp taken on
        // entry. Dropped calls with a null buffer are not counted.
        this.state.totalCost += System.currentTimeMillis() - this.request.statistic.g3;
    }

    /**
     * Runs when the response headers arrive. It has to come before the data callbacks because it
     * sets contentEncoding and the encoding flags that spdyDataChunkRecvCB branches on.
     */
    @Override
    public final void spdyOnStreamResponse(SpdySession spdySession, long streamId, Map map, Object streamUserData) {
        this.request.statistic.f3 = System.currentTimeMillis();
        // The lookup mode depends on statistic.C0 and is used for every header read below.
        UseKeyType useKeyType = this.request.statistic.C0 ? UseKeyType.LOWERCASE : UseKeyType.IGNORE_CASE;
        this.state.responseTime = System.currentTimeMillis();
        this.request.statistic.w2 = this.state.responseTime;
        this.request.statistic.u1 = this.state.responseTime - this.request.statistic.u2;
        ZstdStreamState zstdStreamState = this.state;
        int parseStatusCode;
        // A missing, empty or non-numeric :status gives status 0 instead of failing. For example,
        // "200" parses to 200 and "OK" gives 0.
        try {
            List headerValues = HeaderUtil.getHeaderValues(map, ":status", useKeyType);
            if (headerValues != null && !headerValues.isEmpty()) {
                parseStatusCode = Integer.parseInt((String) headerValues.get(0));
            } else {
                parseStatusCode = 0;
            }
        } catch (Throwable error) {
            NetLogger.debug("anet.HttpHelper", "parseStatusCode fail!", null, "e", error);
            parseStatusCode = 0;
        }
        zstdStreamState.statusCode = parseStatusCode;
        this.session.failureCount = 0;
        this.state.contentEncoding = HeaderUtil.getHeader(map, "Content-Encoding", useKeyType);
        this.request.statistic.t = this.state.contentEncoding;
        this.request.statistic.y2 = HeaderUtil.getContentLength(map, useKeyType);
        // Encoding matches are exact apart from case, so a combined value such as "gzip, zstd"
        // sets none of the three flags and the body passes through.
        this.state.zstdEncoded = "zstd".equalsIgnoreCase(this.state.contentEncoding);
        this.request.statistic.y0 = this.state.zstdEncoded && !anet.channel.encode.a_2.i();
        this.state.gzipEncoded = "gzip".equalsIgnoreCase(this.state.contentEncoding);
        this.state.zstdDictEncoded = "zstd-d".equalsIgnoreCase(this.state.contentEncoding);
        this.state.useAsDictionary = HeaderUtil.getHeader(map, "Use-As-Dictionary", useKeyType);
        this.state.latestDictionary = HeaderUtil.getHeader(map, "Latest-Dictionary", useKeyType);
        // The key joins host and port with no separator. For example, host "a.com" and port 443
        // give "a.com443".
        this.state.dictKey = this.request.errorInfo.host + this.request.errorInfo.port;
        Triple dictionaryInfo = anet.channel.encode.c_2.b(this.request.statistic.o0 == 1, this.state.dictKey, this.request.statistic.t, this.state.useAsDictionary, this.state.latestDictionary, this.request.seqNo);
        // A dictionary source is built only when the lookup returns a result. Otherwise dictionary
        // stays null and decompressChunk skips loading one.
        if (dictionaryInfo != null) {
            ZstdStreamState zstdStreamState2 = this.state;
            DataCardsBinding dataCardsBinding = new DataCardsBinding(4);
            dataCardsBinding.init((String) dictionaryInfo.fifth, (String) dictionaryInfo.second, (String) dictionaryInfo.third, (String) dictionaryInfo.fourth, this.request.seqNo);
            zstdStreamState2.dictionary = dataCardsBinding;
        }
        // Whenever the body is zstd, zstd-d or gzip, Content-Encoding and Content-Length are
        // removed from the map before the headers go to the callback.
        if (!(this.state.contentEncoding == null || (!this.state.zstdEncoded && !this.state.gzipEncoded && !this.state.zstdDictEncoded))) {
            NetLogger.debug("awcn.TnetSpdySession", "spdyOnStreamResponse contentEncoding=" + this.state.contentEncoding + " ,contentLength=" + this.request.statistic.y2, this.request.seqNo);
            HeaderUtil.removeHeader("Content-Encoding", map);
            HeaderUtil.removeHeader("Content-Length", map);
            // A fresh inflater is made for each zstd or zstd-d response except when C0 or
            // zstdDirect is set. In those cases decompressChunk creates one on first use if it is
            // reached.
            if (!this.request.statistic.C0 && !this.state.zstdDirect && (this.state.zstdEncoded || this.state.zstdDictEncoded)) {
                this.state.inflater = new ZstdStreamInflater();
            }
        }
        this.request.statistic.P2 = this.state;
        if (this.state.callback != null) {
            // onResponse receives the parsed status and the flattened headers, after the encoding
            // headers above have been removed.
            this.state.callback.onResponse(this.state.statusCode, HeaderUtil.flatten(map));
        }
        if (!this.request.statistic.C0) {
            this.session.handleResponse(this.request, this.state.statusCode, map, this.request.statistic);
        }
    }

    /**
     * Finishes the request when the stream closes. A non-zero closeCode overrides the status with
     * -304, and the message becomes the text for -304 joined by ":" with the close code.
     */
    @Override
    public final void spdyStreamCloseCallback(SpdySession spdySession, long streamId, int closeCode, Object streamUserData, SuperviseData superviseData) {
        NetLogger.debug("awcn.TnetSpdySession", "Close", this.request.seqNo, "c", Integer.valueOf(closeCode));
        this.state.superviseData = superviseData;
        this.request.statistic.s = "SUCCESS";
        if (closeCode != 0) {
            this.state.statusCode = -304;
            this.request.statistic.s = StringUtil.join(ErrorMessages.getMessage(this.state.statusCode), ":", String.valueOf(closeCode));
            NetLogger.debug("awcn.TnetSpdySession", "spdyStreamClose error", this.request.seqNo, "session", this.session.sessionKey, "status code", Integer.valueOf(closeCode));
        }
        this.request.statistic.z2 = closeCode;
        // All finish steps below are skipped when statistic.q2 reports true; only the close code
        // has been recorded by then.
        if (!this.request.statistic.q2.get()) {
            if (this.state.statusCode > 0) {
                this.request.statistic.q = 1;
            }
            this.request.statistic.r = this.state.statusCode;
            this.request.statistic.P2 = this.state;
            if (!this.request.statistic.C0) {
                this.session.recordStatistic(this.request.statistic);
                this.session.finishRequest(this.request.statistic);
            }
            if (this.state.callback != null) {
                // onFinish receives -304 after an abnormal close, even when the headers carried a
                // real status.
                this.state.callback.onFinish(this.state.statusCode, this.request.statistic.s, this.request.statistic);
            }
            if (!this.request.statistic.C0) {
                this.session.cleanup(this.request.statistic);
            }
        }
    }
}
