/*
 * Checks a configurable update server for a newer build of this app, offers it in a dialog,
 * downloads it and hands the verified file to the system installer through a content URI. The
 * download is a binary patch against the installed APK when the server lists a matching one, and
 * the full APK otherwise; either way the result must pass size, SHA-256, package name, version
 * code and signing-certificate checks. Checks start from explicit calls to fetchUpdateInfo or from
 * a background listener that reads a server-sent event stream. Static state is shared across these
 * paths: latestVersionCode suppresses repeated automatic prompts, and pendingInstall with
 * pendingView keeps an install waiting for the unknown-sources permission until resumeUpdates
 * runs. A running survey service is stopped before any download or install starts, network work
 * runs on named threads, and all view changes are posted to the UI thread.
 */
package app.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.miteria.survey.SurveyService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and nested types, and is never instantiated.
 */
public abstract class AppUpdater {
    /**
     * Sent as the X-RSSI-Client header by openUpdateConnection; volatile because updateUserAgent
     * rewrites it on the caller's thread while download threads read it.
     */
    public static volatile String userAgent = "RSSI-Survey/unknown";
    public static UpdatePushListener pushListener;
    /**
     * Highest version code already offered by an automatic check in this process;
     * shouldOfferVersion raises it so each version is auto-prompted at most once per process.
     */
    public static int latestVersionCode;
    /**
     * Set when the user is sent to the unknown-sources settings screen; resumeUpdates reads it
     * together with pendingView to continue the install on return.
     */
    public static boolean pendingInstall;
    public static TextView pendingView;

    /**
     * Public aliases for the methods below; the push listener reaches the shared logic through
     * channelQuery, shouldPrompt and startUpdate.
     */
    public static String channelQuery(Context context) {
        return buildChannelQuery(context);
    }

    public static boolean shouldPrompt(Context context, int versionCode, boolean manual, boolean mandatory) {
        return shouldOfferVersion(context, versionCode, manual, mandatory);
    }

    public static void startUpdate(Activity activity, TextView status, String server, JSONObject metadata) {
        startDownload(activity, status, server, metadata);
    }

    public static void checkUpdatesNow(Activity activity, TextView status) {
        checkUpdates(activity, status, true);
    }

    public static void checkUpdates(Activity activity, TextView status, boolean manual) {
        fetchUpdateInfo(activity, status, manual, buildChannelQuery(activity));
    }

    /**
     * On the internal channel the startup check is skipped entirely; otherwise the throwaway
     * TextView absorbs status text that nobody sees.
     */
    public static void checkUpdatesOnStart(Activity activity) {
        boolean internal = activity.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getBoolean("internalUpdates", false);
        if (!internal) checkUpdates(activity, new TextView(activity), false);
    }

    /**
     * Forces the internal channel for this check regardless of the preference, and treats it as
     * manual; the channel is passed on, so the download uses it too.
     */
    public static void checkInternalUpdates(Activity activity, TextView status) {
        fetchUpdateInfo(activity, status, true, "?channel=internal");
    }

    /**
     * Returns the query suffix appended to every update endpoint: "?channel=internal" when the
     * internalUpdates preference is set, else an empty string so the default channel is used.
     */
    public static String buildChannelQuery(Context context) {
        boolean internal = context.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getBoolean("internalUpdates", false);
        return internal ? "?channel=internal" : "";
    }

