/*
 * Polls a control server for one command per station, executes it, and reports the result back.
 * Before executing, it saves a receipt record in SharedPreferences, then stores the result in that
 * record, and removes the record only once the server answers with accepted. pollOnce runs on the
 * single scheduler thread. requestJson publishes its open connection in activeConnection so that
 * close can cut off a request in flight. A saved record that has no result is treated as an
 * interrupted run: it is reported as failed instead of being executed again, and it must be
 * acknowledged before any new command is fetched.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import cn.miteria.survey.SurveyService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** 网页站点远程控制接收端：定时领取命令，记录执行结果并回传确认。 */
public final class RemoteCommandClient implements AutoCloseable {

    /**
     * Application context, so the client keeps no reference to the component that created it.
     */
    public final Context appContext;
    /**
     * One thread, and scheduleWithFixedDelay waits for each run to finish, so pollOnce calls never
     * overlap.
     */
    public final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Written by requestJson for the life of each request and read by close from another thread.
     */
    public volatile HttpURLConnection activeConnection;
    public volatile boolean closed;

    public RemoteCommandClient(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public void close() {
        // pollOnce checks this flag before polling, before executing and in its error handler, so
        // later steps of a running poll stop early.
        closed = true;
        HttpURLConnection connection = activeConnection;
        // Disconnecting makes a blocked connect or read in requestJson fail, which ends the
        // current poll through its catch.
        if (connection != null) connection.disconnect();
        scheduler.shutdown();
    }

    public final JSONObject requestJson(String serverUrl, String station, String token,
                                   String path, JSONObject body) throws Exception {
        SampleSyncClient.validateServerUrl(serverUrl);
        URL url = new URL(serverUrl + path + "?station=" + URLEncoder.encode(station, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        activeConnection = connection;
        try {
            // Redirects are not followed, so a 3xx reply fails the status check below and throws.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("控制通道响应 " + connection.getResponseCode());
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // The size is checked after each chunk, so any body longer than 16384 bytes is
                    // rejected before it is parsed.
                    if (output.size() > 16_384) throw new IOException("控制响应过大");
                }
            }
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            connection.disconnect();
            // Clear the field only if it still holds this connection, so a newer request's
            // connection stays visible to close.
            if (activeConnection == connection) activeConnection = null;
        }
    }

    public final void pollOnce() {
        if (closed) return;
        SharedPreferences prefs = appContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        try {
            String serverUrl = SampleSyncClient
                    .resolveServerUrl(prefs).replaceAll("/+$", "");
            String station = prefs.getString("station", "android-survey");
            String token = SecureAuthStore.getAuth(appContext, "syncToken");
            // With an invalid station or an empty token, the poll ends quietly and nothing is
            // stored.
            if (!station.matches("[a-zA-Z0-9_-]{1,64}") || token.isEmpty()) return;
            String key = "remoteReceipt:" + serverUrl + ":" + station;

            String pendingText = prefs.getString(key, "");
            // While any receipt is stored, no new command is fetched. This tick only retries the
            // report.
            if (!pendingText.isEmpty()) {
                JSONObject record = new JSONObject(pendingText);
                // A record without a result means the command was claimed but its outcome was
                // never saved. It may have run, so it is marked failed instead of being run twice.
                // If the commit fails, the next tick tries again.
                if (!record.has("result")) {
                    JSONObject uncertain = new JSONObject()
                            .put("status", "failed")
                            .put("error", "执行曾被中断，结果未确认；不重复执行");
                    if (!prefs.edit().putString(key, record.put("result", uncertain).toString())
                            .commit()) return;
                }
                // When the server does not accept the report, the record stays stored and later
                // ticks resend it.
                if (requestJson(serverUrl, station, token,
                        "/api/station-command-result", record).optBoolean("accepted")) {
                    prefs.edit().remove(key).commit();
                } else {
                    SurveyService.remoteStatus = "网页遥控：结果未被确认，暂停领取命令";
                }
                return;
            }
            // New commands are fetched only while the device is connected.
            if (!SurveyService.deviceConnected()) return;

            // The monotonic clock time at sending, used below to add the round-trip time to the
            // server's clock.
            long sent = SystemClock.elapsedRealtime();
            JSONObject poll = requestJson(
                    serverUrl, station, token, "/api/station-commands", null);
            JSONObject wrapper = poll.optJSONObject("command");
            if (wrapper == null || closed) return;
            // A command addressed to another station aborts the poll before any receipt is
            // written.
            if (!station.equals(wrapper.optString("station"))) {
                throw new IOException("Control station mismatch");
            }
            JSONObject record = new JSONObject()
                    .put("station", station)
                    .put("id", wrapper.getString("id"));
            // The receipt is saved before execution, so a crash during execution leaves a record
            // with no result, which the branch above then handles.
            if (!prefs.edit().putString(key, record.toString()).commit()) {
                throw new IOException("无法保存命令接收记录");
            }
            JSONObject result;
            try {
                // This estimates server time at arrival. For example, server_now_ms 1,000,000 plus
                // a 400 ms round trip gives 1,000,400. A command that expires at 1,000,300 is then
                // reported as expired.
                long arrived = poll.getLong("server_now_ms")
                        + (SystemClock.elapsedRealtime() - sent);
                if (wrapper.getLong("expires") - arrived <= 0) {
                    result = new JSONObject().put("status", "expired");
                } else if (closed) {
                    result = new JSONObject().put("status", "failed").put("error", "采集已停止");
                } else {
                    result = SurveyService.executeRemote(wrapper.getJSONObject("command"));
                }
            } catch (Exception ignored) {
                result = new JSONObject()
                        .put("status", "failed")
                        .put("error", "设备执行失败或结果未确认");
            }
            record.put("result", result);
            // The result is saved before it is sent, so a failed send is retried by the pending
            // branch on the next tick.
            if (!prefs.edit().putString(key, record.toString()).commit()) {
                throw new IOException("无法保存命令结果");
            }
            SurveyService.remoteStatus = "网页遥控：" + result.getString("status");
            if (requestJson(serverUrl, station, token,
                    "/api/station-command-result", record).optBoolean("accepted")) {
                prefs.edit().remove(key).commit();
            }
        } catch (Exception ignored) {
            // On any failure, the stored record stays for the next tick.
            if (!closed) SurveyService.remoteStatus = "网页遥控：通道未就绪，结果保留待回传";
        }
    }

    /** 启用同步时每秒轮询一次命令；未启用则关闭调度器。 */
    public void schedulePolling() {
        if (!appContext.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getBoolean("syncEnabled", false)) {
            scheduler.shutdown();
            return;
        }
        // No initial delay, then one second between the end of one poll and the start of the next.
        scheduler.scheduleWithFixedDelay(this::pollOnce, 0, 1, TimeUnit.SECONDS);
    }
}
