package com.uc.webview.export.internal.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Pair;

import com.uc.webview.export.internal.setup.SetupInfo;
import com.uc.webview.export.internal.setup.UCSetupException;
import com.uc.webview.export.internal.setup.SetupController;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import files.ApkInstaller;
import flags.LastWebViewFlag;
import format.LogFormatter;
import pool.TaskThreadPool;
import stats.StatsReporter;
import app.brabetix.StringFormatter;
import threads.PoolThreadFactory;
import app.range.NetworkUtils;

/**
 * Abstract only because of onProgress; every other member is static, so the helpers are called on
 * the class itself and no instance is needed for them.
 */
public abstract class ContextUtil {
    /**
     * Stays null until the first getExecutor call creates the pool; after that the same pool
     * serves every executeAsync call for the life of the process.
     */
    public static TaskThreadPool executor = null;
    /**
     * Bounded work queue of 32 slots handed to the pool; it is created in the same locked block as
     * executor, so the two are always set together.
     */
    public static LinkedBlockingQueue taskQueue = null;
    public static final int NO_FLAGS = 0;

    public static String pendingPath;

    /**
     * Status codes for getSdcardShareCoreDecFilePath: FLAG_BIT1 is 2, FLAG_BIT2 is 1 << 2 = 4 and
     * FLAG_BIT3 is 1 << 3 = 8.
     */
    public static final long FLAG_BIT1 = 1L << 1;
    public static final long FLAG_BIT2 = FLAG_BIT1 << 1;
    public static final long FLAG_BIT3 = FLAG_BIT1 << 2;

    public abstract void onProgress(long bytesWritten);

    /**
     * 数据加密异或密钥
     */
    public static final int[] xorKey = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Stamp written into every saved record as BUILD.TIME; willReuseOldCoreInternal rejects a
     * record whose stamp differs with NMisMatchVersion, so changing this value makes all saved
     * records stale at once.
     */
    private static final String quickPathV = "201206155404";
    /**
     * Cached quick-path record; once loadQuickPathInfo has set it, later loads return it without
     * reading the file again. It stays null when loading fails, so the next caller tries the disk
     * again.
     */
    public static SetupInfo quickPathInfo = null;
    /**
     * Verdict of the quick-path checks. willReuseOldCore runs the full comparison only while this
     * is NUndefined; after that YLastOK answers true and any other value answers false without
     * recomputing.
     */
    public static QuickPathStatus quickPathStatus = QuickPathStatus.NUndefined;
    /**
     * Monitor for loadQuickPathInfo so that only one thread reads and parses the saved file at a
     * time.
     */
    public static final Object lock = new Object();

    /**
     * A null task is ignored; the first real task creates the pool through getExecutor.
     */
    public static final void executeAsync(Runnable run){
        if (run != null){
            getExecutor().execute(run);
        }
    }

    /**
     * Builds the pool once under the class lock: 2 core threads, at most 5 threads, 30 seconds
     * keep-alive, the 32-slot queue and thread factory argument 7. Every later call finds executor
     * set and returns it unchanged.
     */
    public static ThreadPoolExecutor getExecutor() {
        synchronized (ContextUtil.class) {
            TaskThreadPool current = executor;
            if (current != null) {
                return current;
            }
            StatsReporter.mark(504);
            // The queue is replaced only here, inside the same lock, so no task can be queued on a
            // queue that the pool does not own.
            taskQueue = new LinkedBlockingQueue<>(32);
            executor = new TaskThreadPool(2, 5, 30L, TimeUnit.SECONDS, taskQueue, new PoolThreadFactory(7), 1);
            // Lets even the two core threads exit after 30 idle seconds, so an idle pool holds no
            // threads and restarts them on the next task.
            executor.allowCoreThreadTimeOut(true);
            StatsReporter.mark(505);
        }
        return executor;
    }

