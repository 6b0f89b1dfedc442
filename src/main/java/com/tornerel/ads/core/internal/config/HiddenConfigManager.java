/*
 * Fetches, caches and serves two kinds of configuration: one app-wide GlobalConfig and one
 * AdUnitConfig per ad unit id. Each request runs on a cached thread pool and first reads an
 * encrypted copy from the app's files directory. It then compares the time of the last successful
 * fetch, kept in SharedPreferences, with the global valid period. Only when no local copy exists
 * or the copy is stale does it POST an AES-encrypted JSON body through ConfigHttpClient. A good
 * reply is unwrapped by requestJson, decrypted with the app id as key, parsed, stored encrypted on
 * disk with a new request time and handed to the caller's callback.
 */
package com.tornerel.ads.core.internal.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.segment.Segment;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.config.model.AdUnitConfig;
import com.tornerel.ads.core.internal.config.model.GlobalConfig;
import com.tornerel.ads.core.internal.config.net.ConfigHttpClient;
import com.tornerel.ads.core.internal.config.net.ConfigHttpClient.ResponseCallback;
import com.tornerel.ads.core.internal.utils.AesUtil;
import com.tornerel.ads.core.internal.utils.AppInfoUtil;
import com.tornerel.ads.core.internal.utils.CharsetUtil;
import com.tornerel.ads.core.internal.utils.FileUtil;
import com.tornerel.ads.core.internal.utils.NetworkUtil;
import com.tornerel.ads.core.internal.utils.SpUtil;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Held as a lazily built singleton; the in-memory globalConfig it keeps is shared by every request
 * thread and is what getGlobal returns once set.
 */
public class HiddenConfigManager {
    /**
     * Preferences file that holds only the last successful request times, stored as epoch
     * milliseconds under globalRequestTimeKey and under one adUnitRequestTimeKeyFormat key per ad
     * unit.
     */
    private final String prefsName = "shared_pref_adsdk_hidden_config";
    /**
     * Name of the global config file inside Context.getFilesDir(); the stored text is the server's
     * still-encrypted data field, decrypted again on every read.
     */
    private final String globalFileName = "adsdk_hidden_global_v3.txt";
    private final String globalRequestTimeKey = "adglobal_request_time_v3";
    /**
     * Per-unit file name with %s replaced by the ad unit id, e.g. id abc gives
     * adsdk_hidden_adunit_v3_abc.txt.
     */
    private final String adUnitFileFormat = "adsdk_hidden_adunit_v3_%s.txt";
    private final String adUnitRequestTimeKeyFormat = "adunit_request_time_v3_%s";

