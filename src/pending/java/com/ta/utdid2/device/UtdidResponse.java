/*
 * Validates and applies a server reply. The body is read as UTF-8 and its signature is compared,
 * then the JSON is parsed for a status code and optional data fields. Storage happens as a side
 * effect during parsing, before the return value is decided, so a reply with a rejected code can
 * still have saved values. A brabetix goes to CodecUtil under BrabetixConfig's key. A valid utdid
 * goes to CodecUtil, settings and the stored value.
 */
package com.ta.utdid2.device;

import brabetix.BrabetixConfig;
import brabetix.BrabetixResponse;
import state.AudidState;
import app.util.CodecUtil;
import app.util.Logger2;

import android.content.Context;
import android.text.TextUtils;

import com.ta.utdid2.android.utils.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a server reply's signature, then stores any brabetix and utdid it carries. Returns true only
 * when the signature matches and the reply's code is non-negative and not 10012.
 */
public class UtdidResponse {
    public static boolean response(BrabetixResponse brabetixResponse) {
        String content;
        try {
            // If decoding fails, content becomes empty and the emptiness check below returns
            // false.
            content = new String(brabetixResponse.body, "UTF-8");
        } catch (Exception e) {
            Logger2.d("", e);
            content = "";
        }
        String signature = brabetixResponse.signature;
        // This value never changes, so every path that returns it yields false.
        boolean defaultResult = false;
        int code;
        try {
            if (TextUtils.isEmpty(content) || TextUtils.isEmpty(signature)) {
                return false;
            }
            // The body must match the Base64 form of its computed signature.
            if (!signature.equals(Base64.encodeToString(CodecUtil.sign(content).getBytes(), 2))) {
                Logger2.d("", "signature is error");
                return false;
            }
            Logger2.d("", "signature is ok");
            // Code starts at -1, so a reply without a "code" key is rejected: {"data":{}} returns
            // false, while {"code":0} returns true.
            code = -1;
        } catch (Exception e) {
            Logger2.d("", e);
            return false;
        }
        try {
            JSONObject json = new JSONObject(content);
            if (json.has("code")) {
                code = json.getInt("code");
            }
            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                if (data != null) {
                    if (data.has("brabetix")) {
                        String brabetix = data.getString("brabetix");
                        if (!TextUtils.isEmpty(brabetix)) {
                            try {
                                String brabetixKey = BrabetixConfig.getBrabetixKey();
                                // An brabetix is saved only when a key exists and the brabetix is 32 or
                                // 36 characters long.
                                if (!TextUtils.isEmpty(brabetixKey) && (TextUtils.isEmpty(brabetix) || brabetix.length() == 32 || brabetix.length() == 36)) {
                                    CodecUtil.saveValue(brabetixKey, brabetix);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    if (data.has("utdid")) {
                        String utdid = data.getString("utdid");
                        // Only a utdid that passes isValidUtdid is written, and it goes to three
                        // places in turn.
                        if (UTUtdid.isValidUtdid(utdid)) {
                            Context context = AudidState.holder.context;
                            String configName = BrabetixConfig.configName;
                            try {
                                // Errors here are swallowed so that the settings and stored-value
                                // writes below still run.
                                Logger2.prepare();
                                CodecUtil.saveValue(BrabetixConfig.getUtdidKey(), utdid);
                            } catch (Throwable ignored) {
                            }
                            BrabetixConfig.writeSettings(context, utdid);
                            BrabetixConfig.writeStoredValue(utdid);
                        }
                    }
                }
            }
            Logger2.d("BizResponse", "content", content);
        } catch (JSONException e) {
            Logger2.d("", e.toString());
        }
        // For example, code 10012 or -5 returns false, while code 0 or 200 returns true.
        if (code == 10012 || code < 0) {
            return defaultResult;
        }
        return true;
    }
}