    /**
     * Fetches the update descriptor on a background thread, then on the UI thread does one of
     * three things: reports the app is current, shows a non-cancelable mandatory dialog, or shows
     * an optional dialog whose cancel paths record the version as ignored. Any failure, including
     * malformed JSON or a bad hash field, ends in the same generic failure status.
     */
    public static void fetchUpdateInfo(Activity activity, TextView status, boolean manual, String channel) {
        updateUserAgent(activity);
        status.setText(Localizer.translateStatic("正在检查更新…"));
        SharedPreferences preferences = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        final String server = preferences.getString("updateServer", "https://updates.example")
                .replaceAll("/$", "");
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                SampleSyncClient.validateServerUrl(server);
                connection = openUpdateConnection(server + "/api/app-update" + channel);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] chunk = new byte[1024];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        body.write(chunk, 0, read);
                        // Caps the descriptor at 16 KiB; a larger body aborts as a failed check
                        // instead of being parsed.
                        if (body.size() > 16 * 1024) throw new IOException();
                    }
                }
                JSONObject info = new JSONObject(body.toString("UTF-8"));
                int latest = info.getInt("versionCode");
                int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                if (latest <= current) {
                    activity.runOnUiThread(() -> status.setText(Localizer.translateStatic("当前已是最新版本")));
                    return;
                }
                // An update is mandatory when the server flags it or when the installed version is
                // below minVersionCode; e.g. current 5 with minVersionCode 7 forces the update
                // even though force is false.
                boolean force = info.optBoolean("force", false) || current < info.optInt("minVersionCode", 0);
                // Automatic checks silently drop versions already offered in this process or
                // ignored by the user; manual checks always pass.
                if (!shouldOfferVersion(activity, latest, manual, force)) return;
                String name = info.getString("versionName");
                // The hash must be 64 lowercase hex characters before any dialog appears;
                // uppercase or short values end as a failed check.
                if (!info.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException();
                if (force) {
                    activity.runOnUiThread(() -> {
                        // The check can finish after the activity is gone, so no dialog is shown
                        // on a finishing or destroyed activity.
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        status.setText(Localizer.translateStatic("必须更新到 ") + name);
                        new AlertDialog.Builder(activity)
                                .setTitle(Localizer.translateStatic("必须更新到 ") + name)
                                .setMessage(info.optString("notes", "") + Localizer.translateStatic("\n\n此版本为强制更新，更新后才能继续使用。"))
                                .setCancelable(false)
                                .setPositiveButton(Localizer.translateStatic("立即更新"), (dialog, which) ->
                                        downloadUpdate(activity, status, server, info, channel))
                                .show();
                    });
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    status.setText(Localizer.translateStatic("发现新版 ") + name);
                    new AlertDialog.Builder(activity)
                            .setTitle(Localizer.translateStatic("更新到 ") + name)
                            .setMessage(info.optString("notes", Localizer.translateStatic("安装新版会保留当前设置、许可和记录。")))
                            .setPositiveButton(Localizer.translateStatic("更新"), (dialog, which) ->
                                    downloadUpdate(activity, status, server, info, channel))
                            .setNegativeButton(Localizer.translateStatic("取消"), (dialog, which) ->
                                    activity.getSharedPreferences("config", Context.MODE_PRIVATE)
                                            .edit().putInt("ignoredUpdateVersion", latest).commit())
                            .setOnCancelListener(dialog -> activity.getSharedPreferences("config", Context.MODE_PRIVATE)
                                    .edit().putInt("ignoredUpdateVersion", latest).commit())
                            .show();
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> status.setText(Localizer.translateStatic("检查更新失败，请检查服务器连接")));
            } finally {
                // Runs on every path, including the early returns for an up-to-date app.
                if (connection != null) connection.disconnect();
            }
        }, "update-check").start();
    }

    /**
     * Synchronized because the check thread and the push listener thread both read and raise
     * latestVersionCode. A non-manual offer needs the version to be above latestVersionCode and,
     * unless forced, different from the ignored version. Example: with ignored 12 and latest 12,
     * an unforced check returns false; a forced one returns true once, and a second call with 12
     * returns false because latestVersionCode is now 12.
     */
    public static synchronized boolean shouldOfferVersion(Context context, int versionCode, boolean manual, boolean force) {
        if (manual) return true;
        SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        if ((force || preferences.getInt("ignoredUpdateVersion", -1) != versionCode) && versionCode > latestVersionCode) {
            latestVersionCode = versionCode;
            return true;
        }
        return false;
    }

    public static void startDownload(Activity activity, TextView status, String server, JSONObject info) {
        downloadUpdate(activity, status, server, info, buildChannelQuery(activity));
    }

    /**
     * If a survey is running or stopping, stops it first and re-enters itself afterwards. The
     * worker tries a patch, falls back to the full APK, verifies the result and renames it to
     * update/app.apk, which is the only file launchInstaller opens.
     */
    public static void downloadUpdate(Activity activity, TextView status, String server, JSONObject info, String channel) {
        updateUserAgent(activity);
        if (SurveyService.active || SurveyService.stopping) {
            stopSurveyThen(activity, status, () -> downloadUpdate(activity, status, server, info, channel));
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        status.setText(Localizer.translateStatic("正在下载更新…"));
        // Built on the calling thread before the worker starts, because the dialog is shown from
        // its constructor.
        DownloadDialog progress = new DownloadDialog(activity, info.optString("versionName"));
        new Thread(() -> {
            HttpURLConnection connection = null;
            File target = null;
            // stage names the current step so the catch block can say where a generic IOException
            // happened.
            String stage = Localizer.translateStatic("准备下载");
            try {
                File dir = new File(activity.getCacheDir(), "update");
                if (!dir.exists() && !dir.mkdirs()) throw new IOException();
                // Each attempt writes to a unique temporary file, so a failed or partial download
                // never replaces a previously verified app.apk.
                target = File.createTempFile("update-", ".apk", dir);
                long size = info.getLong("size");
                // The declared size must be between 1 byte and 50 MiB; it also bounds the
                // streaming loop below.
                if (size < 1 || size > 50 * 1024 * 1024) throw new IOException();
                String actualHash;
                long length;
                try {
                    stage = Localizer.translateStatic("下载差分更新");
                    actualHash = downloadPatch(activity, server, info, channel, target, progress);
                    // A null hash means no usable patch, so the full download runs; otherwise the
                    // patched file's length is checked against size just like a full download.
                    length = actualHash != null ? target.length() : 0;
                } catch (Exception patchError) {
                    // A failed patch falls back to downloading the full package
                    Log.w("RSSIUpdate", "patch update failed, downloading full package", patchError);
                    actualHash = null;
                    length = 0;
                }
                if (actualHash == null) {
                    stage = Localizer.translateStatic("连接升级服务器");
                    connection = openUpdateConnection(server + "/api/app-update/apk" + channel);
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    stage = Localizer.translateStatic("下载安装包");
                    // Resets the bar to 0 because a failed patch attempt may have advanced it.
                    progress.postProgress(0, size, false);
                    length = 0;
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(target)) {
                        byte[] chunk = new byte[8192];
                        int read;
                        long lastReport = 0;
                        while ((read = input.read(chunk)) != -1) {
                            length += read;
                            // Stops as soon as the stream exceeds the declared size instead of
                            // writing an unbounded file.
                            if (length > size) throw new IOException();
                            digest.update(chunk, 0, read);
                            output.write(chunk, 0, read);
                            long now = SystemClock.elapsedRealtime();
                            // Progress is posted at most about every 150 ms to limit UI-thread
                            // work, plus once exactly at completion so the bar reaches full.
                            if (now - lastReport >= 150 || length == size) {
                                progress.postProgress(length, size, false);
                                lastReport = now;
                            }
                        }
                    }
                    progress.postProgress(length, size, true);
                    StringBuilder actual = new StringBuilder();
                    // Formats each digest byte as two lowercase hex digits; b & 255 turns the
                    // signed byte into 0..255, e.g. -1 becomes "ff", matching the lowercase form
                    // required of the server hash.
                    for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 255));
                    actualHash = actual.toString();
                }
                stage = Localizer.translateStatic("校验文件完整性");
                // Both checks are needed: a truncated stream can still close normally, and a
                // full-length file can still differ in content.
                if (length != size || !info.getString("sha256").equals(actualHash)) {
                    throw new UpdateException(Localizer.translateStatic("安装包下载不完整，请重新检查更新"));
                }
                stage = Localizer.translateStatic("解析应用签名");
                // On API 28+ both flags are requested so that signingInfo is filled while the
                // legacy signatures array stays available to signatureHashes.
                int signatureFlags = Build.VERSION.SDK_INT >= 28
                        ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                        : PackageManager.GET_SIGNATURES;
                PackageInfo downloaded = activity.getPackageManager()
                        .getPackageArchiveInfo(target.getAbsolutePath(), signatureFlags);
                PackageInfo current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), signatureFlags);
                if (downloaded == null) {
                    throw new UpdateException(Localizer.translateStatic("系统无法解析安装包"));
                }
                if (!activity.getPackageName().equals(downloaded.packageName)) {
                    throw new UpdateException(Localizer.translateStatic("安装包应用不匹配"));
                }
                // The archive must carry exactly the advertised version code and be newer than the
                // installed one, so an older or mismatched build is rejected before install.
                if (downloaded.versionCode != info.getInt("versionCode")
                        || downloaded.versionCode <= current.versionCode) {
                    throw new UpdateException(Localizer.translateStatic("发布版本信息不匹配，请重新检查更新"));
                }
                if (!signaturesMatch(downloaded, current)) {
                    throw new UpdateException(Localizer.translateStatic("安装包签名与本机应用不一致"));
                }
                stage = Localizer.translateStatic("保存已校验安装包");
                File pkg = new File(dir, "app.apk");
                // The old verified APK is removed first because File.renameTo can fail when the
                // destination already exists.
                if (pkg.exists() && !pkg.delete()) throw new IOException();
                if (!target.renameTo(pkg)) throw new IOException();
                activity.runOnUiThread(() -> {
                    // The progress dialog is closed before the activity check so it does not
                    // linger.
                    progress.dismiss();
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    try {
                        status.setText(Localizer.translateStatic("更新已校验，请确认系统安装"));
                        // Without the install-unknown-apps permission the user is sent to
                        // settings; pendingInstall and pendingView let resumeUpdates continue the
                        // install when the activity resumes.
                        if (!activity.getPackageManager().canRequestPackageInstalls()) {
                            new AlertDialog.Builder(activity)
                                    .setTitle(Localizer.translateStatic("允许安装更新"))
                                    .setMessage(Localizer.translateStatic("请在系统设置中允许此应用安装更新，返回后将自动继续安装。"))
                                    .setPositiveButton(Localizer.translateStatic("前往设置"), (dialog, which) -> {
                                        pendingInstall = true;
                                        pendingView = status;
                                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:" + activity.getPackageName())));
                                    })
                                    .setNegativeButton(Localizer.translateStatic("取消"), null)
                                    .show();
                            return;
                        }
                        launchInstaller(activity, status);
                    } catch (Exception error) {
                        Log.e("RSSIUpdate", "Open installer failed", error);
                        status.setText(Localizer.translateStatic("打开系统安装失败，请重试更新"));
                    }
                });
            } catch (Exception error) {
                // Removes the partial or unverified temporary file; an earlier verified app.apk is
                // left untouched.
                if (target != null) target.delete();
                Log.e("RSSIUpdate", stage + " failed", error);
                // UpdateException messages are already worded for the user and are shown as is;
                // any other error is reported by the stage it happened in.
                final String failureMessage = error instanceof UpdateException && error.getMessage() != null
                        ? error.getMessage() : stage + Localizer.translateStatic("失败，请重试");
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    status.setText(Localizer.translateStatic("更新失败：") + failureMessage);
                });
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "update-download").start();
    }

    /**
     * Returns null when no patch applies, so the caller falls back to the full APK. It hashes the
     * installed APK and picks the listed patch whose from field equals that hash (the last match
     * wins). The patch is downloaded to update.rsdp beside the target under the same size and hash
     * limits as the full download. The result of PatchApplier.applyPatch is returned, and the
     * caller compares it with the release SHA-256.
     */
    public static String downloadPatch(Activity activity, String server, JSONObject info, String channel,
                                       File target, DownloadDialog progress) throws IOException,
            NoSuchAlgorithmException, JSONException {
        JSONArray patches = info.optJSONArray("patches");
        if (patches == null || patches.length() == 0) return null;
        File base = new File(activity.getApplicationInfo().sourceDir);
        String baseHash = PatchApplier.sha256OfFile(base);
        JSONObject chosen = null;
        for (int index = 0; index < patches.length(); index++) {
            JSONObject candidate = patches.optJSONObject(index);
            if (candidate != null && baseHash.equals(candidate.optString("from"))) chosen = candidate;
        }
        if (chosen == null) return null;
        long size = chosen.getLong("size");
        String expected = chosen.getString("sha256");
        // An invalid size or hash in the chosen entry means no patch rather than an error.
        if (size < 1 || size > 50 * 1024 * 1024 || !expected.matches("[a-f0-9]{64}")) return null;
        File patch = new File(target.getParentFile(), "update.rsdp");
        // Merges the channel into the existing query string: "?channel=internal" becomes
        // "&channel=internal", and an empty channel adds nothing.
        HttpURLConnection connection = openUpdateConnection(server + "/api/app-update/patch?from=" + baseHash
                + (channel.isEmpty() ? "" : '&' + channel.substring(1)));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            progress.postProgress(0, size, false);
            long total = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(patch)) {
                byte[] chunk = new byte[8192];
                int read;
                long lastReport = 0;
                while ((read = input.read(chunk)) != -1) {
                    total += read;
                    if (total > size) throw new IOException();
                    digest.update(chunk, 0, read);
                    output.write(chunk, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastReport >= 150 || total == size) {
                        progress.postProgress(total, size, false);
                        lastReport = now;
                    }
                }
            }
            progress.postProgress(total, size, true);
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
            if (total != size || !expected.equals(actual.toString())) {
                // Throwing here lets downloadUpdate's catch fall back to the full package.
                throw new UpdateException(Localizer.translateStatic("差分包下载不完整"));
            }
            Log.i("RSSIUpdate", "patch " + size + " bytes from version "
                    + chosen.optInt("fromVersionCode") + " instead of " + info.optLong("size"));
            return PatchApplier.applyPatch(base, baseHash, patch, target);
        } finally {
            connection.disconnect();
            // The patch file is deleted whether or not applying it succeeded; only the target
            // keeps the result.
            patch.delete();
        }
    }

    /**
     * Expects a verified update/app.apk saved by downloadUpdate. The file is exposed through the
     * app's ".updates" content authority with a read grant, and the ClipData carries that grant
     * along with the installer intent.
     */
    public static void launchInstaller(Activity activity, TextView status) {
        try {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (SurveyService.active || SurveyService.stopping) {
                stopSurveyThen(activity, status, () -> launchInstaller(activity, status));
            } else {
                File pkg = new File(activity.getCacheDir(), "update/app.apk");
                if (!pkg.isFile() || pkg.length() == 0) {
                    throw new UpdateException(Localizer.translateStatic("已下载安装包不可用，请重新检查更新"));
                }
                Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/app.apk");
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setClipData(ClipData.newRawUri(Localizer.translateStatic("应用更新"), uri));
                activity.startActivity(intent);
                pendingInstall = false;
                pendingView = null;
                status.setText(Localizer.translateStatic("已打开系统安装页面，请确认安装"));
            }
        } catch (Exception error) {
            Log.e("RSSIUpdate", "Launch package installer failed", error);
            status.setText(Localizer.translateStatic("无法打开系统安装，请检查安装权限后重试"));
        }
    }

    public static void stopSurveyThen(Activity activity, TextView status, Runnable action) {
        status.setText(Localizer.translateStatic("正在停止运行并保存数据…"));
        activity.stopService(new Intent(activity, SurveyService.class));
        Handler handler = new Handler(Looper.getMainLooper());
        long started = SystemClock.elapsedRealtime();
        // Poll until the survey service has stopped, giving up after ten seconds
        handler.post(new Runnable() {
            @Override public void run() {
                if (activity.isFinishing()) return;
                if (SurveyService.active || SurveyService.stopping) {
                    if (SystemClock.elapsedRealtime() - started > 10_000) {
                        status.setText(Localizer.translateStatic("停止运行尚未完成，请稍后重试更新"));
                        return;
                    }
                    handler.postDelayed(this, 100);
                } else {
                    action.run();
                }
            }
        });
    }

    /**
     * Redirects are not followed, so a 3xx answer counts as non-200 and fails. Reading the
     * response code performs the request, so callers get either a connected stream or an
     * IOException with the connection already closed.
     */
    public static HttpURLConnection openUpdateConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("X-RSSI-Client", userAgent);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        if (connection.getResponseCode() != 200) {
            connection.disconnect();
            throw new IOException();
        }
        return connection;
    }

    /**
     * Returns the Base64 SHA-256 digests of the APK content signers, taken from signingInfo on API
     * 28+ and from the legacy signatures array otherwise. An empty result throws, so two empty
     * sets never compare as a match.
     */
    public static Set signatureHashes(PackageInfo info) throws UpdateException, NoSuchAlgorithmException {
        Set certificates = new HashSet();
        Signature[] signatures = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signatures == null || signatures.length == 0) {
            throw new UpdateException(Localizer.translateStatic("系统未返回应用签名，无法校验更新"));
        }
        for (Signature signature : signatures) {
            certificates.add(Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()), Base64.NO_WRAP));
        }
        return certificates;
    }

    /**
     * Exact equality of the two signer sets is the normal case; rotation is tried only after it
     * fails.
     */
    public static boolean signaturesMatch(PackageInfo downloaded, PackageInfo current)
            throws UpdateException, NoSuchAlgorithmException {
        Set currentSignatures = signatureHashes(current);
        if (signatureHashes(downloaded).equals(currentSignatures)) return true;
        // A rotated signing key is accepted when its certificate history contains the current signers
        if (Build.VERSION.SDK_INT < 28 || downloaded.signingInfo == null
                || downloaded.signingInfo.hasMultipleSigners()) return false;
        Signature[] lineage = downloaded.signingInfo.getSigningCertificateHistory();
        if (lineage == null || lineage.length < 2) return false;
        Set history = new HashSet();
        for (Signature signature : lineage) {
            history.add(Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()), Base64.NO_WRAP));
        }
        return history.containsAll(currentSignatures);
    }

    /**
     * Marks errors whose message is meant for the user; downloadUpdate shows that message verbatim
     * instead of the stage name.
     */
    public static final class UpdateException extends IOException {
        public UpdateException(String message) {
            super(message);
        }
    }

    /**
     * Continues an install that waited for the permission, then starts or stops the push listener
     * to match the internalUpdates setting, keeping at most one listener in the process.
     */
    public static void resumeUpdates(Activity activity) {
        if (pendingInstall && activity.getPackageManager().canRequestPackageInstalls()) {
            // Flags are cleared before launching so a repeated resume does not open the installer
            // twice.
            pendingInstall = false;
            TextView status = pendingView;
            pendingView = null;
            if (status != null) launchInstaller(activity, status);
        }
        if (!activity.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getBoolean("internalUpdates", false)) {
            if (pushListener == null) {
                pushListener = new UpdatePushListener(activity);
                pushListener.start();
            }
        } else if (pushListener != null) {
            pushListener.close();
            pushListener = null;
        }
    }

    /**
     * Closes and forgets the listener so a later resumeUpdates can start a fresh one.
     */
    public static void stopPushListener() {
        if (pushListener != null) {
            pushListener.close();
            pushListener = null;
        }
    }

    /**
     * Holds the activity weakly so the background thread does not keep it alive, and the loop ends
     * once the activity is collected. running and connection are volatile because close() runs on
     * another thread.
     */
    public static final class UpdatePushListener implements AutoCloseable {
        public final WeakReference<Activity> activityRef;
        public volatile boolean running = true;
        public volatile HttpURLConnection connection;
        public Thread thread;

        public UpdatePushListener(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void start() {
            thread = new Thread(this::listen, "app-update-push");
            thread.start();
        }

        // Reads server-sent update events, reconnecting after a pause when the stream ends or fails
        public void listen() {
            while (running) {
                try {
                    Activity activity = activityRef.get();
                    if (activity == null) break;
                    String server = activity.getSharedPreferences("config", Context.MODE_PRIVATE)
                            .getString("updateServer", "https://updates.example").replaceAll("/$", "");
                    SampleSyncClient.validateServerUrl(server);
                    connection = (HttpURLConnection) new URL(server + "/api/app-update/events"
                            + channelQuery(activity)).openConnection();
                    connection.setConnectTimeout(5000);
                    // The 45 s read timeout ends a silent stream with an exception, which leads to
                    // the pause and a reconnect.
                    connection.setReadTimeout(45000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept", "text/event-stream");
                    if (connection.getResponseCode() != 200) throw new IOException();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                            connection.getInputStream(), "UTF-8"))) {
                        String line;
                        while (running && (line = reader.readLine()) != null) {
                            // Only single-line "data: " events are parsed; other event fields,
                            // blank lines and lines over 16 KiB are skipped.
                            if (!line.startsWith("data: ") || line.length() > 16 * 1024) continue;
                            // A malformed event throws and ends the current connection, not just
                            // the line; the loop reconnects after the pause.
                            JSONObject info = new JSONObject(line.substring(6));
                            int latest = info.getInt("versionCode");
                            int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                            boolean force = info.optBoolean("force", false)
                                    || current < info.optInt("minVersionCode", 0);
                            // Uses the same newer-than-installed and shouldOfferVersion gate as
                            // fetchUpdateInfo, so one version is not auto-prompted twice in a
                            // process from both paths.
                            if (latest <= current || !shouldPrompt(activity, latest, false, force)) continue;
                            activity.runOnUiThread(() -> showUpdatePrompt(activity, force, info, server, latest));
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) connection.disconnect();
                }
                // A closed listener exits at once instead of sleeping; otherwise the loop waits 15
                // s before reconnecting, and close() interrupts that sleep.
                if (!running) break;
                try { Thread.sleep(15_000); } catch (InterruptedException ignored) {}
            }
        }

        /**
         * Runs on the UI thread. The update button opens a second dialog holding a fresh status
         * TextView and starts the download, which reports into that view. A forced update cannot
         * be dismissed; an optional one records the version as ignored on cancel, as
         * fetchUpdateInfo does.
         */
        public final void showUpdatePrompt(Activity activity, boolean force, JSONObject info, String server, int latest) {
            if (!running || activity.isFinishing()) return;
            TextView status = new TextView(activity);
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setTitle((force ? Localizer.translateStatic("必须更新到 ") : Localizer.translateStatic("发现新版 "))
                            + info.optString("versionName"))
                    .setMessage(info.optString("notes", Localizer.translateStatic("有新的应用更新。")) + (force
                            ? Localizer.translateStatic("\n\n此版本为强制更新，更新后才能继续使用。") : ""))
                    .setPositiveButton(Localizer.translateStatic(force ? "立即更新" : "更新"), (ignored, which) -> {
                        LinearLayout layout = new LinearLayout(activity);
                        layout.setPadding(32, 24, 32, 24);
                        layout.addView(status);
                        new AlertDialog.Builder(activity).setTitle(Localizer.translateStatic("在线升级")).setView(layout)
                                .setPositiveButton(Localizer.translateStatic("关闭"), null).show();
                        startUpdate(activity, status, server, info);
                    });
            if (force) dialog.setCancelable(false);
            else dialog.setNegativeButton(Localizer.translateStatic("取消"), (ignored, which) ->
                            activity.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                                    .putInt("ignoredUpdateVersion", latest).commit())
                    .setOnCancelListener(ignored -> activity.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                            .putInt("ignoredUpdateVersion", latest).commit());
            dialog.show();
        }

        /**
         * Stops the listener from any thread: disconnecting aborts a blocking read, and the
         * interrupt wakes the reconnect sleep.
         */
        @Override
        public void close() {
            running = false;
            if (connection != null) connection.disconnect();
            if (thread != null) thread.interrupt();
        }
    }

    /**
     * Builds the header value from the app version and device; every character outside printable
     * ASCII 0x20–0x7E becomes '?', e.g. a non-Latin model name turns into question marks. A failed
     * version lookup keeps "unknown".
     */
    public static void updateUserAgent(Context context) {
        String version = "unknown";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        userAgent = ("RSSI-Survey/" + version + "; " + Build.MANUFACTURER + " "
                + Build.MODEL + "; Android " + Build.VERSION.RELEASE)
                .replaceAll("[^\\x20-\\x7e]", "?");
    }

    /**
     * Non-cancelable progress dialog for a running download. It is created and shown in the
     * constructor, and the download thread updates it only through postProgress.
     */
    public static final class DownloadDialog {
        public final Activity activity;
        public final AlertDialog dialog;
        public final ProgressBar progressBar;
        public final TextView messageView;
        public boolean cancelled;

        public DownloadDialog(Activity activity, String versionName) {
            this.activity = activity;
            float density = activity.getResources().getDisplayMetrics().density;
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding((int) (24 * density), (int) (16 * density),
                    (int) (24 * density), (int) (20 * density));
            messageView = new TextView(activity);
            messageView.setText(Localizer.translateStatic("正在连接升级服务器…"));
            messageView.setTextSize(14);
            messageView.setTextColor(0xFF284558);
            content.addView(messageView);
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            // The bar runs from 0 to 1000 for per-mille resolution and stays indeterminate until
            // the first progress report.
            progressBar.setMax(1000);
            progressBar.setIndeterminate(true);
            progressBar.setProgressTintList(ColorStateList.valueOf(0xFF008B7D));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (16 * density));
            params.topMargin = (int) (12 * density);
            content.addView(progressBar, params);
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(Localizer.translateStatic("下载更新 ") + versionName)
                    .setView(content).setCancelable(false).create();
            dialog.show();
        }

        public void postProgress(long current, long total, boolean verifying) {
            activity.runOnUiThread(() -> updateProgress(current, total, verifying));
        }

        public final void updateProgress(long current, long total, boolean verifying) {
            // dismiss sets cancelled, so progress callbacks still queued after the dialog closes
            // are ignored.
            if (cancelled || activity.isFinishing() || activity.isDestroyed()) return;
            progressBar.setIndeterminate(false);
            // total is at least 1 because both callers check size first. Example: 3 MiB of 12 MiB
            // gives 250, shown as 25% and 3.00 / 12.00 MB; the min caps the bar at 1000.
            progressBar.setProgress((int) Math.min(1000, current * 1000 / total));
            messageView.setText(verifying ? Localizer.translateStatic("下载完成，正在校验文件及应用签名…")
                    : String.format(Locale.CHINA, "%d%%  ·  %.2f / %.2f MB",
                    current * 100 / total, current / 1048576.0, total / 1048576.0));
        }

        /**
         * Safe to call more than once; the catch covers dismissing after the activity's window is
         * gone.
         */
        public void dismiss() {
            cancelled = true;
            try { if (dialog.isShowing()) dialog.dismiss(); } catch (IllegalArgumentException ignored) {}
        }
    }
}