    /**
     * Last global config accepted from the server or from a still-valid local file; null until one
     * of those paths sets it, and written from worker threads.
     */
    private GlobalConfig globalConfig;
    /**
     * Unbounded cached pool; each requestGlobal and requestAdUnit call submits one task, so calls
     * can run concurrently and callbacks fire on pool threads or from ConfigHttpClient's callback.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile HiddenConfigManager instance;

    private HiddenConfigManager() {
    }

    private String getAdUnitFileName(String adUnitId) {
        return String.format(adUnitFileFormat, adUnitId);
    }

    /**
     * The unsynchronized null check avoids taking the lock after the first creation, and the
     * second check inside the lock keeps two racing threads from each building an instance.
     */
    public static HiddenConfigManager getInstance() {
        if (instance == null) {
            synchronized (HiddenConfigManager.class) {
                if (instance == null) {
                    instance = new HiddenConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts a global refresh with no callback, so its outcome is seen only through the cached
     * globalConfig and the saved file.
     */
    public void prepare(final Context context) {
        requestGlobal(context, null);
    }

    /**
     * Returns at once; the check and any network request run on the executor. A local file younger
     * than its valid period ends the work with code 1 and from "2"; otherwise doRequestGlobal runs
     * on the same pool thread. Example: last request at 1000 ms, now 61000 ms, valid period 60000
     * ms gives an interval of 60000, which is >= the period, so a fresh request is made.
     */
    public void requestGlobal(final Context context, final GlobalCallback callback) {
        LogUtil.d("ConfigRequest", "requestGlobal");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                GlobalConfig localGlobal = getLocalGlobal(context);
                boolean needRequestGlobal;
                if (localGlobal == null) {
                    LogUtil.d("ConfigRequest", "Don't Has Local Global, Need Request");
                    needRequestGlobal = true;
                } else {
                    LogUtil.d("ConfigRequest", "Has Local Global");
                    // A missing time key reads as 0, so a file that exists without a saved time
                    // gives an interval equal to the current epoch time and is treated as expired.
                    long lastTime = getLastRequestTime(context, globalRequestTimeKey);
                    long currentTime = System.currentTimeMillis();
                    logDebug("LastTime: " + lastTime + "ms, CurrentTime: "
                            + currentTime + "ms");
                    long timeInterval = currentTime - lastTime;
                    logDebug("TimeInterval: " + timeInterval + "ms, ValidPeriod: "
                            + localGlobal.getValidPeriod() + "ms");
                    needRequestGlobal = timeInterval >= localGlobal.getValidPeriod();

                    if (needRequestGlobal) {
                        LogUtil.d("ConfigRequest", "Global Is Expired, Need Request");
                    } else {
                        LogUtil.d("ConfigRequest", "Global Is Valid, Finish");
                        // Only the still-valid path caches here; the expired path leaves
                        // globalConfig unchanged until the network result or the offline fallback
                        // sets it.
                        globalConfig = localGlobal;
                        if (callback != null) {
                            callback.onResult(localGlobal, 1, "Local config is valid", "2");
                        }
                    }
                }

                if (!needRequestGlobal) return;
                doRequestGlobal(context, localGlobal, callback);
            }
        });
    }

    /**
     * Builds the global request when the device reports a connection. Offline it keeps any expired
     * local config in memory and reports code 3, with from "2" when a local copy exists and an
     * empty from when it does not.
     */
    private void doRequestGlobal(final Context context,
                                 final GlobalConfig localGlobal,
                                 final GlobalCallback callback) {
        LogUtil.d("ConfigRequest", "doRequestGlobal");
        if (NetworkUtil.isNetworkConnected(context)) {
            LogUtil.d("ConfigRequest", "Network Is Connected");
            // getGlobal supplies the base URL from the cached, local or default config; the path
            // below is appended without a separator, so the prefix must end in a slash.
            String globalUrlPrefix = getGlobal(context).getServerUrl();
            String appId = TorneRelAds.getDefault().getAppId();
            String appVersion = AppInfoUtil.getVersionName(context);
            String uuid = SpUtil.getDefault().getString("uuid");

            String url = globalUrlPrefix.concat("v3/ska/skc");
            JSONObject jsonBody = new JSONObject();
            // A failure while filling the body is only printed, so the request still goes out with
            // whatever fields were put before it.
            try {
                jsonBody.put("app_id", appId);
                jsonBody.put("app_ver", appVersion != null ? appVersion : "");
                // sdk_ver is sent as a string here but as a number in the ad unit body.
                jsonBody.put("sdk_ver", String.valueOf(206));
                jsonBody.put("uid", uuid);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
            logDebug("RequestGlobal Url: " + url);
            logDebug("RequestGlobal Body: " + jsonBody);
            requestGlobalImpl(context, localGlobal, url, jsonBody, callback);
        } else {
            LogUtil.d("ConfigRequest", "Network Is Not Connected");
            if (localGlobal != null) {
                globalConfig = localGlobal;
            }
            if (callback != null) {
                int resultCode = 3;
                String reason = localGlobal != null ? "Use expired local config" : "Local config is null";
                String from = localGlobal != null ? "2" : "";
                callback.onResult(localGlobal, resultCode, reason, from);
            }
        }
    }

    /**
     * Non-empty data that decrypts to non-empty text replaces globalConfig, is reported with code
     * 1 and from "1", and is then saved still encrypted together with a fresh request time. Empty
     * or undecryptable data and transport or server failures report code 13 with the previous
     * local config, leaving the in-memory config, the file and the timestamp untouched.
     */
    private void requestGlobalImpl(final Context context,
                                   final GlobalConfig localGlobal,
                                   String url,
                                   JSONObject jsonBody,
                                   final GlobalCallback callback) {
        LogUtil.d("ConfigRequest", "requestGlobalImpl");
        requestJson(url, jsonBody, 15, new ResponseCallback() {
            @Override
            public void onSuccess(String encodedData) {
                if (!TextUtils.isEmpty(encodedData)) {
                    String decodedData = decryptResponse(encodedData);
                    LogUtil.d("ConfigRequest", "Request Global Success");
                    logDebug("Global: " + decodedData);
                    if (!TextUtils.isEmpty(decodedData)) {
                        globalConfig = GlobalConfig.fromJson(decodedData);
                        if (callback != null) {
                            // The callback runs before the file and timestamp are written, so work
                            // it starts on another thread may still read the old file and time.
                            callback.onResult(globalConfig, 1, "Server return success", "1");
                        }
                        // Stores the encrypted text rather than the decoded JSON, so
                        // getLocalGlobal must decrypt it with the same app id key on each read.
                        saveGlobalToLocal(context, encodedData);
                        saveRequestTime(context, globalRequestTimeKey);
                    } else {
                        notifyCallback(localGlobal, "Server return data but decode fail",
                                localGlobal != null ? "2" : "");
                    }
                } else {
                    LogUtil.d("ConfigRequest", "Request Global Success, Is Empty");
                    notifyCallback(localGlobal, "Server return empty data",
                            localGlobal != null ? "2" : "");
                }
            }

            @Override
            public void onFail(int statusCode) {
                LogUtil.d("ConfigRequest", "requestGlobalImpl onFail: " + statusCode);
                notifyCallback(localGlobal, "statusCode: " + statusCode,
                        localGlobal != null ? "2" : "");
            }

            // Its parameter shadows the outer globalConfig field; this helper only reports and
            // never changes the cached config.
            private void notifyCallback(GlobalConfig globalConfig, String msg, String from) {
                if (callback != null) {
                    callback.onResult(globalConfig, 13, msg, from);
                }
            }
        });
    }

    /**
     * Decrypts with the app id as key; any exception or Error yields an empty string, which every
     * caller treats the same as missing data.
     */
    private String decryptResponse(String encodedData) {
        String decodedData = "";
        try {
            decodedData = AesUtil.decrypt(encodedData,
                    TorneRelAds.getDefault().getAppId());
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return decodedData;
    }

    /**
     * Never returns null: cached config first, then the decrypted local file, then
     * GlobalConfig.createDefault(). The file or default result is not stored in globalConfig, so
     * each call before a successful request rereads and decrypts the file.
     */
    public GlobalConfig getGlobal(Context context) {
        if (globalConfig != null) return globalConfig;
        LogUtil.d("ConfigRequest", "getGlobal");
        GlobalConfig localGlobal = getLocalGlobal(context);
        if (localGlobal == null) {
            LogUtil.d("ConfigRequest", "Don't Has Local Global, Get Default Global");
            localGlobal = GlobalConfig.createDefault();
        } else {
            LogUtil.d("ConfigRequest", "Has Local Global");
        }
        logDebug("Local Or Default Global: " + localGlobal);
        return localGlobal;
    }

    /**
     * Returns null when the file is missing or empty or decryption fails; it does not check the
     * valid period, which callers do against the saved request time.
     */
    private GlobalConfig getLocalGlobal(Context context) {
        LogUtil.d("ConfigRequest", "getLocalGlobal");
        File localGlobalFile = new File(getGlobalPath(context));
        String encodedData = FileUtil.readFile(localGlobalFile);
        if (!TextUtils.isEmpty(encodedData)) {
            String decodedData = decryptResponse(encodedData);
            if (!TextUtils.isEmpty(decodedData)) {
                GlobalConfig localGlobal = GlobalConfig.fromJson(decodedData);
                LogUtil.d("ConfigRequest", "Has Local Global");
                logDebug("Local Global: " + localGlobal);
                return localGlobal;
            }
        }
        LogUtil.d("ConfigRequest", "Don't Has Local Global");
        return null;
    }

    /**
     * Deletes any old file, then writes the new text; exceptions are only printed, and if the
     * delete succeeds but the write fails the next read finds no local config.
     */
    private void saveGlobalToLocal(Context context, String encodedData) {
        logDebug("saveGlobalToLocal");
        try {
            File local = new File(getGlobalPath(context));
            if (local.exists()) {
                logDebug("delete Old Global File");
                local.delete();
            }
            logDebug("Save Global To File");
            FileUtil.writeFile(encodedData, context.getFilesDir(), globalFileName, false);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins getFilesDir() and globalFileName, giving the same path saveGlobalToLocal writes to.
     */
    private String getGlobalPath(Context context) {
        String globalPath = context.getFilesDir().getAbsolutePath()
                .concat(File.separator).concat(globalFileName);
        logDebug("getGlobalPath: " + globalPath);
        return globalPath;
    }

    /**
     * Stamps the current epoch milliseconds; apply() updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    private void saveRequestTime(Context context, String key) {
        logDebug("saveRequestTime For: " + key);
        getPreferences(context).edit()
                .putLong(key, System.currentTimeMillis())
                .apply();
    }

    /**
     * Returns 0 when the key was never saved.
     */
    private long getLastRequestTime(Context context, String key) {
        logDebug("getLastRequestTime For: " + key);
        return getPreferences(context).getLong(key, 0);
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Ad unit freshness uses the global config's valid period together with a per-unit timestamp.
     * Without a local ad unit file it always requests; with one it requests only when the interval
     * reaches the period, otherwise it reports the local config with code 1 and from "2". Example:
     * period 3600000 ms and last stamp 1800000 ms ago leaves the local copy valid.
     */
    public void requestAdUnit(final Context context,
                              final String adUnitId,
                              final AdUnitCallback callback) {
        LogUtil.d("ConfigRequest", "requestAdUnit: " + adUnitId);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // getGlobal never returns null, so getValidPeriod() and getServerUrl() are
                // callable here even before any global request has finished.
                GlobalConfig global = getGlobal(context);
                String adUnitKey = getAdUnitRequestTimeKey(adUnitId);
                long lastTime = getLastRequestTime(context, adUnitKey);
                long currentTime = System.currentTimeMillis();
                logDebug("lastTime: " + lastTime + "ms, currentTime: " + currentTime + "ms");
                long timeInterval = currentTime - lastTime;
                logDebug("TimeInterval: " + timeInterval + "ms, ValidPeriod: " + global.getValidPeriod() + "ms");
                // getLocalAdUnit returns a default config, not null, when the file decrypts but
                // holds no usable ad_config entry, so such a file still counts as a local copy.
                AdUnitConfig localAdUnitConfig = getLocalAdUnit(context, adUnitId);

                boolean needRequestAdUnit;
                if (localAdUnitConfig != null) {
                    LogUtil.d("ConfigRequest", "Has Local AdUnit");
                    needRequestAdUnit = timeInterval >= global.getValidPeriod();
                } else {
                    LogUtil.d("ConfigRequest", "Don't Has Local AdUnit");
                    needRequestAdUnit = true;
                }

                if (needRequestAdUnit) {
                    LogUtil.d("ConfigRequest", "AdUnit Is Expired, Request AdUnit...");
                    doRequestAdUnit(context, adUnitId, global.getServerUrl(), localAdUnitConfig, callback);
                } else {
                    LogUtil.d("ConfigRequest", "AdUnit is valid, Finish");
                    if (callback != null) {
                        callback.onResult(localAdUnitConfig, 1, "Local config is valid", "2");
                    }
                }
            }
        });
    }

    /**
     * Per-unit preferences key, e.g. id abc gives adunit_request_time_v3_abc.
     */
    private String getAdUnitRequestTimeKey(String adUnitId) {
        String key = String.format(adUnitRequestTimeKeyFormat, adUnitId);
        logDebug("getAdUnitRequestTimeKey: " + key);
        return key;
    }

    /**
     * Builds the ad unit request body from app, device, segment and timing data. Offline it
     * reports code 3 with the possibly expired local config, or with null and an empty from when
     * there is none.
     */
    private void doRequestAdUnit(final Context context,
                                 final String adUnitId,
                                 String adUnitUrlPrefix,
                                 final AdUnitConfig localAdUnitConfig,
                                 final AdUnitCallback callback) {
        LogUtil.d("ConfigRequest", "doRequestAdUnit");
        if (NetworkUtil.isNetworkConnected(context)) {
            LogUtil.d("ConfigRequest", "Network Is Connected");
            // Request adunit config from network
            String appId = TorneRelAds.getDefault().getAppId();
            String appVersion = AppInfoUtil.getVersionName(context);
            int appVersionCode = AppInfoUtil.getVersionCode(context);
            String uuid = SpUtil.getDefault().getString("uuid");

            Segment segment = TorneRelAds.getDefault().getSegment();
            // A missing segment sends an empty channel.
            String channel = segment != null ? segment.getChannel() : "";
            String t = formatTime(System.currentTimeMillis());
            String flt = formatTime(SpUtil.getDefault().getLong("first_launch_time"));

            String url = adUnitUrlPrefix.concat("v3/ska/medc");
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("app_id", appId);
                jsonBody.put("app_ver", appVersion == null ? "" : appVersion);
                jsonBody.put("app_ver_code", appVersionCode);
                jsonBody.put("ad_id", adUnitId);
                jsonBody.put("sdk_ver", 206);
                jsonBody.put("c", "com.tornerel.ads");
                jsonBody.put("osv", Build.VERSION.RELEASE);
                jsonBody.put("uid", uuid);
                // The channel is URL-encoded with the platform default charset before it is placed
                // in the JSON.
                jsonBody.put("ch", URLEncoder.encode(channel));
                jsonBody.put("t", t);
                jsonBody.put("flt", flt);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
            logDebug("RequestAdUnit Url: " + url);
            logDebug("RequestAdUnit Body: " + jsonBody);
            requestAdUnitImpl(context, adUnitId, url, jsonBody, localAdUnitConfig, callback);

        } else {
            LogUtil.d("ConfigRequest", "Network is Not Connected");
            if (callback != null) {
                int resultCode = 3;
                String reason = localAdUnitConfig != null ? "Use expired local config" : "Local config is null";
                String from = localAdUnitConfig != null ? "2" : "";
                callback.onResult(localAdUnitConfig, resultCode, reason, from);
            }
        }
    }

    /**
     * Formats in the device's default locale and time zone; the & placeholder in the pattern
     * becomes T, and any + in the zone offset is replaced by %2B, while a minus sign is left as
     * is.
     */
    private String formatTime(long timeMills) {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd&HH:mm:ssZZZZZ", Locale.getDefault());
        String str = sdf.format(new Date(timeMills));
        str = str.replace("&", "T");
        str = str.replace("+", "%2B");
        return str;
    }

    /**
     * Any non-empty decrypted reply updates the ad unit file and timestamp and reports code 1,
     * even when the JSON is invalid or ad_config is empty. In those cases the callback gets
     * AdUnitConfig.createDefault(adUnitId). Empty or undecryptable data and failures report code
     * 13 with the previous local config.
     */
    private void requestAdUnitImpl(final Context context,
                                   final String adUnitId,
                                   String url,
                                   JSONObject jsonBody,
                                   final AdUnitConfig localAdUnitConfig,
                                   final AdUnitCallback callback) {
        LogUtil.d("ConfigRequest", "requestAdUnitImpl");
        requestJson(url, jsonBody, 10, new ResponseCallback() {
            @Override
            public void onSuccess(String encodedData) {
                // Starts from the default so a reply without a usable ad_config entry still yields
                // a config for this id.
                AdUnitConfig newAdUnit = AdUnitConfig.createDefault(adUnitId);
                if (!TextUtils.isEmpty(encodedData)) {
                    String decodedData = decryptResponse(encodedData);
                    if (!TextUtils.isEmpty(decodedData)) {
                        LogUtil.d("ConfigRequest", "Request AdUnit Success");
                        logDebug("AdUnit Is: " + decodedData);
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = new JSONObject(decodedData);
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                        }
                        if (jsonObj != null) {
                            JSONArray adUnitArray = jsonObj.optJSONArray("ad_config");
                            if (adUnitArray != null && adUnitArray.length() > 0) {
                                LogUtil.d("ConfigRequest", "Parse AdUnit Success");
                                // Only the first element of ad_config is used; further elements
                                // are ignored.
                                JSONObject adUnitObj = adUnitArray.optJSONObject(0);
                                newAdUnit = AdUnitConfig.fromJson(adUnitObj);
                            } else {
                                LogUtil.d("ConfigRequest", "Parse AdUnit Fail: adUnitArray Is Empty");
                            }
                        }
                        // Saves the encrypted reply, so getLocalAdUnit later repeats the same
                        // decrypt and first-element parse.
                        saveAdUnitToLocal(context, adUnitId, encodedData);
                        saveRequestTime(context, getAdUnitRequestTimeKey(adUnitId));
                        if (callback != null) {
                            callback.onResult(newAdUnit, 1, "Server return success", "1");
                        }
                    } else {
                        LogUtil.d("ConfigRequest", "decodedData Is Empty, Use Local AdUnit");
                        notifyCallback(localAdUnitConfig, "Server return data but decode fail",
                                localAdUnitConfig != null ? "2" : "");
                    }
                } else {
                    LogUtil.d("ConfigRequest", "encodedData Is Empty, Use Local AdUnit");
                    notifyCallback(localAdUnitConfig, "Server return empty data",
                            localAdUnitConfig != null ? "2" : "");
                }
            }

            @Override
            public void onFail(int statusCode) {
                LogUtil.d("ConfigRequest", "requestAdUnitImpl onFail: " + statusCode);
                notifyCallback(localAdUnitConfig, "statusCode: " + statusCode,
                        localAdUnitConfig != null ? "2" : "");
            }

            private void notifyCallback(AdUnitConfig adUnitConfig, String msg, String from) {
                if (callback != null) {
                    callback.onResult(adUnitConfig, 13, msg, from);
                }
            }
        });
    }

    /**
     * Shared transport for both config types: encrypts the UTF-8 JSON body with a fixed key and
     * IV, asks for gzip and unwraps the reply envelope. Only a parseable envelope with code 200
     * reaches callback.onSuccess, carrying its still-encrypted data field. A non-200 code is
     * forwarded as the failure reason, an empty or unparseable body as -1, and transport failures
     * with ConfigHttpClient's reason.
     */
    private void requestJson(String url,
                             JSONObject jsonBody,
                             int timeout,
                             @NonNull final ResponseCallback callback) {
        LogUtil.d("ConfigRequest", "requestJson");
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Encoding" , "gzip");
        headers.put("x-ssp-ce", "aesgzip");
        ConfigHttpClient.request(url, headers,
                AesUtil.encrypt(CharsetUtil.encode(jsonBody.toString(), "UTF-8"),
                        "YOUR_AES_KEY",
                        "YOUR_AES_IV"), timeout, new ResponseCallback() {
                    @Override
                    public void onSuccess(String jsonString) {
                        JSONObject json = null;
                        try {
                            if (!TextUtils.isEmpty(jsonString)) {
                                json = new JSONObject(jsonString);
                            }
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                        }
                        if (json != null) {
                            // optInt returns 0 when code is missing, so such an envelope is
                            // reported as failure 0.
                            int code = json.optInt("code");
                            if (code == 200) {
                                LogUtil.d("ConfigRequest", "requestJson Success");
                                // optString returns an empty string when data is missing, which
                                // the callers treat as empty data.
                                String configData = json.optString("data");
                                callback.onSuccess(configData);
                            } else {
                                handleFailure(code);
                            }
                        } else {
                            handleFailure(-1);
                        }
                    }

                    @Override
                    public void onFail(int reason) {
                        handleFailure(reason);
                    }

                    private void handleFailure(int reason) {
                        LogUtil.d("ConfigRequest", "requestJson Fail: " + reason);
                        callback.onFail(reason);
                    }
                });
    }

    /**
     * Returns null if the file is missing or does not decrypt. It returns a default config if the
     * text decrypts but is not valid JSON or has no usable first ad_config object, and otherwise
     * the parsed first entry.
     */
    private AdUnitConfig getLocalAdUnit(Context context, String adUnitId) {
        LogUtil.d("ConfigRequest", "getLocalAdUnit");
        File adUnitFile = new File(getAdUnitPath(context, adUnitId));
        String encodedData = FileUtil.readFile(adUnitFile);
        if (!TextUtils.isEmpty(encodedData)) {
            String decodedData = decryptResponse(encodedData);
            if (!TextUtils.isEmpty(decodedData)) {
                LogUtil.d("ConfigRequest", "Has Local AdUnit Data");
                AdUnitConfig localAdUnitConfig = AdUnitConfig.createDefault(adUnitId);
                JSONObject json = null;
                try {
                    json = new JSONObject(decodedData);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    JSONArray adUnitArray = json.optJSONArray("ad_config");
                    if (adUnitArray != null && adUnitArray.length() > 0) {
                        JSONObject adUnitObj = adUnitArray.optJSONObject(0);
                        if (adUnitObj != null) {
                            localAdUnitConfig = AdUnitConfig.fromJson(adUnitObj);
                            LogUtil.d("ConfigRequest", "Parse Local AdUnit Success");
                        }
                    } else {
                        LogUtil.d("ConfigRequest", "Parse Local AdUnit Fail, adUnitArray Is Empty");
                    }
                }
                return localAdUnitConfig;
            } else {
                LogUtil.d("ConfigRequest", "Don't Has Local AdUnit");
            }
        }
        return null;
    }

    /**
     * A null payload is written as an empty file, which getLocalAdUnit treats as no local config
     * when it reads back empty.
     */
    private void saveAdUnitToLocal(Context context, String adUnitId, String encodedData) {
        logDebug("saveAdUnitToLocal: " + adUnitId);
        try {
            File local = new File(getAdUnitPath(context, adUnitId));
            if (local.exists()) {
                logDebug("Delete Old AdUnit File");
                local.delete();
            }
            logDebug("Save AdUnit To File");
            FileUtil.writeFile(encodedData != null ? encodedData : "", context.getFilesDir(),
                    getAdUnitFileName(adUnitId), false);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins getFilesDir() and the per-unit file name, matching the path saveAdUnitToLocal writes
     * to.
     */
    private String getAdUnitPath(Context context, String adUnitId) {
        String adUnitPath = context.getFilesDir().getAbsolutePath()
                .concat(File.separator).concat(getAdUnitFileName(adUnitId));
        logDebug("getAdUnitPath: " + adUnitPath);
        return adUnitPath;
    }

    /**
     * Empty body: every logDebug message, including URLs and request bodies, is discarded, while
     * the LogUtil.d calls still log.
     */
    private void logDebug(String message) {
    }

    /**
     * Gets the resulting config with status 1 for a valid local copy or a server success, 3 when
     * offline, or 13 when the request failed or returned bad data. from is "1" for server data,
     * "2" for a local file, and empty when config is null.
     */
    public interface GlobalCallback {
        void onResult(GlobalConfig config, int statusCode, String msg, String from);
    }

    /**
     * Uses the same status codes and from values as GlobalCallback; on codes 3 and 13 config is
     * null when no local ad unit file exists.
     */
    public interface AdUnitCallback {
        void onResult(@Nullable AdUnitConfig config, int statusCode, String msg, String from);
    }
}
