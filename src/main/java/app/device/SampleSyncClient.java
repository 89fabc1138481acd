/*
 * Pushes locally stored signal-strength samples to an ingest endpoint by HTTP POST, in batches of
 * up to 100 rows ordered by id. There are two paths. uploadRange is a one-shot manual push for a
 * time window that returns a message string. uploadBatch resumes from a progress key kept per
 * server URL and station in the "config" preferences, and moves that key forward only after the
 * server lists every sent sample id as accepted. Each client owns a single-thread scheduled
 * executor: startScheduledUpload repeats uploadUntilCaughtUp, and close cancels that schedule and
 * queues one final drain. The volatile finished flag is shared by these tasks and stops further
 * batches and status writes.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;

import cn.miteria.survey.CoverageDatabase;
import cn.miteria.survey.SurveyService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Upload work runs on the instance's own executor thread, while close may be called from another
 * thread, so the shared flags are volatile and close is synchronized.
 */
public final class SampleSyncClient implements AutoCloseable {
    /**
     * The address that retired addresses are rewritten to by resolveServerUrl and
     * resolveAccountServerUrl.
     */
    private static final String DEFAULT_SERVER_URL = "https://rssi.survey-vendor.example";

    // Replaces a retired server URL with the default one, carrying over the larger sync progress.
    public static String resolveServerUrl(SharedPreferences prefs) {
        String configured = prefs.getString("serverUrl", DEFAULT_SERVER_URL);
        if (!isFixedServerUrl(configured)) return configured;
        String station = prefs.getString("station", "android-survey");
        String oldKey = "synced:" + configured + ":" + station;
        String newKey = "synced:" + DEFAULT_SERVER_URL + ":" + station;
        // Example: if the retired key holds 500 and the default key holds 300, the default key
        // becomes 500, so uploads resume after id 500 instead of resending rows 301 to 500.
        long migrated = Math.max(prefs.getLong(oldKey, 0), prefs.getLong(newKey, 0));
        // apply writes in the background, so the returned URL is what callers should use instead
        // of reading the preference again.
        prefs.edit().putLong(newKey, migrated)
                .putString("serverUrl", DEFAULT_SERVER_URL)
                .apply();
        return DEFAULT_SERVER_URL;
    }

    public static boolean isFixedServerUrl(String value) {
        // Trailing slashes are stripped before matching, and the match ignores case; an optional
        // port is allowed only on the numeric address.
        return value != null && value.replaceAll("/+$", "")
                .matches("(?i)https?://(10\\.0\\.0\\.6(:\\d+)?|(license|updates|sync)\\.survey-vendor\\.example)");
    }