    /**
     * Writes a setup's quick-path record to path. Records that were themselves loaded from disk
     * are skipped, so a reused record is never written back over its own file. Errors are printed
     * and swallowed, and mark 325 is recorded even when the write failed.
     */
    public static void saveInfoToJsonFile(final SetupInfo info, final String path) {
        StatsReporter.mark(324);
        if(info == null){
            (new Exception("info should not be null")).printStackTrace();
            return ;
        }
        SetupLog.debug("quickpath", StringFormatter.builderWrap("saveInfoToJsonFile path=", path, ",isFromDisk=").append(info.fromDisk).toString());
        // fromDisk is set by buildQuickPathInfo; checking it here keeps the saved file from being
        // rewritten on every start that reuses it.
        if(info.fromDisk) {
            return;
        }

        try{
            // The JSON text is encoded as UTF-8 before the XOR step, and readXorEncodedFile
            // decodes it with UTF-8 again, so the two must keep the same charset.
            String str = quickPathInfoToJson(info).toString();
            SetupLog.debug("quickpath","saveStringToFile str=" + str);
            try {
                writeXorEncodedFile(path,str.getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        StatsReporter.mark(325);

        return;
    }

    /**
     * Copies the seven path keys from args into info's extras, each only when args holds a value
     * for it; keys missing from args keep whatever the info already had. args must not be null,
     * and its values must be Strings or the cast throws.
     */
    public static void updateQuickPathInfo(SetupInfo info, ConcurrentHashMap args) {
        if (info == null) {
            (new Exception("info should not be null")).printStackTrace();
            return;
        }
        if (args.get("dexFilePath") != null) {
            info.putExtra("dexFilePath", (String) args.get("dexFilePath"));
        }
        if (args.get("soFilePath") != null) {
            info.putExtra("soFilePath", (String) args.get("soFilePath"));
        }
        if (args.get("resFilePath") != null) {
            info.putExtra("resFilePath", (String) args.get("resFilePath"));
        }
        if (args.get("ucmZipFile") != null) {
            info.putExtra("ucmZipFile", (String) args.get("ucmZipFile"));
        }
        if (args.get("ucmLibDir") != null) {
            info.putExtra("ucmLibDir", (String) args.get("ucmLibDir"));
        }
        if (args.get("ucmUpdUrl") != null) {
            info.putExtra("ucmUpdUrl", (String) args.get("ucmUpdUrl"));
        }
        if (args.get("ucmKrlDir") != null) {
            info.putExtra("ucmKrlDir", (String) args.get("ucmKrlDir"));
        }
    }

    /**
     * Builds the JSON form that buildQuickPathInfo reads back, under the same key names. Null
     * values are left out rather than stored as null, so a missing key and an absent path mean the
     * same thing after a reload. Any exception, including a null info, is printed and whatever was
     * added so far is returned.
     */
    public static JSONObject quickPathInfoToJson(SetupInfo info) {
        JSONObject ret = new JSONObject();

        try{
            putIfNotNull("dexFilePath", info.getExtra("dexFilePath"), ret);
            putIfNotNull("soFilePath", info.getExtra("soFilePath"), ret);
            putIfNotNull("resFilePath", info.getExtra("resFilePath"), ret);
            putIfNotNull("ucmZipFile", info.getExtra("ucmZipFile"), ret);
            putIfNotNull("ucmLibDir", info.getExtra("ucmLibDir"), ret);
            putIfNotNull("ucmUpdUrl", info.getExtra("ucmUpdUrl"), ret);
            putIfNotNull("ucmKrlDir", info.getExtra("ucmKrlDir"), ret);
            putIfNotNull("PKG_NAME",info.pkgName,ret);
            putIfNotNull("SO_DIR_PATH",info.soDirPath,ret);
            putIfNotNull("RES_DIR_PATH",info.resDirPath,ret);
            putIfNotNull("DATA_DIR_PATH",info.dataDirPath,ret);

            // The stamp is always taken from quickPathV at save time, never from info, so a record
            // is tagged with the version of the code that wrote it.
            putIfNotNull("BUILD.TIME", quickPathV,ret);
            // coreImpl is a Pair and only its first element is saved, as COREIMPL_FILE_PATH;
            // buildQuickPathInfo passes it back to the PendingAction constructor.
            Pair coreImpl = info.coreImpl;
            if(coreImpl != null) {
                putIfNotNull("COREIMPL_FILE_PATH", (String) coreImpl.first,ret);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the cached record, or reads the file at path once under lock. The first check avoids
     * the lock when a record is cached; the second, inside the lock, stops two threads that both
     * saw null from parsing the file twice.
     */
    public static SetupInfo loadQuickPathInfo(Context ctx, String path) {
        if (null != quickPathInfo) {
            return quickPathInfo;
        }
        synchronized (lock) {
            try {
                StatsReporter.mark(322);
                if (null != quickPathInfo) {
                    return quickPathInfo;
                }

                JSONObject js = null;
                File f = new File(path);
                // Each failure sets its status and then falls through to the js == null branch,
                // which sets NEmptyJSON. For example a missing file records NNoFile and then
                // NEmptyJSON, so both are reported but the status left behind is NEmptyJSON.
                if (!f.exists()) {
                    setQuickPathStatus(QuickPathStatus.NNoFile);
                } else {
                    try {
                        String str = readXorEncodedFile(path);
                        // readXorEncodedFile returns null for a missing file, a read error or a
                        // checksum mismatch, so a damaged file lands here as NEmptyFile.
                        if (str != null) {
                            StatsReporter.mark(513);
                            // An empty string and text that JSONObject cannot parse both leave js
                            // null, which leads to NEmptyJSON below.
                            if (!ValueUtil.isEmpty(str)) {
                                try {
                                    js = new JSONObject(str);
                                } catch (Throwable t) {
                                    js = null;
                                }
                            }
                            StatsReporter.mark(514);
                        } else {
                            setQuickPathStatus(QuickPathStatus.NEmptyFile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        js = null;
                    }
                }
                // quickPathInfo is assigned even when the build returns null, so a failed build
                // leaves the cache empty and the next call reads the file again.
                if (js != null) {
                    quickPathInfo = buildQuickPathInfo(ctx, js);
                    if (quickPathInfo == null) {
                        setQuickPathStatus(QuickPathStatus.NEmptyLast);
                    }
                } else {
                    setQuickPathStatus(QuickPathStatus.NEmptyJSON);
                }

                return quickPathInfo;
            } finally {
                // Recorded in finally so that every exit, including the early return of an already
                // cached record, marks 323.
                StatsReporter.mark(323);
            }
        }
    }

    /**
     * Reverses quickPathInfoToJson: the directory fields go to the PendingAction constructor and
     * each path key that is present becomes an extra again. getJsonString yields null for absent
     * keys, so they are simply skipped. fromDisk is set last, so if a step throws, the partly
     * filled object comes back with fromDisk still unset.
     */
    public static PendingAction buildQuickPathInfo(Context ctx, JSONObject js) {
        PendingAction si = null;
        try{
            StatsReporter.mark(512);
            si = new PendingAction(
                    ctx,
                    getJsonString("PKG_NAME", js),
                    getJsonString("SO_DIR_PATH", js),
                    getJsonString("RES_DIR_PATH", js),
                    getJsonString("DATA_DIR_PATH", js),
                    null, getJsonString("COREIMPL_FILE_PATH", js), false, true, null);

            if (getJsonString("BUILD.TIME", js) != null) {
                si.putExtra("BUILD.TIME", getJsonString("BUILD.TIME", js));
            }
            if (getJsonString("dexFilePath", js) != null) {
                si.putExtra("dexFilePath", getJsonString("dexFilePath", js));
            }
            if (getJsonString("soFilePath", js) != null) {
                si.putExtra("soFilePath", getJsonString("soFilePath", js));
            }
            if(getJsonString("resFilePath", js) != null) {
                si.putExtra("resFilePath", getJsonString("resFilePath", js));
            }
            if (getJsonString("ucmZipFile", js) != null) {
                si.putExtra("ucmZipFile", getJsonString("ucmZipFile", js));
            }
            if (getJsonString("ucmLibDir", js) != null) {
                si.putExtra("ucmLibDir", getJsonString("ucmLibDir", js));
            }
            if (getJsonString("ucmUpdUrl", js) != null) {
                si.putExtra("ucmUpdUrl", getJsonString("ucmUpdUrl", js));
            }
            if (getJsonString("ucmKrlDir", js) != null) {
                si.putExtra("ucmKrlDir", getJsonString("ucmKrlDir", js));
            }

            // Marks the record as loaded from disk so saveInfoToJsonFile will not write it back.
            si.fromDisk = true;
            StatsReporter.mark(515);
            return si;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return si;
    }

    /**
     * Context.getDir creates the private directory when it does not exist (mode 0 is private), so
     * the returned path always has an existing parent; the file itself may not exist yet.
     */
    public static String getLastUcmFilePath(Context ctx) {
        return new File(ctx.getDir("ucmsdk", 0), "lastucm").getAbsolutePath();
    }

    /**
     * Any failure, such as a missing key, yields null instead of an exception. The org.json
     * getString converts non-string values to text, so a number stored under a key comes back as
     * its string form.
     */
    public static String getJsonString(String key, JSONObject js){
        String result = null;
        try{
            result = js.getString(key);
        }catch (Exception e){

        }
        return result;
    }

    /**
     * Reads the whole file into one array sized by File.length, removes the XOR encoding and
     * checks the two trailing checksum bytes through decodeXorKeyed, then decodes UTF-8. Returns
     * null when the file is missing, when reading throws, or when the checksum does not match.
     */
    public static String readXorEncodedFile(String path) {
        byte[] buf = null;
        String result = null;
        File f = null;
        try {
            f = new File(path);
            if (!f.exists()) {
                return null;
            }

            FileInputStream fis = new FileInputStream(path);
            // The cast to int limits the file to 2^31-1 bytes; the saved records are short JSON
            // texts far below that.
            byte[] b = new byte[(int)f.length()];
            fis.read(b);
            fis.close();
            // decodeXorKeyed needs the same xorKey that writeXorEncodedFile used; a different key
            // makes the checksum fail and the method returns null.
            buf = decodeXorKeyed(b,xorKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(buf == null) {
            return null;
        } else {
            try {
                result = new String(buf,"UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
        }

        return result;
    }

    /**
     * Writes content XOR-encoded with a two-byte checksum. Each byte i becomes content[i] ^ key[i
     * % 8]; then come key[0] ^ x and key[1] ^ x, where x is the XOR of all plain bytes. For plain
     * bytes A, B, C the file is A^k0, B^k1, C^k2, k0^(A^B^C), k1^(A^B^C): 3 bytes in, 5 out.
     * Errors are printed and swallowed.
     */
    public static void writeXorEncodedFile(String path, byte[] content) {
        FileOutputStream fos = null;
        try {
            File f = new File(path);
            File parent = new File(f.getParent());

            // Creates missing parent directories first, since FileOutputStream cannot create them
            // and would throw.
            if(!parent.exists()) {
                parent.mkdirs();
            }
            if(!f.exists()) {
                f.createNewFile();
            }

            // Opening the stream truncates any earlier contents, so a shorter new record leaves no
            // stale tail behind the checksum.
            fos = new FileOutputStream(path);

            int[] key = xorKey;

            byte[] sd = null;

            if(content != null) {
                int l = content.length;
                try {
                    sd = new byte[l + 2];
                } catch (Exception e) {
                    fos.write(sd);
                    fos.close();
                    return;
                }
                // The checksum is taken over the plain bytes, not the encoded ones, which is why
                // decodeXorKeyed recomputes it after decoding.
                byte xorTotal = 0;
                for (int i = 0; i < l; i++) {
                    byte c = content[i];
                    // The key index wraps every 8 bytes, so byte 9 uses key[0] again;
                    // decodeXorKeyed applies the same i % 8 rule.
                    sd[i] = (byte) (c ^ key[i % 8]);
                    xorTotal ^= c;
                }
                sd[l] = (byte)(key[0] ^ xorTotal);
                sd[l+1] = (byte)(key[1] ^ xorTotal);
            }
            fos.write(sd);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return;
    }


    /**
     * Inverse of writeXorEncodedFile. It needs at least the two checksum bytes and an 8-entry key,
     * otherwise returns null. For a 5-byte input it decodes 3 bytes, XORs them together and
     * accepts them only if the last two bytes equal that value XORed with key[0] and key[1].
     */
    public static byte[] decodeXorKeyed(byte[] sd, int[] key) {
        if(sd.length >= 2 && key.length == 8) {
            int l = sd.length;
            byte[] result;
            try {
                result = new byte[l - 2];
            } catch (Exception e) {
                return null;
            }
            // Recomputed from the decoded bytes, so any bit changed in the data part or in either
            // trailer makes the comparison below fail.
            byte xorTotal = 0;
            for (int i = 0; i < result.length; i++) {
                result[i] = (byte) (sd[i] ^ key[i % 8]);
                xorTotal ^= result[i];
            }

            // Masking with 0xFF and casting to byte give the same value as the byte the writer
            // stored; both trailer bytes must match.
            if (sd[l - 2] == (byte) ((xorTotal ^ key[0]) & 0xFF) && sd[l - 1] == (byte) ((xorTotal ^ key[1]) & 0xFF)) {
                return result;
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Null values are skipped so the key is absent from the JSON; a put failure is printed and the
     * key is left out.
     */
    public static void putIfNotNull(String key, String value, JSONObject js) {
        if(value == null) {
            return;
        }

        try {
            js.put(key,value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every call overwrites the status, even with the same value, and reports its ordinal under
     * 501, so reordering the QuickPathStatus constants changes the reported numbers.
     */
    public static void setQuickPathStatus(QuickPathStatus st){
        quickPathStatus = st;
        SetupLog.debug("quickpath", "statQuickPathStatus st=" + st);
        StatsReporter.record(501, "" + st.ordinal());
    }

    /**
     * Decides whether the saved record matches the new setup arguments; the first failing check
     * sets the status and returns false. A new argument that is null never counts as a change;
     * only a non-null value that differs does. For example saved dexFilePath "/a/x.dex" with new
     * "/b/x.dex" gives NNewDex and false, while leaving dexFilePath out of args passes that check.
     * Any Throwable gives NExceptions.
     */
    private static boolean willReuseOldCoreInternal(Context ctx, ConcurrentHashMap args) {
        boolean rz = true;
        try{
            // Without the blocking flag the quick path is off, recorded as NDisable.
            if (!SetupController.hasBlockingFlag()) {
                setQuickPathStatus(QuickPathStatus.NDisable);
                rz = false;
                return rz;
            }

            // Loads lazily; loadQuickPathInfo itself sets the status when the file is missing or
            // unreadable.
            if(quickPathInfo == null) {
                String lastUcmFile = getLastUcmFilePath(ctx);
                quickPathInfo = loadQuickPathInfo(ctx, lastUcmFile);
            }

            if(quickPathInfo == null) {
                SetupLog.debug("quickpath", "willReuseOldCoreInternal false. null");
                rz = false;
                return rz;
            }

            String ucmZipFile = quickPathInfo.getExtra("ucmZipFile");
            String lastDexFile = quickPathInfo.getExtra("dexFilePath");
            String lastSoFile = quickPathInfo.getExtra("soFilePath");
            String lastResFile = quickPathInfo.getExtra("resFilePath");
            String lastLibDir = quickPathInfo.getExtra("ucmLibDir");
            String lastKrlDir = quickPathInfo.getExtra("ucmKrlDir");
            String buildTime = quickPathInfo.getExtra("BUILD.TIME");

            String zipFilePath = (String)args.get("ucmZipFile");
            String newDexFilePath = (String)args.get("dexFilePath");
            String newSoFilePath = (String)args.get("soFilePath");
            String newResFilePath = (String)args.get("resFilePath");
            String newLibDir = (String) args.get("ucmLibDir");
            String newKrlDir = (String) args.get("ucmKrlDir");

            SetupLog.debug("quickpath","buildtime=" + quickPathV + ",lasttime=" + buildTime);
            SetupLog.debug("quickpath","zipFilePath=" + zipFilePath + ",last=" + ucmZipFile);

            // The version stamp is checked first, so a record from a different stamp is rejected
            // even if every path still matches.
            if (buildTime == null || !buildTime.equals(quickPathV)) {
                setQuickPathStatus(QuickPathStatus.NMisMatchVersion);
                rz = false;
            } else if (zipFilePath != null && !zipFilePath.equals(ucmZipFile)) {
                setQuickPathStatus(QuickPathStatus.NNewZip);
                rz = false;
            } else if (newDexFilePath != null && !newDexFilePath.equals(lastDexFile)) {
                setQuickPathStatus(QuickPathStatus.NNewDex);
                rz = false;
            } else if (newSoFilePath != null && !newSoFilePath.equals(lastSoFile)) {
                setQuickPathStatus(QuickPathStatus.NNewDex);
                rz = false;
            } else if (newResFilePath != null && !newResFilePath.equals(lastResFile)) {
                setQuickPathStatus(QuickPathStatus.NNewDex);
                rz = false;
            } else if (newLibDir != null && !newLibDir.equals(lastLibDir)) {
                setQuickPathStatus(QuickPathStatus.NNewLib);
                rz = false;
            } else if (newKrlDir != null && !newKrlDir.equals(lastKrlDir)) {
                setQuickPathStatus(QuickPathStatus.NNewKrl);
                rz = false;
            } else if (ucmZipFile == null &&
                    lastDexFile == null &&
                    lastSoFile == null &&
                    lastResFile == null &&
                    lastLibDir == null &&
                    lastKrlDir == null &&
                    quickPathInfo.soDirPath == null &&
                    quickPathInfo.resDirPath == null &&
                    quickPathInfo.dataDirPath == null
            ) {
                // A record with none of the nine paths carries nothing to reuse, so it is rejected
                // as NBadLast even though no argument disagreed with it.
                setQuickPathStatus(QuickPathStatus.NBadLast);
                rz = false;
            } else {
                // Only this branch leaves rz true.
                setQuickPathStatus(QuickPathStatus.YLastOK);
            }

            return rz;
        }catch (Throwable t){
            t.printStackTrace();
            setQuickPathStatus(QuickPathStatus.NExceptions);
            rz = false;
            return rz;
        }
    }

    /**
     * Public entry point with a per-process cache of the verdict. The blocking flag and the
     * last-webview flag file are checked on every call; after that a YLastOK status answers true
     * and any other settled status answers false without comparing again. Only the first full
     * comparison publishes its result to KeyboardLayoutListener.
     */
    public static boolean willReuseOldCore(final Context ctx, final ConcurrentHashMap args) {
        if (!SetupController.hasBlockingFlag()) {
            setQuickPathStatus(QuickPathStatus.NDisable);
            SetupLog.debug("quickpath", "willReuseOldCore false. rz=" + QuickPathStatus.NDisable);
            return false;
        }
        // This branch also sets a status, so if the flag file appears later in the same process,
        // the next call gets past here but still returns false, because the status is
        // NNoLastWebViewFlag rather than NUndefined.
        if (!LastWebViewFlag.getFile(ctx).exists()) {
            SetupLog.debug("quickpath", "willReuseOldCore false. no lastwebview flag");
            setQuickPathStatus(QuickPathStatus.NNoLastWebViewFlag);
            return false;
        }
        if (quickPathStatus.equals(QuickPathStatus.YLastOK)) {
            SetupLog.debug("quickpath", "willReuseOldCore true. rz=okincache");
            return true;
        }
        if (!quickPathStatus.equals(QuickPathStatus.YLastOK) && !quickPathStatus.equals(QuickPathStatus.NUndefined)) {
            SetupLog.debug("quickpath", "willReuseOldCore false. rz=" + quickPathStatus);
            return false;
        }

        // Reached only while the status is NUndefined; the call always settles the status to some
        // other value, so this runs at most once unless the status is reset.
        boolean rz = willReuseOldCoreInternal(ctx, args);
        // The result is stored under "gk_quick_path" only when freshly computed, not on the cached
        // answers above.
        KeyboardLayoutListener.getInstance().setValue(rz, "gk_quick_path");

        return rz;
    }

    /**
     * Answers whether the update URL differs from the saved one, leaning towards true in any
     * doubt: null context, quick path off, a settled failure status, no saved record, or an
     * exception. It returns false only when a record is loaded and the new ucmUpdUrl is absent or
     * equal; for example saved "u1" and no ucmUpdUrl in args gives false.
     */
    public static boolean isUpdateUrlChanged(Context ctx, ConcurrentHashMap args){
        boolean rz = true;
        try{
            if(ctx == null){
                return true;
            }

            if (!SetupController.hasBlockingFlag()) {
                return true;
            }

            // A settled failure status means the saved record will not be reused, so its URL is
            // not worth comparing.
            if(!quickPathStatus.equals(QuickPathStatus.YLastOK) && !quickPathStatus.equals(QuickPathStatus.NUndefined)){
                return true;
            }

            if(quickPathInfo == null) {
                String lastUcmFile = getLastUcmFilePath(ctx);
                quickPathInfo = loadQuickPathInfo(ctx, lastUcmFile);
            }

            if(quickPathInfo == null) {
                return true;
            }

            String lastUpdUrl = quickPathInfo.getExtra("ucmUpdUrl");
            String newUpdUrl = (String)args.get("ucmUpdUrl");

            // A null new URL counts as unchanged, matching the rule in willReuseOldCoreInternal.
            if(newUpdUrl != null && !newUpdUrl.equals(lastUpdUrl))  {
                return true;
            }else {
                rz = false;
            }

            return rz;
        }catch (Throwable t){
            t.printStackTrace();
            return true;
        }
    }

    /**
     * Scans the direct subdirectories of the "decompresses2" directory and takes the first one
     * where ValueUtil.findFile finds both an "sdk_shell" entry and a "_dec_ori_3" entry; it
     * returns the directory that holds the found shell path. No match, an empty directory, or any
     * Throwable (such as listFiles returning null) gives null.
     */
    public static String getShareCoreDecDir(Context hostContext) {
        try {
            File[] dirs = ValueUtil.getDir(hostContext, "decompresses2").listFiles();
            // listFiles order depends on the file system, so when several subdirectories qualify,
            // which one is found first is not fixed.
            if (dirs.length != 0) {
                String shellPath = null;
                for (File dir : dirs) {
                    if (dir.isDirectory()) {
                        // The third argument is passed as true for both lookups, so both entries
                        // are searched in the same way.
                        String path = ValueUtil.findFile(dir, "sdk_shell", true);
                        if (!ValueUtil.isEmpty(path)
                                && !ValueUtil.isEmpty(ValueUtil.findFile(dir, "_dec_ori_" + 3, true))) {
                            shellPath = path;
                            break;
                        }
                    }
                }
                if (ValueUtil.isEmpty(shellPath)) {
                    return null;
                }
                // The parent of the shell path is what deleteShareCoreDecompressDir later walks up
                // from.
                return new File(shellPath).getParent();
            }
            return null;
        } catch (Throwable t) {
            SetupLog.exception("h", ".getLocationDecDir ", t);
            return null;
        }
    }

    /**
     * Deletes the whole top-level subdirectory of "decompresses2" that contains the share-core
     * directory. It walks upward from that directory until its parent chain reaches the root, then
     * deletes the child just below the root. Example: root/A/B as the found directory checks B,
     * then A, then root, which matches, so A is deleted. Nothing is deleted when no directory is
     * found or the root is not reached within the depth limit.
     */
    public static void deleteShareCoreDecompressDir(Context hostContext) {
        String scDecPath = getShareCoreDecDir(hostContext);
        if (scDecPath == null) {
            return;
        }

        File decRootDir = ValueUtil.getDir(hostContext, "decompresses2");
        File scDecDir = new File(scDecPath);

        SetupLog.debug("h", ".deleteShareCoreDecompressDir decRootDir:" + decRootDir);
        SetupLog.debug("h", ".deleteShareCoreDecompressDir scDecDir:" + scDecDir);

        File scParentDir = scDecDir;
        File scChildDir = scDecDir;
        // The counter allows five comparisons: the found directory and four ancestors. If the root
        // is further up than that, the loop returns without deleting anything.
        int deleteDepth = 5;
        for(;;) {
            SetupLog.debug("h", ".deleteShareCoreDecompressDir scParentDir:" + scParentDir);
            // Paths are compared as absolute strings without resolving links, so the root and the
            // found directory must be spelled the same way for a match.
            if (scParentDir.getAbsolutePath().equals(decRootDir.getAbsolutePath())){
                SetupLog.debug("h", ".deleteShareCoreDecompressDir delete share core decompress dir.");

                NetworkUtils.reportEvent("csc_deldd");
                // scChildDir is the directory one step below the current parent, so at the match
                // it is the root's direct child, never the root itself unless the found directory
                // is the root.
                ApkInstaller.delete(scChildDir, false, null);
                return;
            }
            File parentFile = scParentDir.getParentFile();

            if (--deleteDepth <= 0){
                return;
            }
            scChildDir = scParentDir;
            scParentDir = parentFile;
        }
    }

    /**
     * Calls method on receiver, making non-public methods callable first. A method that throws has
     * its exception unwrapped from InvocationTargetException, so the caller sees the method's own
     * exception instead of the reflection wrapper. Checked exceptions then pass through
     * sneakyThrow, so callers can receive checked exceptions this signature does not declare.
     */
    public static Object invokeMethod(Object receiver, Method method, Object[] args) {
        try {
            method.setAccessible(true);
            try {
                return method.invoke(receiver, args);
            } catch (InvocationTargetException e) {
                // Errors and exceptions are rethrown as they are; any other Throwable is wrapped
                // so it can be thrown.
                Throwable t = e.getTargetException();

                if(t instanceof Exception) {
                    throw (Exception)t;
                } else if(t instanceof Error) {
                    throw (Error)t;
                } else {
                    throw new RuntimeException(t);
                }
            }
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only tells the compiler this path ends
            // here.
            throw sneakyThrow(t);
        }
    }

    /**
     * Looks the method up among c's own declared methods first, which include private ones but not
     * inherited ones, then falls back to public methods including inherited ones. If both lookups
     * fail, the NoSuchMethodException from getMethod reaches the caller.
     */
    public static Object invokeMethodByName(Object receiver, Class<?> c, String methodName, Class[] parameterTypes, Object[] args) throws NoSuchMethodException {
        Method method = null;
        try {
            method = c.getDeclaredMethod(methodName,parameterTypes);
        } catch(Throwable t) {
            method = c.getMethod(methodName,parameterTypes);
        }

        return invokeMethod(receiver, method, args);
    }

    /**
     * Resolves the method on the receiver's runtime class and returns null when the receiver is
     * null or anything of type Exception escapes, including checked exceptions from the target
     * that invokeMethod rethrows unchecked. Errors still propagate. A null result therefore cannot
     * be told apart from a method that returned null.
     */
    public static Object invokeMethodSafe(Object receiver, String methodName, Class[] parameterTypes, Object[] args) {
        if(receiver == null) {
            return null;
        }
        try {
            return invokeMethodByName(receiver,receiver.getClass(), methodName, parameterTypes, args);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Null and whitespace-only strings count as empty, since trim removes characters up to U+0020
     * from both ends.
     */
    public static boolean isEmptyString(String s) {
        if(s == null) {
            return true;
        }

        // Example: "  " trims to length 0, so it is empty; " a " is not.
        return (s.trim().length() == 0);
    }

    /**
     * Returns 4 on the normal path after reading the host package list; only if reading that list
     * throws does the catch return 2. getSdcardShareCoreDecFilePath compares the result with 2.
     */
    public static long getSdcardAuthority(Context hostContext) {
        try{
            String[] hostPkgsLists = ValueUtil.shareCoreHostPkgNames;
            return 4L;
        }catch (Throwable t){
            SetupLog.exception("h", ".sdcardAuthority", t);
            return 2L;
        }
    }

    /**
     * Returns null on every path; the work it does is the status report sent in finally under
     * "csc_gcdfp". fStat starts at 2; it becomes 4 when getSdcardAuthority is not 2, which is the
     * normal case since that method returns 4, and 8 when the authority check passes. A Throwable
     * leaves the last value reached.
     */
    public static String getSdcardShareCoreDecFilePath(Context hostContext) {
        String r = null;
        long fStat = FLAG_BIT1;
        try{
            //如果目录、沙盒配置有问题，无需继续
            long sdcardAuthority = getSdcardAuthority(hostContext);
            // 0x1L << 1 is 2, the value getSdcardAuthority returns only from its catch.
            if (sdcardAuthority != (0x1L << 1)){
                SetupLog.debug("h", ".getSdcardShareCoreDecFilePath Sdcard配置及权限校验失败");
                fStat = FLAG_BIT2;
                return r;
            }

            String[] hostPkgsLists = ValueUtil.shareCoreHostPkgNames;
            fStat = FLAG_BIT3;
            SetupLog.debug("h", ".getSdcardShareCoreDecFilePath CDKeys.CD_KEY_SHARE_CORE_HOST_PKG_NAME_LIST配置为空");
        }catch (Throwable t){
            SetupLog.exception("h", ".getSdcardShareCoreDecFilePath", t);
        }finally {
            //记录降级动作
            NetworkUtils.report("csc_gcdfp", Long.toString(fStat));
            // Logged in finally, after the report, so the log shows the same value that was sent.
            SetupLog.debug("h", ".getSdcardShareCoreDecFilePath fStat: " + fStat);
        }
        return r;
    }

    /**
     * Looks up a cached verification result for the archive by marker files in the "flags"
     * directory. The key hashes the file's length, modification time and path, so any change to
     * the file gives a new key with no markers. Only a "_n" marker throws UCSetupException 3005,
     * only a "_y" marker returns true, and no markers or both markers return false so the caller
     * verifies again.
     */
    public static boolean verifyQuick(Context ctx, String apkPath) {
        File cacheDir = ValueUtil.getDir(ctx, "flags");
        File apkFile = new File(apkPath);
        // setVerifyQuick computes the key in the same way; both must stay identical or results are
        // never found.
        String prefixKey = ApkInstaller.hash(ApkInstaller.buildKey(apkFile.length(), apkFile.lastModified(), apkPath));

        SetupLog.debug("VerifyUtils", "verifyQuick archiveFilePath:" + apkPath + ", prefix:" + prefixKey);

        File passed = new File(cacheDir, StringFormatter.join(prefixKey, "_y"));
        File failed = new File(cacheDir, StringFormatter.join(prefixKey, "_n"));
        // Both markers present means the cached state is unclear, so this falls through to false
        // instead of throwing.
        if(failed.exists()) {
            if (!passed.exists()) {
                SetupLog.debug("VerifyUtils", "快速校验 Quick Failed [" + apkPath + "]");
                throw new UCSetupException(3005, StringFormatter.wrap("[", apkPath, "] verifyQuick failed"));
            }
        } else {
            if (passed.exists()) {
                SetupLog.debug("VerifyUtils","快速校验 Quick Success [" + apkPath + "]");
                return true;
            }
        }

        return false;
    }

    /**
     * Stores a verification result as marker files under the same key as verifyQuick: true creates
     * "_y" and deletes "_n", false does the reverse, so normally only one exists. Errors are
     * swallowed; if creating the marker fails, verifyQuick finds no usable marker and returns
     * false.
     */
    public static void setVerifyQuick(Context ctx, String apkPath,boolean result) {
        File cacheDir = ValueUtil.getDir(ctx, "flags");
        File apkFile = new File(apkPath);
        String prefixKey = ApkInstaller.hash(ApkInstaller.buildKey(apkFile.length(), apkFile.lastModified(), apkPath));

        SetupLog.debug("VerifyUtils", androidx.window.embedding.b_2.m("setVerifyQuick archiveFilePath:", apkPath,
                ", prefix:", prefixKey, ", ok:").append(result).toString());
        try {
            File passed = new File(cacheDir,prefixKey + "_y");
            File failed = new File(cacheDir,prefixKey + "_n");

            // Deleting the opposite marker matters: leaving "_n" next to a new "_y" would make
            // verifyQuick return false instead of true.
            if(result) {
                passed.createNewFile();
                failed.delete();
            } else {
                passed.delete();
                failed.createNewFile();
            }
        } catch(Exception e){

        }
    }

    /**
     * Checks only that a v2 signature block exists, not that it verifies: it maps the file, finds
     * the ZIP end record, the central directory, the APK signing block and the v2 entry inside it.
     * A missing structure (ApkFormatException), a file over 2^31-1 bytes, or running out of memory
     * while mapping gives false; other IOExceptions reach the caller.
     */
    public static boolean isApkV2Signed(String apkPath) throws IOException {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(apkPath, "r");
            long length = file.length();
            // ByteBuffer positions are ints, so larger files cannot be mapped into one buffer and
            // are reported as not signed.
            if (length > 2147483647L) {
                return false;
            }

            ByteBuffer apk;
            try {
                apk = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0L, length);
            } catch (IOException e) {
                // An IOException caused by OutOfMemoryError is treated as "not v2" rather than an
                // error, so the caller can still try the other checks.
                if (!(e.getCause() instanceof OutOfMemoryError)) {
                    throw new IOException("Failed to memory-map APK", e);
                }
                return false;
            }

            // All ZIP and signing-block fields are little-endian, and the helpers reject buffers
            // in any other order.
            apk.order(ByteOrder.LITTLE_ENDIAN);
            int centralDirOffset = (int) getZipCentralDirOffset(apk, findZipEocd(apk));
            // The result of findV2SignatureBlock is not used; the call is made only for its
            // exception when the v2 entry is absent.
            findV2SignatureBlock(sliceBuffer(apk, findApkSigningBlock(apk, centralDirOffset), centralDirOffset));
            return true;
        } catch (ApkFormatException e) {
            return false;
        } finally {
            if (file != null) {
                file.close();
            }
        }
    }

    /**
     * Looks for the first META-INF entry ending in ".SF" and returns true if the
     * "X-Android-APK-Signed" header is followed by the digit 2 within four characters; only that
     * first .SF entry is examined. For "X-Android-APK-Signed: 2" the 2 is two characters after the
     * header, so the result is true. No .SF entry, or a header without a nearby 2, gives false.
     */
    public static boolean hasApkSignedMarker(String apkPath) throws IOException {
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(apkPath)));

        try {
            int entryCount = 0;

            while(true) {
                ZipEntry entry = zip.getNextEntry();
                if (entry == null) {
                    return false;
                }

                // The count is tested before incrementing, so the 1026th entry is the first to
                // throw.
                if (entryCount++ > 1024) {
                    throw new IOException("Too many files in zip");
                }

                String name = entry.getName();
                // Entry names with "../" are refused with an IOException before any content is
                // read.
                if (name.contains("../")) {
                    throw new IOException("unsecurity zipfile!");
                }

                // Only the name is tested, so a .SF file in any folder whose path contains
                // META-INF qualifies.
                if (name.contains("META-INF") && name.endsWith(".SF")) {
                    byte[] buffer = new byte[16384];
                    StringBuilder content = new StringBuilder();
                    int total = 0;

                    while(true) {
                        int read = zip.read(buffer, 0, 16384);
                        if (read == -1) {
                            break;
                        }

                        total += read;
                        // Reading stops with an IOException once the entry passes 4 MiB (4194304
                        // bytes).
                        if (total > 4194304) {
                            throw new IOException("Zip contents is too big.");
                        }

                        // Bytes are decoded with the platform default charset one buffer at a
                        // time; the header is ASCII, so this is enough to find it.
                        content.append(new String(buffer, 0, read));
                    }

                    String manifest = content.toString();
                    // indexOf returns -1 when the 2 is absent, which makes distance negative and
                    // fails the check below.
                    int markerIndex = manifest.indexOf("X-Android-APK-Signed");
                    if (markerIndex >= 0) {
                        // distance between the marker and the scheme version "2"
                        int distance = manifest.indexOf(Integer.toString(2), markerIndex + "X-Android-APK-Signed".length())
                                - markerIndex - "X-Android-APK-Signed".length();
                        if (distance >= 0 && distance < 5) {
                            return true;
                        }
                    }
                    // Returns after the first .SF entry whether or not it matched; later .SF files
                    // are never read.
                    return false;
                }
            }
        } finally {
            ApkInstaller.closeQuietly(zip);
        }
    }

    /**
     * Maps the whole file and load() pulls it into memory before parsing, then hands it to
     * verifyV2Certificates. Files over 2^31-1 bytes throw IOException. Running out of memory while
     * mapping becomes ApkFormatException, other mapping failures IOException.
     */
    public static X509Certificate[][] getCertificatesFromFile(RandomAccessFile file) throws ApkFormatException, IOException {
        long length = file.length();
        if (length > 2147483647L) {
            throw new IOException("File too large: " + file.length() + " bytes");
        } else {
            MappedByteBuffer apk;
            try {
                apk = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0L, length);
                apk.load();
            } catch (IOException e) {
                if (e.getCause() instanceof OutOfMemoryError) {
                    throw new ApkFormatException("Failed to memory-map APK", e);
                } else {
                    throw new IOException("Failed to memory-map APK", e);
                }
            }

            return verifyV2Certificates(apk);
        }
    }

    /**
     * Verifies the v2 signature scheme and returns one certificate chain per signer. Each signer
     * block is checked by verifySignerBlock, which verifies the signer's signature and adds its
     * content digest to contentDigests. The method then recomputes those digests over the file as
     * if the signing block were absent and requires each one to match. Format problems throw
     * ApkFormatException; failed checks throw SecurityException.
     */
    public static X509Certificate[][] verifyV2Certificates(ByteBuffer buffer) throws ApkFormatException {
        // Slicing makes offsets count from the buffer's current position and lets the order and
        // position change without touching the caller's buffer.
        ByteBuffer apk = buffer.slice();
        apk.order(ByteOrder.LITTLE_ENDIAN);
        int eocdOffset = findZipEocd(apk);
        int centralDirOffset = (int) getZipCentralDirOffset(apk, eocdOffset);
        int apkSigningBlockOffset = findApkSigningBlock(apk, centralDirOffset);
        ByteBuffer signatureBlock = findV2SignatureBlock(sliceBuffer(apk, apkSigningBlockOffset, centralDirOffset));
        HashMap<Integer, byte[]> contentDigests = new HashMap<>();
        ArrayList<X509Certificate[]> signerCerts = new ArrayList<>();

        CertificateFactory certFactory;
        try {
            certFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new RuntimeException("Failed to obtain X.509 CertificateFactory", e);
        }

        ByteBuffer signers;
        int digestIndex;
        int signerCount;
        try {
            // The v2 block starts with one length-prefixed list of signers, each of which is
            // itself length-prefixed.
            signers = getLengthPrefixedBuffer(signatureBlock);
            digestIndex = 0;
            signerCount = 0;
        } catch (IOException e) {
            throw new SecurityException("Failed to read list of signers", e);
        }

        // signerCount is 1-based, so the error message names the signer that failed.
        while(signers.hasRemaining()) {
            ++signerCount;

            try {
                signerCerts.add(verifySignerBlock(getLengthPrefixedBuffer(signers), contentDigests, certFactory));
            } catch (IOException | BufferUnderflowException | SecurityException e) {
                throw new SecurityException(StringFormatter.wrapInt(signerCount, "Failed to parse/verify signer #", " block"), e);
            }
        }

        // A v2 block with an empty signer list is rejected here.
        if (signerCount <= 0) {
            throw new SecurityException("No signers found");
        }
        if (contentDigests.isEmpty()) {
            throw new SecurityException("No content digests found");
        }
        if (contentDigests.isEmpty()) {
            throw new SecurityException("No digests provided");
        }

        // The digested content is three regions: everything before the signing block, the central
        // directory, and the end record; the signing block itself is excluded.
        ByteBuffer beforeApkSigningBlock = sliceBuffer(apk, 0, apkSigningBlockOffset);
        ByteBuffer centralDir = sliceBuffer(apk, centralDirOffset, eocdOffset);
        // The end record is copied so the change below does not touch the mapped file buffer.
        byte[] eocdBytes = new byte[apk.capacity() - eocdOffset];
        apk.position(eocdOffset);
        apk.get(eocdBytes);
        ByteBuffer eocd = ByteBuffer.wrap(eocdBytes);
        eocd.order(apk.order());
        long signingBlockOffset = apkSigningBlockOffset;
        checkLittleEndian(eocd);
        // The central directory offset sits 16 bytes into the end record; eocd's position is 0
        // after wrap, so the field is at index 16.
        int centralDirOffsetField = eocd.position() + 16;
        // The field is 32 bits unsigned, so the new offset must fit that range.
        if (signingBlockOffset < 0L || signingBlockOffset > 4294967295L) {
            throw new IllegalArgumentException(LogFormatter.appendLong(signingBlockOffset, "uint32 value of out range: "));
        }
        // The signed digest covers the end record with this field pointing at the start of the
        // signing block, since the block is left out of the digested content; without this rewrite
        // every digest would differ.
        eocd.putInt(eocd.position() + centralDirOffsetField, (int) signingBlockOffset);

        // Only algorithms that some signer listed are computed, each once even when several
        // signers share it.
        int[] digestAlgorithms = new int[contentDigests.size()];
        Iterator<Integer> keys = contentDigests.keySet().iterator();
        while (keys.hasNext()) {
            digestAlgorithms[digestIndex] = keys.next();
            digestIndex++;
        }

        HashMap actualDigests;
        try {
            // computeDigests moves the positions of these three buffers to their end.
            actualDigests = computeDigests(digestAlgorithms, new ByteBuffer[]{beforeApkSigningBlock, centralDir, eocd});
        } catch (DigestException e) {
            throw new SecurityException("Failed to compute digest(s) of contents", e);
        }

        // Every algorithm named by a signer must match; the first mismatch throws with its
        // algorithm name.
        for (Map.Entry<Integer, byte[]> entry : contentDigests.entrySet()) {
            Integer key = entry.getKey();
            int digestAlgorithm = key;
            if (!MessageDigest.isEqual(entry.getValue(), (byte[]) actualDigests.get(key))) {
                throw new SecurityException(getContentDigestAlgorithmName(digestAlgorithm).concat(" digest of contents did not verify"));
            }
        }

        return signerCerts.toArray(new X509Certificate[signerCerts.size()][]);
    }

    /**
     * Content digest ids: 1 is SHA-256 and 2 is SHA-512; any other id throws.
     */
    public static String getContentDigestAlgorithmName(int digestAlgorithm) {
        switch(digestAlgorithm) {
            case 1:
                return "SHA-256";
            case 2:
                return "SHA-512";
            default:
                throw new IllegalArgumentException(StringFormatter.append(digestAlgorithm, "Unknown content digest algorthm: "));
        }
    }

    /**
     * Output length in bytes for each digest id: 32 for SHA-256, 64 for SHA-512.
     */
    public static int getContentDigestLength(int digestAlgorithm) {
        switch (digestAlgorithm) {
            case 1:
                return 32;
            case 2:
                return 64;
            default:
                throw new IllegalArgumentException(StringFormatter.append(digestAlgorithm, "Unknown content digest algorthm: "));
        }
    }

    /**
     * Maps signature algorithm ids to content digest ids: 0x101, 0x103, 0x201 and 0x301 use digest
     * 1; 0x102, 0x104, 0x202 and 0x302 use digest 2. The ids are written in decimal below, for
     * example 257 is 0x101.
     */
    public static int getDigestAlgorithmId(int sigAlgorithm) {
        switch (sigAlgorithm) {
            case 257:
            case 259:
            case 513:
            case 769:
                return 1;
            case 258:
            case 260:
            case 514:
            case 770:
                return 2;
            default:
                throw new IllegalArgumentException("Unknown signature algorithm: 0x" + Long.toHexString(sigAlgorithm));
        }
    }

    // writes the value as a little-endian int into bytes 1..4
    public static void putChunkLength(int value, byte[] target) {
        // Byte 0 is left for the caller's marker. Example: 1048576 (0x100000) is stored as 00 00
        // 10 00 in bytes 1 to 4.
        target[1] = (byte) (value & 0xff);
        target[2] = (byte) (value >>> 8 & 0xff);
        target[3] = (byte) (value >>> 16 & 0xff);
        target[4] = (byte) (value >>> 24 & 0xff);
    }

    // digests the contents in 1 MB chunks and then digests the concatenated chunk digests
    public static HashMap computeDigests(int[] digestAlgorithms, ByteBuffer[] contents) throws DigestException {
        // Chunk counts round up per region: a 2.5 MiB region gives (2621440 + 1048575) / 1048576 =
        // 3 chunks, and an empty region gives 0. The loop reads exactly three regions, so contents
        // must hold at least three buffers.
        int totalChunkCount = 0;
        for (int i = 0; i < 3; i++) {
            totalChunkCount += (contents[i].remaining() + 1048575) / 1048576;
        }
        HashMap<Integer, byte[]> digestsOfChunks = new HashMap<>(totalChunkCount);
        for (int digestAlgorithm : digestAlgorithms) {
            // Each algorithm gets a buffer for a 5-byte header plus one digest per chunk; with 3
            // chunks and SHA-256 that is 32 * 3 + 5 = 101 bytes.
            byte[] concatenation = new byte[getContentDigestLength(digestAlgorithm) * totalChunkCount + 5];
            // Header byte 0x5a, followed by the chunk count from putChunkLength.
            concatenation[0] = 90;
            putChunkLength(totalChunkCount, concatenation);
            digestsOfChunks.put(digestAlgorithm, concatenation);
        }
        // Each chunk's digest input starts with byte 0xa5 and the chunk length in bytes 1 to 4,
        // refreshed for every chunk.
        byte[] chunkPrefix = new byte[5];
        chunkPrefix[0] = -91;
        int chunkIndex = 0;
        for (int i = 0; i < 3; i++) {
            ByteBuffer input = contents[i];
            while (input.hasRemaining()) {
                // Cuts off at most 1 MiB from the region and moves input's position past it, so
                // the loop ends once the region is used up.
                ByteBuffer chunk = getLengthPrefixedSlice(input, Math.min(input.remaining(), 1048576));
                for (int digestAlgorithm : digestAlgorithms) {
                    String algorithmName = getContentDigestAlgorithmName(digestAlgorithm);
                    MessageDigest md;
                    try {
                        md = MessageDigest.getInstance(algorithmName);
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException(algorithmName.concat(" digest not supported"), e);
                    }
                    // clear() resets the chunk's position, because md.update consumed it for the
                    // previous algorithm; without it later algorithms would digest nothing.
                    chunk.clear();
                    putChunkLength(chunk.remaining(), chunkPrefix);
                    md.update(chunkPrefix);
                    md.update(chunk);
                    byte[] concatenation = digestsOfChunks.get(digestAlgorithm);
                    int digestLength = getContentDigestLength(digestAlgorithm);
                    // The digest is written directly into its slot: chunk n lands at n *
                    // digestLength + 5, after the header.
                    int actualLength = md.digest(concatenation, chunkIndex * digestLength + 5, digestLength);
                    if (actualLength != digestLength) {
                        throw new RuntimeException("Unexpected output size of " + md.getAlgorithm() + " digest: "
                                + actualLength);
                    }
                }
                // The index keeps counting across all three regions, so chunk digests are laid out
                // in region order.
                chunkIndex++;
            }
        }
        // The final value per algorithm is the digest of the header plus all chunk digests.
        HashMap<Integer, byte[]> result = new HashMap<>(digestAlgorithms.length);
        for (Map.Entry<Integer, byte[]> entry : digestsOfChunks.entrySet()) {
            Integer key = entry.getKey();
            int digestAlgorithm = key;
            byte[] concatenation = entry.getValue();
            String algorithmName = getContentDigestAlgorithmName(digestAlgorithm);
            MessageDigest md;
            try {
                md = MessageDigest.getInstance(algorithmName);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(algorithmName.concat(" digest not supported"), e);
            }
            result.put(key, md.digest(concatenation));
        }
        return result;
    }

    /**
     * Parses one signer block, which holds the signed data, the signatures and the public key,
     * each length-prefixed. It picks the strongest supported signature, verifies it over the
     * signed data, checks that the digest list inside the signed data names the same algorithms in
     * the same order, records the content digest for the chosen algorithm in contentDigests, and
     * returns the listed certificates. The first certificate must carry the same public key bytes
     * as the signer block.
     */
    public static X509Certificate[] verifySignerBlock(ByteBuffer signerBlock, HashMap contentDigests, CertificateFactory certFactory) throws IOException {
        ByteBuffer signedData = getLengthPrefixedBuffer(signerBlock);
        ByteBuffer signatures = getLengthPrefixedBuffer(signerBlock);
        byte[] publicKeyBytes = readLengthPrefixedBytes(signerBlock);
        ArrayList<Integer> signaturesSigAlgorithms = new ArrayList<>();
        int bestSigAlgorithm = -1;
        int signatureCount = 0;
        byte[] bestSigAlgorithmSignatureBytes = null;

        // Choice rule: a SHA-512 based algorithm replaces a SHA-256 based one; otherwise the first
        // supported record stays. For ids 259, 513, 260 the first becomes best, 513 is skipped,
        // and 260 replaces it.
        while(signatures.hasRemaining()) {
            ++signatureCount;

            try {
                ByteBuffer signature = getLengthPrefixedBuffer(signatures);
                // A record needs at least a 4-byte algorithm id and a 4-byte length for its
                // signature bytes.
                if (signature.remaining() < 8) {
                    throw new SecurityException("Signature record too short");
                }

                // The id is recorded before the support check, so unknown ids still take part in
                // the comparison with the digest records below.
                int sigAlgorithm = signature.getInt();
                signaturesSigAlgorithms.add(sigAlgorithm);
                // Unknown algorithm ids are skipped rather than rejected, so a signer may carry
                // extra schemes as long as one supported one is present.
                switch(sigAlgorithm) {
                    case 257:
                    case 258:
                    case 259:
                    case 260:
                    case 513:
                    case 514:
                    case 769:
                    case 770:
                        break;
                    default:
                        continue;
                }

                // The first supported record always becomes best; later ones are compared by
                // digest strength.
                if (bestSigAlgorithm != -1) {
                    int candidateDigest = getDigestAlgorithmId(sigAlgorithm);
                    int bestDigest = getDigestAlgorithmId(bestSigAlgorithm);
                    if (candidateDigest == 1) {
                        if (bestDigest != 1 && bestDigest != 2) {
                            throw new IllegalArgumentException("Unknown digestAlgorithm2: " + bestDigest);
                        }
                        continue;
                    }
                    if (candidateDigest != 2) {
                        throw new IllegalArgumentException("Unknown digestAlgorithm1: " + candidateDigest);
                    }
                    if (bestDigest != 1) {
                        if (bestDigest != 2) {
                            throw new IllegalArgumentException("Unknown digestAlgorithm2: " + bestDigest);
                        }
                        continue;
                    }
                }

                // Signature bytes are read only for the record that becomes best, so the bytes
                // always belong to bestSigAlgorithm.
                bestSigAlgorithmSignatureBytes = readLengthPrefixedBytes(signature);
                bestSigAlgorithm = sigAlgorithm;
            } catch (IOException | BufferUnderflowException e) {
                throw new SecurityException(StringFormatter.append(signatureCount, "Failed to parse signature record #"), e);
            }
        }

        // Two messages: no records at all, or records whose ids are all unknown.
        if (bestSigAlgorithm == -1) {
            if (signatureCount == 0) {
                throw new SecurityException("No signatures found");
            } else {
                throw new SecurityException("No supported signatures found");
            }
        }

        String keyAlgorithm;
        // Key family follows the high byte of the id: 0x1xx RSA, 0x2xx EC, 0x3xx DSA.
        switch (bestSigAlgorithm) {
            case 513:
            case 514:
                keyAlgorithm = "EC";
                break;
            case 769:
            case 770:
                keyAlgorithm = "DSA";
                break;
            case 257:
            case 258:
            case 259:
            case 260:
                keyAlgorithm = "RSA";
                break;
            default:
                throw new IllegalArgumentException("Unknown signature algorithm: 0x" + Long.toHexString(bestSigAlgorithm));
        }

        Pair signatureParams;
        // 257 and 258 are RSA-PSS with MGF1 and a salt equal to the digest length (32 or 64) and
        // trailer field 1; the other ids need no extra parameters.
        switch (bestSigAlgorithm) {
            case 257:
                signatureParams = Pair.create("SHA256withRSA/PSS", new PSSParameterSpec(
                        "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
                break;
            case 258:
                signatureParams = Pair.create("SHA512withRSA/PSS", new PSSParameterSpec(
                        "SHA-512", "MGF1", MGF1ParameterSpec.SHA512, 64, 1));
                break;
            case 259:
                signatureParams = Pair.create("SHA256withRSA", null);
                break;
            case 260:
                signatureParams = Pair.create("SHA512withRSA", null);
                break;
            case 513:
                signatureParams = Pair.create("SHA256withECDSA", null);
                break;
            case 514:
                signatureParams = Pair.create("SHA512withECDSA", null);
                break;
            case 769:
                signatureParams = Pair.create("SHA256withDSA", null);
                break;
            case 770:
                signatureParams = Pair.create("SHA512withDSA", null);
                break;
            default:
                throw new IllegalArgumentException("Unknown signature algorithm: 0x" + Long.toHexString(bestSigAlgorithm));
        }
        String jcaSignatureAlgorithm = (String) signatureParams.first;
        AlgorithmParameterSpec jcaSignatureParams = (AlgorithmParameterSpec) signatureParams.second;

        boolean verified;
        try {
            PublicKey publicKey = KeyFactory.getInstance(keyAlgorithm).generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            java.security.Signature sig = java.security.Signature.getInstance(jcaSignatureAlgorithm);
            sig.initVerify(publicKey);
            if (jcaSignatureParams != null) {
                sig.setParameter(jcaSignatureParams);
            }

            // update consumes signedData up to its limit, which is why it is rewound below before
            // its fields are parsed.
            sig.update(signedData);
            verified = sig.verify(bestSigAlgorithmSignatureBytes);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | InvalidAlgorithmParameterException | SignatureException e) {
            throw new SecurityException(StringFormatter.wrap("Failed to verify ", jcaSignatureAlgorithm, " signature"), e);
        }

        if (!verified) {
            throw new SecurityException(StringFormatter.join(jcaSignatureAlgorithm, " signature did not verify"));
        }

        // Resets the position to 0 so the digests and certificates fields can be read from the
        // start of the signed data.
        signedData.clear();
        // The first field of the signed data is the list of digest records, each an algorithm id
        // and a length-prefixed digest.
        ByteBuffer digests = getLengthPrefixedBuffer(signedData);
        ArrayList<Integer> digestsSigAlgorithms = new ArrayList<>();
        byte[] contentDigest = null;
        int digestCount = 0;

        while(digests.hasRemaining()) {
            ++digestCount;

            try {
                ByteBuffer digest = getLengthPrefixedBuffer(digests);
                if (digest.remaining() < 8) {
                    throw new IOException("Record too short");
                }

                int sigAlgorithm = digest.getInt();
                digestsSigAlgorithms.add(sigAlgorithm);
                // Only the digest for the chosen algorithm is kept; other digest records are
                // parsed just for their ids.
                if (sigAlgorithm == bestSigAlgorithm) {
                    contentDigest = readLengthPrefixedBytes(digest);
                }
            } catch (IOException | BufferUnderflowException e) {
                throw new IOException(StringFormatter.append(digestCount, "Failed to parse digest record #"), e);
            }
        }

        // List equality requires the same ids in the same order, tying the signed digest list to
        // the unsigned signature list.
        if (!signaturesSigAlgorithms.equals(digestsSigAlgorithms)) {
            throw new SecurityException("Signature algorithms don't match between digests and signatures records");
        }

        int digestAlgorithm = getDigestAlgorithmId(bestSigAlgorithm);
        // contentDigests is shared by all signers of the file, and put returns the earlier
        // signer's value, so two signers naming different digests for the same algorithm are
        // rejected.
        byte[] previousSignerDigest = (byte[]) contentDigests.put(digestAlgorithm, contentDigest);
        if (previousSignerDigest != null && !MessageDigest.isEqual(previousSignerDigest, contentDigest)) {
            throw new SecurityException(getContentDigestAlgorithmName(digestAlgorithm)
                    .concat(" contents digest does not match the digest specified by a preceding signer"));
        }

        // Certificates follow the digests inside the signed data, as a length-prefixed list of
        // length-prefixed DER encodings.
        ByteBuffer certificates = getLengthPrefixedBuffer(signedData);
        ArrayList<X509Certificate> certs = new ArrayList<>();
        int certificateCount = 0;

        while(certificates.hasRemaining()) {
            ++certificateCount;
            byte[] encodedCert = readLengthPrefixedBytes(certificates);

            X509Certificate certificate;
            try {
                certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(encodedCert));
            } catch (CertificateException e) {
                throw new SecurityException(StringFormatter.append(certificateCount, "Failed to decode certificate #"), e);
            }

            // The certificate is wrapped together with its encoded bytes exactly as read from the
            // block.
            SignerCertificate signerCertificate = new SignerCertificate(certificate);
            signerCertificate.encoded = encodedCert;
            certs.add(signerCertificate);
        }

        if (certs.isEmpty()) {
            throw new SecurityException("No certificates listed");
        }

        // Only the first certificate is checked against the signer's key; verifySignature likewise
        // uses certs[i][0].
        if (!Arrays.equals(publicKeyBytes, certs.get(0).getPublicKey().getEncoded())) {
            throw new SecurityException("Public key mismatch between certificate and signature record");
        }

        return certs.toArray(new X509Certificate[certs.size()]);
    }

    /**
     * Reads a 4-byte length in the buffer's byte order, then returns a view of that many following
     * bytes and moves source past them. Example: 03 00 00 00 aa bb cc dd gives a view of aa bb cc
     * and leaves source at dd. Fewer than 4 bytes or a length beyond the remaining bytes throws
     * IOException; a negative length throws IllegalArgumentException.
     */
    public static ByteBuffer getLengthPrefixedBuffer(ByteBuffer source) throws IOException {
        if (source.remaining() < 4) {
            throw new IOException("Remaining buffer too short to contain length of length-prefixed field. Remaining: " + source.remaining());
        } else {
            int length = source.getInt();
            if (length < 0) {
                throw new IllegalArgumentException("Negative length");
            } else if (length > source.remaining()) {
                throw new IOException(StringFormatter.builderWrapInt(length,
                        "Length-prefixed field longer than remaining buffer. Field length: ", ", remaining: ")
                        .append(source.remaining()).toString());
            } else {
                return getLengthPrefixedSlice(source, length);
            }
        }
    }

    /**
     * Like getLengthPrefixedBuffer but copies the bytes into a new array. It does not check for 4
     * bytes first, so a short buffer throws BufferUnderflowException from getInt, which the
     * parsing loops catch along with IOException.
     */
    public static byte[] readLengthPrefixedBytes(ByteBuffer source) throws IOException {
        int length = source.getInt();
        if (length < 0) {
            throw new IOException("Negative length");
        } else if (length > source.remaining()) {
            throw new IOException(StringFormatter.builderWrapInt(length,
                    "Underflow while reading length-prefixed value. Length: ", ", available: ")
                    .append(source.remaining()).toString());
        } else {
            byte[] result = new byte[length];
            source.get(result);
            return result;
        }
    }

    /**
     * Takes the next size bytes of source as a view in the same byte order and moves source past
     * them; it reads no length prefix itself. A negative size throws IllegalArgumentException and
     * too few bytes throws BufferUnderflowException.
     */
    public static ByteBuffer getLengthPrefixedSlice(ByteBuffer source, int size) {
        if (size < 0) {
            throw new IllegalArgumentException(StringFormatter.append(size, "size: "));
        } else {
            int originalLimit = source.limit();
            int position = source.position();
            int limit = position + size;
            // limit >= position catches int overflow when position + size exceeds
            // Integer.MAX_VALUE.
            if (limit >= position && limit <= originalLimit) {
                source.limit(limit);

                ByteBuffer result;
                try {
                    result = source.slice();
                    result.order(source.order());
                    source.position(limit);
                } finally {
                    // The caller's limit is restored even if slicing fails, so source stays
                    // usable.
                    source.limit(originalLimit);
                }

                return result;
            } else {
                throw new BufferUnderflowException();
            }
        }
    }

    public static void checkLittleEndian(ByteBuffer buffer) {
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
    }

    /**
     * Finds the ZIP end record by scanning backwards from the last place it can start, 22 bytes
     * before the end, for the record signature whose comment-length field, at offset 20, equals
     * the number of bytes after the record. Example: a 1000-byte file without a comment is checked
     * at offset 978 with a comment length of 0. Up to 65535 comment bytes are tried; no match
     * throws ApkFormatException.
     */
    public static int findZipEocd(ByteBuffer zip) throws ApkFormatException {
        checkLittleEndian(zip);
        int capacity = zip.capacity();
        int eocdOffset;
        if (capacity < 22) {
            System.out.println("File size smaller than EOCD min size");
            eocdOffset = -1;
        } else {
            // 22 is the size of an end record without a comment, so files smaller than that cannot
            // hold one.
            int maxOffset = capacity - 22;
            int maxCommentLength = Math.min(maxOffset, 65535);
            eocdOffset = -1;

            for(int commentLength = 0; commentLength < maxCommentLength; ++commentLength) {
                int offset = maxOffset - commentLength;
                // Requiring the comment length to match rejects signature bytes that happen to
                // occur inside a comment.
                if (zip.getInt(offset) == 101010256 && (zip.getShort(offset + 20) & 0xffff) == commentLength) {
                    eocdOffset = offset;
                    break;
                }
            }
        }

        if (eocdOffset == -1) {
            throw new ApkFormatException("Not an APK file: ZIP End of Central Directory record not found");
        } else {
            return eocdOffset;
        }
    }

    /**
     * Reads the central directory offset from the end record and checks it. A ZIP64 locator
     * signature 20 bytes before the end record is refused. The offset must lie before the end
     * record, and offset plus size must land exactly on the end record: with the record at 5000,
     * offset 4000 and size 1000 pass, size 900 throws.
     */
    public static long getZipCentralDirOffset(ByteBuffer zip, int eocdOffset) throws ApkFormatException {
        checkLittleEndian(zip);
        if (eocdOffset - 20 >= 0 && zip.getInt(eocdOffset - 20) == 117853008) {
            throw new ApkFormatException("ZIP64 APK not supported");
        } else {
            ByteBuffer eocd = sliceBuffer(zip, eocdOffset, zip.capacity());
            checkLittleEndian(eocd);
            // Offset (at +16) and size (at +12) are unsigned 32-bit fields, so they are masked to
            // long to avoid negative values.
            long centralDirOffset = (long) eocd.getInt(eocd.position() + 16) & 4294967295L;
            if (centralDirOffset >= (long) eocdOffset) {
                throw new ApkFormatException(
                        "ZIP Central Directory offset out of range: "+ centralDirOffset +  ". ZIP End of Central Directory offset: " + eocdOffset);
            } else {
                checkLittleEndian(eocd);
                long centralDirSize = (long) eocd.getInt(eocd.position() + 12) & 4294967295L;
                if (centralDirOffset + centralDirSize != (long) eocdOffset) {
                    throw new ApkFormatException("ZIP Central Directory is not immediately followed by End of Central Directory");
                } else {
                    return centralDirOffset;
                }
            }
        }
    }

    /**
     * Returns a view of bytes [start, end) counted from index 0 of the buffer, whatever its
     * current position and limit are, in the same byte order. Bad bounds throw
     * IllegalArgumentException. The position and limit are put back in finally, so the caller's
     * buffer is unchanged even on failure.
     */
    public static ByteBuffer sliceBuffer(ByteBuffer buffer, int start, int end) {
        if (start < 0) {
            throw new IllegalArgumentException(StringFormatter.append(start, "start: "));
        } else if (end < start) {
            throw new IllegalArgumentException(LogFormatter.joinInts(end, start, "end < start: ", " < "));
        } else {
            int capacity = buffer.capacity();
            if (end > buffer.capacity()) {
                throw new IllegalArgumentException(LogFormatter.joinInts(end, capacity, "end > capacity: ", " > "));
            } else {
                ByteBuffer slice;
                int originalLimit = buffer.limit();
                int originalPosition = buffer.position();
                try {
                    // Setting position 0 first means the new limit can never fall below the
                    // position, and the start can then be set within it.
                    buffer.position(0);
                    buffer.limit(end);
                    buffer.position(start);
                    slice = buffer.slice();
                    slice.order(buffer.order());
                } finally {
                    // The limit is restored before the position, so the old position is always
                    // within the limit again.
                    buffer.position(0);
                    buffer.limit(originalLimit);
                    buffer.position(originalPosition);
                }

                return slice;
            }
        }
    }

    /**
     * Locates the APK signing block just before the central directory. Its footer is an 8-byte
     * size followed by two fixed 8-byte magic values, and the block begins with the same size
     * repeated. Example: central directory at 10000 with size 4088 puts the block at 10000 - (4088
     * + 8) = 5904, whose first 8 bytes must read 4088. Any mismatch throws ApkFormatException.
     */
    public static int findApkSigningBlock(ByteBuffer apk, int centralDirOffset) throws ApkFormatException {
        if (apk.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        } else if (centralDirOffset < 32) {
            throw new ApkFormatException(StringFormatter.append(centralDirOffset,"APK too small for APK Signing Block. ZIP Central Directory offset: "));
        } else if (apk.getLong(centralDirOffset - 16) == 2334950737559900225L && apk.getLong(centralDirOffset - 8) == 3617552046287187010L) {
            // The size counts everything after the leading size field, including the 24-byte
            // footer, so it must be at least 24 and small enough for an int offset.
            long footerSize = apk.getLong(centralDirOffset - 24);
            if (footerSize >= 24L && footerSize <= 2147483639L) {
                int blockSize = (int) footerSize;
                // The extra 8 is the leading size field, which the size itself does not count.
                int blockOffset = centralDirOffset - (blockSize + 8);
                if (blockOffset < 0) {
                    throw new ApkFormatException(StringFormatter.append(blockOffset,"APK Signing Block offset out of range: "));
                } else {
                    // The header size must equal the footer size, so a block whose start was
                    // computed wrongly is rejected.
                    long headerSize = apk.getLong(blockOffset);
                    if (headerSize != (long) blockSize) {
                        throw new ApkFormatException("APK Signing Block sizes in header and footer do not match: " + headerSize + " vs " + blockSize);
                    } else {
                        return blockOffset;
                    }
                }
            } else {
                throw new ApkFormatException(LogFormatter.appendLong(footerSize, "APK Signing Block size out of range: "));
            }
        } else {
            throw new ApkFormatException("No APK Signing Block before ZIP Central Directory");
        }
    }

    /**
     * Walks the id-value pairs of a signing block and returns the value of the v2 entry, whose id
     * is 1896449818 in decimal. Each pair is an 8-byte length followed by a 4-byte id and the
     * value; the length covers the id and value. No such entry throws ApkFormatException.
     */
    public static ByteBuffer findV2SignatureBlock(ByteBuffer signingBlock) throws ApkFormatException {
        if (signingBlock.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        } else {
            // Pairs lie between the 8-byte leading size and the 24-byte footer.
            ByteBuffer pairs = sliceBuffer(signingBlock, 8, signingBlock.capacity() - 24);

            int entryCount = 0;
            while (pairs.hasRemaining()) {
                ++entryCount;
                if (pairs.remaining() < 8) {
                    throw new ApkFormatException(StringFormatter.append(entryCount, "Insufficient data to read size of APK Signing Block entry #"));
                }

                // A length must cover at least the 4-byte id and fit an int; anything else throws
                // for this entry.
                long pairSize = pairs.getLong();
                if (pairSize >= 4L && pairSize <= 2147483647L) {
                    int length = (int) pairSize;
                    // The next entry's position is computed before the id is read, so skipping
                    // works no matter how much of this entry was consumed.
                    int nextEntryPosition = pairs.position() + length;
                    if (length > pairs.remaining()) {
                        throw new ApkFormatException(androidx.window.embedding.b_2.l(entryCount, length,
                                "APK Signing Block entry #", " size out of range: ", ", available: ")
                                .append(pairs.remaining()).toString());
                    } else if (pairs.getInt() == 1896449818) {
                        // The length includes the 4-byte id already read: an entry of length 100
                        // has a 96-byte value.
                        length -= 4;
                        return getLengthPrefixedSlice(pairs, length);
                    }

                    pairs.position(nextEntryPosition);
                } else {
                    throw new ApkFormatException("APK Signing Block entry #" + entryCount + " size out of range: " + pairSize);
                }
            }

            throw new ApkFormatException("No APK Signature Scheme v2 block in APK Signing Block");
        }
    }

    /**
     * 通过 PackageParser 反射读取压缩包的签名
     *
     * @param archivePath 压缩包文件路径
     * @return Signature的数组
     */
    public static Signature[] getSignaturesByPackageParser(String archivePath) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Reads signatures through the hidden PackageParser class by reflection. It first calls
        // collectCertificates with an int flag of 64, the value of PackageManager.GET_SIGNATURES,
        // and reads mSignatures. If any part of that fails, it calls the boolean form and reads
        // signatures from mSigningDetails. Failures in the fallback reach the caller.
        Class<?> parserClass = Class.forName("android.content.pm.PackageParser");
        Object parser = parserClass.getConstructor().newInstance();
        // parsePackage with flags 0 parses the archive file; the result is the object whose
        // certificates are collected below.
        Object parsedPackage = parserClass.getMethod("parsePackage", File.class, int.class)
                .invoke(parser, new File(archivePath), 0);
        try {
            parserClass.getMethod("collectCertificates", Class.forName("android.content.pm.PackageParser$Package"), int.class)
                    .invoke(parser, parsedPackage, 64);
            return (Signature[]) parsedPackage.getClass().getField("mSignatures").get(parsedPackage);
        } catch (Throwable t) {
            parserClass.getMethod("collectCertificates", Class.forName("android.content.pm.PackageParser$Package"), boolean.class)
                    .invoke(parser, parsedPackage, Boolean.TRUE);
            Object signingDetails = parsedPackage.getClass().getField("mSigningDetails").get(parsedPackage);
            return (Signature[]) signingDetails.getClass().getField("signatures").get(signingDetails);
        }
    }

    /**
     * 获取第三方应用的签名信息，必须为已经装到当前设备的应用
     *
     * @param context     上下文对象
     * @param packageName 第三方应用的包名
     * @return Signature的数组
     */
    public static Signature[] getPackageSignatures(Context context, String packageName) {
        try {
            // Works only for installed packages; an unknown name or any other exception is
            // printed, logged and turned into null.
            PackageManager pm = context.getPackageManager();

            // GET_SIGNATURES fills pi.signatures with the package's signing certificates.
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (pi == null) {
                return null;
            }

            Signature[] signs = pi.signatures;
            return signs;
        } catch (Exception e) {
            e.printStackTrace();
            SetupLog.error("SignatureVerifier", e.getMessage());
        }

        return null;
    }

    /**
     * 获取压缩包的签名，并校验压缩包本身的完整性
     *
     * @param archiveApkFilePath 压缩包文件路径
     * @param callback           接收校验进度
     * @return Signature的数组
     */
    public static Signature[] getArchiveSignatures(String archiveApkFilePath, ControlClickListener2 callback) {
        // Returns the archive's signatures, or null on failure. The v2 route is used when
        // ApkInstaller.checkFile passes and the file has a v2 block or a v2 marker in its .SF
        // file; it returns the first certificate of each signer. Otherwise PackageParser is used.
        // The callback then receives {10, scheme version}. Any Throwable is printed and logged,
        // and null comes back without the timing log.
        SetupLog.debug("SignatureVerifier",
                String.format("getUninstalledAPKSignature(): " + "archiveApkFilePath = %1s", archiveApkFilePath));

        Signature[] result = null;
        long start = 0;
        try {
            start = System.currentTimeMillis();

            Signature[] archiveSignatures;
            // Starts at 1 and becomes 2 only once the v2 certificates have been read, so the
            // callback reports which route produced the result.
            int schemeVersion = 1;
            String forceV1 = null;
            // Boolean.parseBoolean(null) is false, so useV1 is false here and the v2 checks always
            // run.
            boolean useV1 = Boolean.parseBoolean(forceV1);
            // 先校验字节，检测出V2摘要
            if (!useV1 && ApkInstaller.checkFile(archiveApkFilePath)
                    && (isApkV2Signed(archiveApkFilePath) || hasApkSignedMarker(archiveApkFilePath))) {
                SetupLog.debug("SignatureVerifier", "摘要校验V2!");
                RandomAccessFile file = null;
                try {
                    file = new RandomAccessFile(archiveApkFilePath, "r");
                    // Reads the certificates and verifies the signatures and content digests
                    // through verifyV2Certificates; any failure throws and ends in the catch below
                    // with a null result.
                    X509Certificate[][] certs = getCertificatesFromFile(file);
                    archiveSignatures = new Signature[certs.length];
                    for (int i = 0; i < certs.length; i++) {
                        // One Signature per signer, built from the encoded first certificate of
                        // that signer's chain.
                        archiveSignatures[i] = new Signature(certs[i][0].getEncoded());
                    }
                    schemeVersion = 2;
                } finally {
                    if (file != null) {
                        file.close();
                    }
                }
            } else {
                SetupLog.debug("SignatureVerifier", "摘要校验V1! 强制V1:" + useV1);
                archiveSignatures = getSignaturesByPackageParser(archiveApkFilePath);
            }

            // The callback is notified before the result is checked, so it also hears about runs
            // that end with no signatures; its exceptions are ignored.
            if (callback != null) {
                try {
                    callback.onReceiveValue(new Object[]{10, schemeVersion});
                } catch (Throwable t) {
                }
            }

            //获取APK对应签名失败
            if (archiveSignatures == null || archiveSignatures.length <= 0) {
                SetupLog.error("SignatureVerifier", "摘要校验失败");
            } else {
                SetupLog.debug("SignatureVerifier", "摘要校验成功!");
                result = archiveSignatures;
            }
        } catch (Throwable e) {
            // The result is still null here, because it is assigned only after signatures were
            // found.
            e.printStackTrace();
            SetupLog.error("SignatureVerifier", e.getMessage());
            return result;
        }

        // Logged only when no Throwable was caught.
        SetupLog.info("SignatureVerifier", "耗时：" + (System.currentTimeMillis() - start) + "ms");
        return result;
    }


    /**
     * Parses each Signature's bytes as an X.509 certificate and returns the public keys in the
     * same order. Null or empty input gives null, and a failure for any one signature gives null
     * for the whole array, not a partial one.
     */
    public static PublicKey[] getPublicKeys(Signature[] signatures) {
        try {
            if (null == signatures || signatures.length == 0) {
                return null;
            }

            final int alen = signatures.length;
            final PublicKey[] result = new PublicKey[alen];
            for (int i = 0; i < alen; i++) {
                final Signature s = signatures[i];
                final byte[] bytes = s.toByteArray();
                // A new CertificateFactory is made for each signature; the keys do not depend on
                // it.
                final CertificateFactory cf = CertificateFactory.getInstance("X.509");
                final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                final X509Certificate xc = (X509Certificate) cf.generateCertificate(bais);
                final PublicKey pk = xc.getPublicKey();
                result[i] = pk;
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            SetupLog.error("SignatureVerifier", "获取公钥异常：\n" + e.getMessage());
        }

        return null;
    }

    /**
     * 摘要信息认证
     *
     * @param archiveApkFilePath      压缩包文件路径
     * @param curContext              当前应用的上下文对象
     * @param appContext              第三方应用的上下文
     * @param installedApkPackageName 已安装应用的包名
     * @param callback                接收校验进度
     * @param listener                未使用
     * @return true-摘要信息一致
     */
    public static boolean verifySignature(String archiveApkFilePath, Context curContext, Context appContext, String installedApkPackageName, ControlClickListener2 callback, ContextUtil listener) {
        // Signature checks run in order, and the first one whose public keys match returns true:
        // 1, the package of appContext as seen from curContext; 2, an archive embedded below as
        // Base64; 3, the installed package installedApkPackageName. The callback receives {8, 1}
        // when the archive has no signatures, {8, 2} when its keys cannot be read, {8, 3} when no
        // check matched, and {8, hash of the exception class name} on a Throwable.
        boolean archiveFileExist = new File(archiveApkFilePath).exists();
        if (!archiveFileExist) {
            return false;
        }

        SetupLog.debug("SignatureVerifier", "verify: file = " + archiveApkFilePath);
        final long verifyAllStartTime = System.currentTimeMillis();
        try {
            // get signatures of archive.
            final long getArchiveCertsStartTime = System.currentTimeMillis();
            // May return null on any failure; that case is reported as code 1 below.
            final Signature[] archiveSigns = getArchiveSignatures(archiveApkFilePath, callback);

            final PublicKey[] archiveKeys;
            // Keys are extracted once here and reused by each comparison below.
            if (archiveSigns == null || archiveSigns.length <= 0) {
                SetupLog.debug("SignatureVerifier", "verify: failed: Signatures of archive is empty. Costs "
                        + (System.currentTimeMillis() - getArchiveCertsStartTime) + "ms.");
                if (callback != null) {
                    try {
                        callback.onReceiveValue(new Object[]{8, 1});
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                return false;
            } else {
                // get publicKeys of archive signatures.
                archiveKeys = getPublicKeys(archiveSigns);

                // Null keys mean at least one certificate could not be parsed, since getPublicKeys
                // drops the whole array on any error.
                if (archiveKeys == null || archiveKeys.length <= 0) {
                    SetupLog.debug("SignatureVerifier", "verify: failed: PublicKeys of archive is empty. Costs "
                            + (System.currentTimeMillis() - getArchiveCertsStartTime) + "ms.");
                    if (callback != null) {
                        try {
                            callback.onReceiveValue(new Object[]{8, 2});
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    return false;
                } else {
                    SetupLog.debug("SignatureVerifier", "verify: step 0: get PublicKeys of archive ok. Costs "
                            + (System.currentTimeMillis() - getArchiveCertsStartTime) + "ms.");
                }
            }

            // try to compare signatures of app where [curContext] made of.
            if (appContext != null) {
                // Skipped entirely when appContext is null; the lookup itself always goes through
                // curContext's PackageManager.
                final long getAppCertsStartTime = System.currentTimeMillis();
                // A null result for an unknown package makes comparePublicKeys return false, so
                // the method goes on to the next check.
                final Signature[] appCurCtxSigns = getPackageSignatures(curContext, appContext.getPackageName());
                if (comparePublicKeys(archiveKeys, appCurCtxSigns)) {
                    SetupLog.debug("SignatureVerifier", "verify: step 1: get Signatures of app from current context and verify ok. Costs "
                            + (System.currentTimeMillis() - getAppCertsStartTime) + "ms.");
                    return true;
                } else {
                    SetupLog.debug("SignatureVerifier", "verify: step 1: get Signatures of app from current context and verify failed. Costs "
                            + (System.currentTimeMillis() - getAppCertsStartTime) + "ms.");
                }
            }

            // 2、获取内置应用的签名信息若与该压缩包签名相同, 则校验成功
            final long getAppOtherCertsStartTime = System.currentTimeMillis();
            // The embedded bytes are decoded once per call; NO_WRAP decoding accepts the
            // single-line text.
            final byte[] appPublicKeyBytes = Base64.decode("UEsDBBQACAgIAJdTi0sAAAAAAAAAAAAAAAATAAAAQW5kcm9pZE1hbmlmZXN0LnhtbF2RwU7CQBRF70xFmuiChQtj+AJDStwaV65cGDZ8QaGADdpWirJ1wYJv8CP4LNf8gZ4OA9TOy827ve/Oe/PSQKF2RjLq6okc6nQeavwG9MAabMA32IIfcKFPTbRQqVS5Mg0U6w1FasMyJdRyagnKrV60JArdq0+UGqNM8MfwqOGPqObU+uiF5uQF3tJ9/+8rN61AH+OLNXPzQ9c3wzN195Zuk33PSB+wSCsqIzZIySs8Cff3c6tZr+gjVKmjO/Q6HumQ4kg0xPnu3vBlQl2Su9YYmY6u4Rb8coznFv25plenBb8irN/FHndy/yRoe+8Z+dxrVQ78jFajl2noh9l/UEsHCNbBjDj+AAAA8AEAAFBLAwQUAAAICACXU4tLdA2Cya8AAADUAAAAFAAAAE1FVEEtSU5GL0FORFJPSURfLlNGVc1PC4IwAAXw+2DfYcc6zL9BNPBgRf/MiMTyutjUYU7brLRPX4Iduj14vN+LRCZp81Acn7nSopIE2YYFwUJx2nCG5x1BluGikS+ZqgRDtC70d8PVGIJo49t4KTKuGxxSKdJvIGibFtNavmRyyi+8Met3Gprr0tUTUXkQJHiQsH8McNRTjCAHAggOtOQEDfXPM9ry9vdEUHat2tSaiYBpq4hW+fMe19rZ7bs49HrnA1BLAwQUAAAICACXU4tL+tmuf1sCAABPAwAAFQAAAE1FVEEtSU5GL0FORFJPSURfLlJTQTNoYvZm49Rq82j7zsvIzrSgidnGoInZgomR0ZDbgJONVZuPmUmKlcGAG6GIcUETk6RBE5OoQRNj3QJmJkYmJhbfSSfXGPDC1TCyArX4gU1gDmVhE2ZKzoNxOISZ0lNgHHYgpwrG4RJmKk2GcbiROcwgjoGCOK+hoYGxsYGBmaGhqVmUBL+RgZmpoZGxIVSA6jY2zkf2EyMrA3NjL4NBYydTYyPDqpORX53ni06dUFO/xCo3qX/ZsQcMKQUXld7F3To07amsiivXebHHS1Z1lxbHKa9YftZTtSlqnrHgtWNXmLz9mmsTrTeYL4rrbG5IimbRkdn+mrG+rVzb6yFT2A+H61Gz/VPy9a8vrHjaYCqhHHHwtfYUZnaBqg8BFv7W6skb29LnmcstPcnEzMjAiBbkzEB3LTNt4ArkKOjY0thkFnhJSNX+DP+SnbUnin5+PFJdZCdl+OSo7a0f138+2B7ytfKATEf9tY/3hDMi/ZuSltdNjdC6IbHn/wXteWYL1z9J2qSw5tgpht0zFl2o8nAKX+1cOsnwuLBfp1iDx4fozW8VnLtZou2CIj26Gv6ldPScmMR02Sa8yf+gYeNvg8YfwPRjEEbt+IAmM6RUiRo7LI0NgW82nKmZVOhWI9+79tbNC5NCN09n0JI8tlG70Snc98Xjf0U5+Qqyh4O/vVFa5io+YfcpHmH/xC2qW98Uzgo43ns1n+tk/VJfT6mq/13HboeeXRZb+FJwCatqo3dch8jv077NllPqmNak/NhYwCrGfP7E5AnzVnA/qnIvWjaf6/l/rzNq1QvaAFBLAwQUAAAICACXU4tL55KO4FsAAABhAAAAFAAAAE1FVEEtSU5GL01BTklGRVNULk1G803My0xLLS7RDUstKs7Mz7NSMNQz4OXi5fJLzE21UnDMSynKz0zxharSq8jN4eUK9nA01HXJTAcKWCmUB6d4G5SWuZgkZRuaZgdGljsGeZW6JmdkuSfbgswBALsDAAAAAAAAmwMAAAAAAAAahwlxkwMAAI8DAABVAgAALAAAACgAAAADAQAAIAAAANlsbosm4x43Z8pIv4yjSJm/2xhNuDX2NJ8l2sBY8F60HQIAABkCAAAwggIVMIIBfqADAgECAgRNksmsMA0GCSqGSIb3DQEBBQUAME4xCzAJBgNVBAYTAmNuMQswCQYDVQQIEwJnZDELMAkGA1UEBxMCZ3oxCzAJBgNVBAoTAnVjMQswCQYDVQQLEwJ1YzELMAkGA1UEAxMCdWMwIBcNMTEwMzMwMDYxMTU2WhgPMjA2NTEyMzEwNjExNTZaME4xCzAJBgNVBAYTAmNuMQswCQYDVQQIEwJnZDELMAkGA1UEBxMCZ3oxCzAJBgNVBAoTAnVjMQswCQYDVQQLEwJ1YzELMAkGA1UEAxMCdWMwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAKrJWfVDnxWVkHx/pDptYo+mxuAAZHDRIu5e2sKW5R0kRQrPFuOkqot1c14jqKfNSSWCWp4zEdbG1AJLToN9YTuwN6JeiYOAYlsELBy36wF/hncrSuECVvhA11qbT2RvL9eheOWANRgjWMHrK5QDBxB68FA4TzsnY7GGZ543HqXJAgMBAAEwDQYJKoZIhvcNAQEFBQADgYEApjWAClEIcIi0gYI2UdISJT/MD6S5fchy+fHEe3I+GjHkxT3a+Nf54LdU9XnAHIh/1vHeE2hZT4Jip36VWCrYGLz/0CueNqGv5GKyIKzGygC7mKLQekhCV6tDdZIxxxNOiRaASPBbs+0gQ4sEWz5SWUiKgP5kiIzIkgLTPFeCT8EAAAAAjAAAAIgAAAADAQAAgAAAAF/4AgkLOyyCN6gCrVzCI5scgXKnJOC3FH6y8JjL+WeFll707tdjtcBTb44MrhT4o8d8xbDCNAQAeqfxZGAGtn1MW3rP8W6ayI4v+/EozAP9AT5nsE9mzAgkPvzmrFExILkZpfi5S62GF/4hNv04ugpTVwtt9krxz1PEsH1+8iy0ogAAADCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAqslZ9UOfFZWQfH+kOm1ij6bG4ABkcNEi7l7awpblHSRFCs8W46Sqi3VzXiOop81JJYJanjMR1sbUAktOg31hO7A3ol6Jg4BiWwQsHLfrAX+GdytK4QJW+EDXWptPZG8v16F45YA1GCNYwesrlAMHEHrwUDhPOydjsYZnnjcepckCAwEAAbsDAAAAAAAAQVBLIFNpZyBCbG9jayA0MlBLAQIUABQACAgIAJdTi0vWwYw4/gAAAPABAAATAAAAAAAAAAAAAAAAAAAAAABBbmRyb2lkTWFuaWZlc3QueG1sUEsBAhQAFAAACAgAl1OLS3QNgsmvAAAA1AAAABQAAAAAAAAAAAAAAAAAPwEAAE1FVEEtSU5GL0FORFJPSURfLlNGUEsBAhQAFAAACAgAl1OLS/rZrn9bAgAATwMAABUAAAAAAAAAAAAAAAAAIAIAAE1FVEEtSU5GL0FORFJPSURfLlJTQVBLAQIUABQAAAgIAJdTi0vnko7gWwAAAGEAAAAUAAAAAAAAAAAAAAAAAK4EAABNRVRBLUlORi9NQU5JRkVTVC5NRlBLBQYAAAAABAAEAAgBAAD+CAAAAAA=",
                    Base64.NO_WRAP);

            try {
                // The embedded bytes are parsed and verified like a signed APK held in memory; any
                // failure is caught below and the method moves on to check 3.
                X509Certificate[][] certs = verifyV2Certificates(ByteBuffer.wrap(appPublicKeyBytes));
                Signature[] sigs = new Signature[certs.length];
                // As in getArchiveSignatures, the first certificate of each signer becomes a
                // Signature.
                for (int i = 0; i < certs.length; i++) {
                    sigs[i] = new Signature(certs[i][0].getEncoded());
                }
                // Set equality, so the embedded archive must carry exactly the same keys as the
                // checked archive.
                if (comparePublicKeys(archiveKeys, sigs)) {
                    SetupLog.debug("SignatureVerifier", "verify: step 2: get Signatures of app from hardcode app and verify ok. Costs "
                            + (System.currentTimeMillis() - getAppOtherCertsStartTime) + "ms.");
                    return true;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            SetupLog.debug("SignatureVerifier", "verify: step 2: get Signatures of app from hardcode app and verify failed. Costs "
                    + (System.currentTimeMillis() - getAppOtherCertsStartTime) + "ms.");

            // 3、获取当前应用已安装且配置应用包名对应的签名信息与该压缩包签名相同, 则校验成功
            if (installedApkPackageName != null && installedApkPackageName.length() > 0) {
                // Only runs for a non-empty package name; null or "" skips straight to the final
                // failure report.
                final long getInstalledAppOtherCertsStartTime = System.currentTimeMillis();
                // A package that is not installed yields null signatures, so this check fails
                // rather than throwing.
                if (comparePublicKeys(archiveKeys, getPackageSignatures(curContext, installedApkPackageName))) {
                    SetupLog.debug("SignatureVerifier", "verify: step 3: get Signatures of app from " + installedApkPackageName
                            + " and verify ok. Costs " + (System.currentTimeMillis() - getInstalledAppOtherCertsStartTime) + "ms.");
                    return true;
                } else {
                    SetupLog.debug("SignatureVerifier", "verify: step 3: get Signatures of app from " + installedApkPackageName
                            + " and verify failed. Costs " + (System.currentTimeMillis() - getInstalledAppOtherCertsStartTime) + "ms.");
                }
            }

            // Reaching here means every check that ran found different keys.
            if (callback != null) {
                try {
                    callback.onReceiveValue(new Object[]{8, 3});
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            return false;
        } catch (Throwable e) {
            if (callback != null) {
                try {
                    // The hash of the exception class name is a compact code telling the callback
                    // which kind of exception ended verification.
                    callback.onReceiveValue(new Object[]{8, e.getClass().getName().hashCode()});
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit, including the early returns above, so the total time is always
            // logged.
            SetupLog.debug("SignatureVerifier", "Verify: total costs:" + (System.currentTimeMillis() - verifyAllStartTime) + "ms");
        }
    }

    /**
     * True only when the keys of appSigns form exactly the same set as archiveKeys; order and
     * duplicates are ignored. Example: archive {K1, K2} against app {K2, K1} passes, against app
     * {K1} fails. Missing keys on either side or any Throwable gives false.
     */
    public static final boolean comparePublicKeys(PublicKey[] archiveKeys, Signature[] appSigns) {
        try {
            // Null or unreadable app signatures give null keys, which the next check turns into
            // false.
            final PublicKey[] appKeys = getPublicKeys(appSigns);
            final boolean isEmpty = null == appKeys || appKeys.length <= 0;
            if (isEmpty) {
                SetupLog.debug("SignatureVerifier", "公钥校验错误：Implement.isEmpty(appPublicKeys) == true");
                return false;
            }

            // appKeys cannot be null here; the remaining effect of this check is that a null
            // archiveKeys gives false.
            if (null == appKeys || null == archiveKeys) {
                SetupLog.error("SignatureVerifier", "Sign.equals: s1 == null || s2 == null");
                SetupLog.debug("SignatureVerifier", "公钥校验错误：Implement.equals(appPublicKeys, archiveKeys) == false");
                return false;
            }

            // 转成集合，方便比较
            final HashSet<PublicKey> locals = new HashSet<>();
            // Both sides become HashSets so the comparison depends only on which keys are present,
            // using PublicKey equals and hashCode.
            for (PublicKey s : appKeys) {
                locals.add(s);
            }
            final HashSet<PublicKey> archives = new HashSet<>();
            for (PublicKey s : archiveKeys) {
                archives.add(s);
            }

            // HashSet equality needs the same size and every element contained in the other set.
            if (!locals.equals(archives)) {
                SetupLog.debug("SignatureVerifier", "公钥校验错误：Implement.equals(appPublicKeys, archiveKeys) == false");
                return false;
            }
        } catch (Throwable e) {
            // Any failure while comparing counts as a mismatch and is logged.
            e.printStackTrace();
            SetupLog.debug("SignatureVerifier", "公钥校验错误：Implement.isEmpty(appPublicKeys) == true");
            return false;
        }

        SetupLog.debug("SignatureVerifier", "公钥校验正确!");
        return true;
    }

    // rethrows the throwable without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the compiler treats this throw as unchecked while
        // the exact object passed in is thrown. The declared return value is never produced, which
        // lets callers write throw sneakyThrow(t) to end a path.
        throw (T) thrown;
    }
}