    /**
     * Manual push of samples whose time_ms lies inclusively between fromMs and toMs, skipping
     * soft-deleted rows and sessions starting with "demo-". It neither reads nor writes the stored
     * sync progress, never throws, and calls progress after each acknowledged batch.
     */
    public static String uploadRange(Context context, long fromMs, long toMs, Consumer<String> progress) {
        try (CoverageDatabase coverage = new CoverageDatabase(context)) {
            // Declared outside the inner try so the catch block can report how many rows were
            // confirmed before the failure.
            int uploaded = 0;
            try {
                SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                String serverUrl = resolveServerUrl(prefs);
                String station = prefs.getString("station", "android-survey");
                // Throws a plain Exception for a malformed address or a public non-HTTPS one; the
                // catch below then shows the generic network hint, because that message is used
                // only for IOException.
                validateServerUrl(serverUrl);
                String token = "";
                // A decryption failure leaves the token empty, so it is reported the same way as a
                // missing token.
                try { token = SecureAuthStore.decrypt(context, "syncToken"); }
                catch (Exception ignored) {}
                if (token.isEmpty()) return "尚未设置服务器采集令牌：请在设置中「从服务器获取」或「粘贴导入」令牌";
                long total;
                // The count serves only as the progress denominator; rows added after counting can
                // push uploaded past total.
                try (Cursor c = coverage.getReadableDatabase().rawQuery("SELECT count(*) FROM samples WHERE"
                        + " deleted_ms IS NULL AND session NOT LIKE 'demo-%' AND time_ms BETWEEN ? AND ?",
                        new String[]{String.valueOf(fromMs), String.valueOf(toMs)})) {
                    c.moveToFirst();
                    total = c.getLong(0);
                }
                if (total == 0) return "所选时间段没有可推送的记录";
                int inserted = 0;
                int duplicates = 0;
                boolean reportsInsertCount = true;
                // Each query starts after the largest id seen so far, so successive batches never
                // overlap.
                long lastId = 0;
                while (true) {
                    JSONArray rows = new JSONArray();
                    List<String> sampleIds = new ArrayList<>();
                    try (Cursor c = coverage.getReadableDatabase().rawQuery("SELECT id,time_ms,session,radio_id,rssi,lat,lon,gps_age_ms,direction FROM samples WHERE id>? AND"
                            + " deleted_ms IS NULL AND session NOT LIKE 'demo-%' AND time_ms BETWEEN ? AND ?"
                            + " ORDER BY id LIMIT 100", new String[]{String.valueOf(lastId), String.valueOf(fromMs), String.valueOf(toMs)})) {
                        while (c.moveToNext()) {
                            lastId = c.getLong(0);
                            // A name-based UUID built from the device fingerprint, the session and
                            // the row id, so resending the same row produces the same sample_id
                            // and the server can count it as a duplicate.
                            String sampleId = UUID.nameUUIDFromBytes((SecureAuthStore.deviceFingerprint(context) + ":" + c.getString(2) + ":" + lastId)
                                    .getBytes(StandardCharsets.UTF_8)).toString();
                            sampleIds.add(sampleId);
                            // A fix is counted only when both latitude and longitude are non-null.
                            boolean hasLocation = !c.isNull(5) && !c.isNull(6);
                            JSONObject sample = new JSONObject();
                            sample.put("sample_id", sampleId);
                            sample.put("time", Instant.ofEpochMilli(c.getLong(1)).toString());
                            sample.put("radio_id", c.getInt(3));
                            sample.put("rssi_dbm", c.isNull(4) ? JSONObject.NULL : c.getDouble(4));
                            sample.put("latitude", hasLocation ? c.getDouble(5) : JSONObject.NULL);
                            sample.put("longitude", hasLocation ? c.getDouble(6) : JSONObject.NULL);
                            // A null or negative age is sent as null; otherwise it is converted to
                            // seconds, so 2500 ms becomes 2.5.
                            sample.put("gps_age_s", c.isNull(7) || c.getLong(7) < 0 ? JSONObject.NULL : c.getLong(7) / 1000.0);
                            // The fix time is the sample time minus the fix age. Example: a sample
                            // at 10000 ms with age 2500 gives a gps_time of 7500 ms.
                            sample.put("gps_time", hasLocation ? Instant.ofEpochMilli(c.getLong(1) - c.getLong(7)).toString() : JSONObject.NULL);
                            sample.put("gps_status", hasLocation ? "valid" : "no_fix");
                            sample.put("rssi_raw", "");
                            sample.put("direction", c.isNull(8) ? JSONObject.NULL : c.getString(8));
                            rows.put(sample);
                        }
                    }
                    // An empty page is the normal end of the loop.
                    if (sampleIds.isEmpty()) break;
                    JSONObject payload = new JSONObject();
                    JSONObject record = new JSONObject();
                    // Manual uploads send only a minimal state record, with no live radio fields.
                    record.put("connection", "manual_upload");
                    record.put("alias", "安卓采集 · " + Build.MODEL);
                    payload.put("station", station);
                    payload.put("state", record);
                    payload.put("samples", rows);
                    payload.put("sent_ms", System.currentTimeMillis());
                    byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl.replaceAll("/$", "") + "/api/ingest").openConnection();
                    try {
                        // Redirects are not followed, so a 3xx response lands in the non-200
                        // branch below.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(10_000);
                        connection.setReadTimeout(20_000);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                        connection.setDoOutput(true);
                        // Fixed-length mode sends the body with a Content-Length header instead of
                        // chunked encoding.
                        connection.setFixedLengthStreamingMode(body.length);
                        try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                        int status = connection.getResponseCode();
                        // A 401 gets its own message; other statuses try to add the server's
                        // "error" text.
                        if (status == 401) throw new IOException("采集令牌与采集站不匹配");
                        if (status != 200) {
                            String error = "";
                            try (InputStream errors = connection.getErrorStream()) {
                                if (errors != null) {
                                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                                    byte[] buffer = new byte[512];
                                    int count;
                                    // Reading stops once about 4 KB have been collected, because
                                    // the size is checked before each write. Any read or JSON
                                    // parse failure is swallowed, leaving only the status in the
                                    // message.
                                    while ((count = errors.read(buffer)) != -1 && response.size() < 4096) {
                                        response.write(buffer, 0, count);
                                    }
                                    error = new JSONObject(response.toString("UTF-8")).optString("error", "");
                                }
                            } catch (Exception ignored) {}
                            throw new IOException("服务器响应 " + status + (error.isEmpty() ? "" : "（" + error + "）"));
                        }
                        ByteArrayOutputStream response = new ByteArrayOutputStream();
                        int count;
                        byte[] buffer = new byte[1024];
                        try (InputStream input = connection.getInputStream()) {
                            while ((count = input.read(buffer)) != -1) {
                                response.write(buffer, 0, count);
                                // A success body larger than 64 KiB aborts the batch.
                                if (response.size() > 65536) throw new IOException("响应过大");
                            }
                        }
                        JSONObject result = new JSONObject(response.toString("UTF-8"));
                        JSONArray accepted = result.getJSONArray("accepted");
                        Set<String> acceptedIds = new HashSet<>();
                        for (int i = 0; i < accepted.length(); i++) acceptedIds.add(accepted.getString(i));
                        // A batch counts as uploaded only when every sent id appears in accepted;
                        // extra ids in the reply are ignored.
                        if (!acceptedIds.containsAll(sampleIds)) throw new IOException("服务器未确认全部记录");
                        // Insert and duplicate totals are summed only while the server reports
                        // them. If any reply lacks "inserted", the final message just says the
                        // rows were confirmed.
                        if (result.has("inserted")) {
                            inserted += result.getInt("inserted");
                            duplicates += result.optInt("duplicates");
                        } else {
                            reportsInsertCount = false;
                        }
                    } finally {
                        // Runs on every exit from the request, including exceptions.
                        connection.disconnect();
                    }
                    uploaded += sampleIds.size();
                    progress.accept("正在推送 " + uploaded + " / " + total + " 条…");
                }
                return "推送完成（采集站 " + station + "）：共 " + uploaded + " 条" + (reportsInsertCount
                        ? "；服务器新增 " + inserted + " 条，跳过重复 " + duplicates + " 条" : "，服务器已确认");
            } catch (Exception error) {
                // IOException messages are the user-facing texts thrown above; JSON, URI and other
                // errors get the generic network hint.
                return "推送中断：已推送 " + uploaded + " 条。" + (error instanceof IOException && error.getMessage() != null ? error.getMessage() : "请检查网络和服务器设置") + "。可再次推送，重复数据会自动跳过。";
            }
        }
    }

    public final Context appContext;
    /**
     * A single thread means scheduled uploads and the final drain never run at the same time.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set only by startScheduledUpload; close cancels it.
     */
    public ScheduledFuture<?> scheduledTask;
    /**
     * Once true, uploadBatch returns early or skips saving progress and writing status.
     */
    public volatile boolean finished;
    /**
     * Read and written only inside synchronized close.
     */
    public boolean closed;
    /**
     * The in-flight request, published for other threads and cleared in uploadBatch's finally
     * block.
     */
    public volatile HttpURLConnection activeConnection;
    /**
     * The number of rows acknowledged by the latest uploadBatch call. It is reset to 0 at the
     * start of each call, so it stays 0 on any failure.
     */
    public volatile int lastBatchSize;

    public SampleSyncClient(Context context) {
        // Keeps the application context rather than the caller's context.
        appContext = context.getApplicationContext();
    }

    // Uploads batches until the stored progress stops moving, a batch fails or a survey starts.
    public static void startAutoSync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Does nothing when sync is disabled or a survey is running.
        if (!prefs.getBoolean("syncEnabled", false) || SurveyService.active) return;
        SampleSyncClient client = new SampleSyncClient(context);
        // Uses a fresh client's executor. The loop stops when a pass leaves progress unchanged.
        // Example: progress 0 moves to 100, the next pass reads 100 and uploads again, and if
        // nothing new is acknowledged the third read equals 100 and the loop breaks.
        client.executor.execute(() -> {
            try {
                String syncKey = "synced:" + resolveServerUrl(prefs) + ":" + prefs.getString("station", "android-survey");
                long previousProgress = -1;
                while (!client.finished) {
                    long currentProgress = prefs.getLong(syncKey, 0);
                    if (currentProgress == previousProgress) break;
                    client.uploadBatch();
                    // Relies on the failure marker that uploadBatch writes into syncStatus.
                    if (SurveyService.syncStatus.contains("失败") || SurveyService.active) break;
                    previousProgress = currentProgress;
                }
            } finally {
                client.finished = true;
                // Runs even if an upload throws, so the executor thread can end.
                client.executor.shutdown();
            }
        });
    }

    public static void validateServerUrl(String value) throws Exception {
        URI parsed = new URI(value);
        String host = parsed.getHost();
        if (host == null || parsed.getUserInfo() != null
                || parsed.getQuery() != null || parsed.getFragment() != null
                || parsed.getPath() != null && !parsed.getPath().isEmpty() && !parsed.getPath().equals("/")) {
            throw new Exception("服务器地址应为协议、主机和端口");
        }
        boolean privateHttp = "http".equals(parsed.getScheme()) && (host.equals("localhost")
                || host.equals("127.0.0.1")
                || host.matches("10\\.[0-9]+\\.[0-9]+\\.[0-9]+")
                || host.matches("192\\.168\\.[0-9]+\\.[0-9]+")
                || host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\.[0-9]+\\.[0-9]+"));
        if (!"https".equals(parsed.getScheme()) && !privateHttp) {
            throw new Exception("公网服务器需要HTTPS；HTTP仅用于内网地址");
        }
    }

    public static String resolveAccountServerUrl(SharedPreferences prefs) {
        // The default argument is always evaluated, so this call runs resolveServerUrl and may
        // rewrite preferences even when accountServerUrl is set.
        String configured = prefs.getString("accountServerUrl", resolveServerUrl(prefs));
        return isFixedServerUrl(configured) ? DEFAULT_SERVER_URL : configured.replaceAll("/+$", "");
    }

    /**
     * The final drain queued by close; finished is set even if draining throws, so later runs
     * stop.
     */
    public final void finishAfterUpload() {
        try {
            uploadUntilCaughtUp();
        } finally {
            finished = true;
        }
    }

    public void startScheduledUpload() {
        // When sync is disabled the executor is shut down at once, so a later close sees
        // isShutdown and only marks the client finished.
        if (!appContext.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("syncEnabled", false)) {
            SurveyService.syncStatus = "服务器同步：未启用";
            executor.shutdown();
            return;
        }
        SurveyService.syncStatus = "服务器同步：每1秒上传，停止时立即上传";
        // With a fixed delay, each run starts 1 s after the previous one returns, so a long drain
        // is never overlapped.
        scheduledTask = executor.scheduleWithFixedDelay(this::uploadUntilCaughtUp,
                0, 1, TimeUnit.SECONDS);
    }

    /**
     * Sends up to 100 rows after the stored progress id, with no time filter, together with a
     * snapshot of the live radio state. A request is posted even when no rows are pending.
     * Progress is committed only after every row is accepted and while not finished. Errors are
     * never thrown; they are written to syncStatus.
     */
    public final void uploadBatch() {
        // Reset first so any early return or failure reads as 0 and ends uploadUntilCaughtUp.
        lastBatchSize = 0;
        if (finished) return;
        try (CoverageDatabase coverage = new CoverageDatabase(appContext)) {
            SharedPreferences prefs = appContext.getSharedPreferences("config", Context.MODE_PRIVATE);
            String serverUrl = resolveServerUrl(prefs);
            String station = prefs.getString("station", "android-survey");
            validateServerUrl(serverUrl);
            // The key includes the URL and the station, so changing either starts that pair from
            // id 0.
            String syncKey = "synced:" + serverUrl + ":" + station;
            long lastId = prefs.getLong(syncKey, 0);
            JSONArray rows = new JSONArray();
            List<String> sampleIds = new ArrayList<>();
            try (Cursor c = coverage.getReadableDatabase().rawQuery(
                    "SELECT id,time_ms,session,radio_id,rssi,lat,lon,gps_age_ms,direction FROM samples WHERE id>? AND"
                            + " deleted_ms IS NULL AND session NOT LIKE 'demo-%' ORDER BY id LIMIT 100",
                    new String[]{String.valueOf(lastId)})) {
                while (c.moveToNext()) {
                    lastId = c.getLong(0);
                    String sampleId = UUID.nameUUIDFromBytes((SecureAuthStore.deviceFingerprint(appContext)
                            + ":" + c.getString(2) + ":" + lastId)
                            .getBytes(StandardCharsets.UTF_8)).toString();
                    sampleIds.add(sampleId);
                    boolean hasLocation = !c.isNull(5) && !c.isNull(6);
                    JSONObject sample = new JSONObject();
                    sample.put("sample_id", sampleId);
                    sample.put("time", Instant.ofEpochMilli(c.getLong(1)).toString());
                    sample.put("radio_id", c.getInt(3));
                    sample.put("rssi_dbm", c.isNull(4) ? JSONObject.NULL : c.getDouble(4));
                    sample.put("latitude", hasLocation ? c.getDouble(5) : JSONObject.NULL);
                    sample.put("longitude", hasLocation ? c.getDouble(6) : JSONObject.NULL);
                    sample.put("gps_age_s", c.isNull(7) || c.getLong(7) < 0
                            ? JSONObject.NULL : c.getLong(7) / 1000.0);
                    sample.put("gps_time", hasLocation
                            ? Instant.ofEpochMilli(c.getLong(1) - c.getLong(7)).toString()
                            : JSONObject.NULL);
                    sample.put("gps_status", hasLocation ? "valid" : "no_fix");
                    sample.put("rssi_raw", "");
                    sample.put("direction", c.isNull(8) ? JSONObject.NULL : c.getString(8));
                    rows.put(sample);
                }
            }
            JSONObject payload = new JSONObject();
            JSONObject record = new JSONObject();
            // The connection state comes from the prefix of the service's status text.
            record.put("connection", SurveyService.status.startsWith("已连接") ? "connected" : "connecting");
            record.put("radio_ip", prefs.getString("host", ""));
            record.put("radio_id", prefs.getInt("radioId", 1001));
            record.put("alias", "安卓采集 · " + Build.MODEL);
            record.put("model", SurveyService.radioModel == null ? JSONObject.NULL : SurveyService.radioModel);
            if (SurveyService.radioSerial != null) record.put("serial", SurveyService.radioSerial);
            if (SurveyService.radioFirmware != null) record.put("firmware", SurveyService.radioFirmware);
            record.put("zone_name", SurveyService.zoneName == null ? JSONObject.NULL : SurveyService.zoneName);
            record.put("channel_name", SurveyService.channelName == null ? JSONObject.NULL : SurveyService.channelName);
            String screenJson = SurveyService.radioScreen;
            // The screen is embedded as parsed JSON; a malformed string throws and is caught by
            // the outer handler.
            if (!screenJson.isEmpty()) record.put("screen", new JSONObject(screenJson));
            record.put("rx", SurveyService.receiving);
            record.put("tx", SurveyService.transmitting);
            Object staleRssi = SurveyService.rssi;
            // An RSSI older than 5 s is sent as null. Example: rssiAt 10000 with now at 16000
            // gives null.
            if (staleRssi != null && SystemClock.elapsedRealtime() - SurveyService.rssiAt > 5000) staleRssi = JSONObject.NULL;
            record.put("rssi_dbm", staleRssi == null ? JSONObject.NULL : staleRssi);
            // last_call is added only when a call timestamp has been recorded.
            if (SurveyService.lastCallAt > 0) {
                JSONObject lastCall = new JSONObject();
                lastCall.put("from", SurveyService.lastCallFrom);
                lastCall.put("group", SurveyService.lastCallGroup == null ? JSONObject.NULL : SurveyService.lastCallGroup);
                lastCall.put("at", Instant.ofEpochMilli(SurveyService.lastCallAt).toString());
                record.put("last_call", lastCall);
            }
            record.put("gps_status", SurveyService.location == null ? "no_fix" : "valid");
            JSONObject remoteRecord = new JSONObject();
            remoteRecord.put("enabled", SurveyService.deviceConnected());
            remoteRecord.put("keys", new JSONArray(RemoteKeyCodes.KEY_CODES.keySet()));
            remoteRecord.put("volume_supported", SurveyService.remoteVolumeSupported());
            remoteRecord.put("volume_level", SurveyService.remoteVolumeLevel() == null ? JSONObject.NULL : SurveyService.remoteVolumeLevel());
            remoteRecord.put("ptt_enabled", SurveyService.remotePttEnabled());
            remoteRecord.put("power_level", SurveyService.power == null ? JSONObject.NULL : SurveyService.power);
            remoteRecord.put("zone", SurveyService.zone == null ? JSONObject.NULL : SurveyService.zone);
            remoteRecord.put("channel", SurveyService.channel == null ? JSONObject.NULL : SurveyService.channel);
            record.put("remote", remoteRecord);
            payload.put("station", station);
            payload.put("state", record);
            payload.put("samples", rows);
            payload.put("sent_ms", System.currentTimeMillis());
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl.replaceAll("/$", "") + "/api/ingest").openConnection();
            // Published before the request so other threads can see the connection; the finally
            // block clears it.
            activeConnection = connection;
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(5_000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // A decryption failure is not an IOException, so the status shows the
                // configuration hint.
                connection.setRequestProperty("Authorization", "Bearer " + SecureAuthStore.decrypt(appContext, "syncToken"));
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                // Checked again after setup so a finished client sends nothing; the finally block
                // still disconnects, and lastBatchSize stays 0.
                if (finished) return;
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                int status = connection.getResponseCode();
                // Every non-200 status, 401 included, is reported only by its number.
                if (status != 200) throw new IOException("服务器响应 " + status);
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                int count;
                byte[] buffer = new byte[1024];
                try (InputStream input = connection.getInputStream()) {
                    while ((count = input.read(buffer)) != -1) {
                        response.write(buffer, 0, count);
                        if (response.size() > 65536) throw new IOException("响应过大");
                    }
                }
                JSONArray accepted = new JSONObject(response.toString("UTF-8")).getJSONArray("accepted");
                Set<String> acceptedIds = new HashSet<>();
                for (int i = 0; i < accepted.length(); i++) acceptedIds.add(accepted.getString(i));
                if (!acceptedIds.containsAll(sampleIds)) throw new IOException("服务器未确认全部记录");
                // If finished arrives while waiting for the reply, progress stays unchanged, so
                // these rows are resent later with the same sample ids.
                if (!finished) {
                    // commit is synchronous; a false result turns a successful post into a failure
                    // status.
                    if (!prefs.edit().putLong(syncKey, lastId).commit()) throw new IOException("同步进度保存失败");
                    lastBatchSize = sampleIds.size();
                    SurveyService.syncStatus = "服务器同步：成功 · 本批 " + sampleIds.size() + " 条";
                }
            } catch (Exception error) {
                if (!finished) SurveyService.syncStatus = "服务器同步：失败，已保留待补传 · "
                        + (error instanceof IOException ? error.getMessage() : "请检查服务器配置及令牌");
            } finally {
                if (activeConnection != null) {
                    activeConnection.disconnect();
                    activeConnection = null;
                }
            }
        } catch (Exception error) {
            if (!finished) SurveyService.syncStatus = "服务器同步：失败，已保留待补传 · "
                    + (error instanceof IOException ? error.getMessage() : "请检查服务器配置及令牌");
        }
    }

    // A full batch means more records may be waiting.
    public final void uploadUntilCaughtUp() {
        // Example: with 250 pending rows the batches are 100, 100 and 50, and the loop stops
        // because 50 is not 100. With exactly 200 rows, a third call runs and gets 0 rows.
        do {
            uploadBatch();
        } while (!finished && lastBatchSize == 100);
    }

    @Override
    public synchronized void close() {
        // Repeat calls do nothing, as do calls after the client has finished.
        if (closed || finished) return;
        closed = true;
        // The executor was already shut down, by disabled sync or by startAutoSync's task, so
        // there is nothing left to drain.
        if (executor.isShutdown()) {
            finished = true;
            return;
        }
        // cancel(false) does not interrupt a running upload; the drain queued next runs after it
        // on the same thread.
        if (scheduledTask != null) scheduledTask.cancel(false);
        SurveyService.syncStatus = "服务器同步：停止后正在上传剩余记录";
        executor.execute(this::finishAfterUpload);
        // shutdown still lets the queued drain run and does not wait for it.
        executor.shutdown();
    }
}
