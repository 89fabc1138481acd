/*
 * Drives an online license request against a chosen server, keeping the request id and server in
 * the "config" preferences and the request token encrypted in SecureAuthStore. requestLicense
 * registers the device, and the pollers read the request back with the token as bearer.
 * applyStationConfig copies an approved station and sync token into local settings.
 * tryImportLicense installs a newer approved license and queues an import event in
 * license_import_outbox, which flushPendingImports posts. All HTTP goes through request, and
 * requestLicense and fetchLicenseRequest answer a 410 by starting a fresh request.
 */
package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;

import cn.miteria.survey.CoverageDatabase;
import cn.miteria.survey.DeviceLicense;
import cn.miteria.survey.SurveyService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LicenseManager {
    /**
     * Carries the non-2xx status from request so callers can branch on 400, 409 and 410 instead of
     * treating every failure alike.
     */
    public static final class HttpStatusException extends IOException {
        public final int statusCode;
        public HttpStatusException(int statusCode) {
            this.statusCode = statusCode;
        }
    }
    // Creates a new request id and token when none exists for this server; a 410 starts over.
    public static synchronized JSONObject requestLicense(Context context, String server)
            throws Exception {
        SampleSyncClient.validateServerUrl(server);
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String requestId = prefs.getString("licenseRequestId", "");
        // A stored id is reused only for the same server, so an empty id or a switch of server
        // creates a new id and token.
        if (requestId.isEmpty() || !server.equals(prefs.getString("licenseRequestServer", ""))) {
            requestId = UUID.randomUUID().toString();
            // The 32 random bytes become 64 lowercase hex characters. Masking with 255 keeps
            // negative bytes positive, so -1 prints as "ff".
            byte[] token = new byte[32]; new SecureRandom().nextBytes(token);
            StringBuilder hex = new StringBuilder();
            for (byte b : token) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
            SecureAuthStore.encryptAndStore(context, "licenseRequestToken", hex.toString());
            // commit is synchronous, and a false result aborts with IOException before any network
            // call. By then the new token has already been stored.
            if (!prefs.edit().putString("licenseRequestId", requestId)
                .putString("licenseRequestServer", server).commit()) throw new IOException();
        }
        JSONObject input = new JSONObject();
        input.put("requestId", requestId);
        input.put("requestToken", SecureAuthStore.decrypt(context, "licenseRequestToken"));
        JSONObject hardware = DeviceLicense.buildDeviceInfo(context);
        NetworkInfoHelper.addPublicIp(hardware.getJSONObject("network"));
        hardware.put("location", LocationHelper.collectLocationStatus(context));
        input.put("hardware", hardware);
        try { return request(server, "/api/license-requests", "POST", input, null); }
        catch (HttpStatusException error) {
            if (error.statusCode != 410) throw error;
            // Clearing the id makes the recursive call create a new id and token. Each further 410
            // recurses again.
            prefs.edit().remove("licenseRequestId").remove("licenseRequestServer").commit();
            return requestLicense(context, server);
        }
    }

    public static JSONObject fetchLicenseRequest(Context context, String server)
            throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String id = prefs.getString("licenseRequestId", "");
        if (id.isEmpty() || !server.equals(prefs.getString("licenseRequestServer", ""))) {
            // Polling needs a request made for this same server. Otherwise it throws with a prompt
            // to submit a request first.
            throw new Exception("请先提交申请");
        }
        try {
            JSONObject result = request(server, "/api/license-requests/" + id, "GET", null,
                    SecureAuthStore.decrypt(context, "licenseRequestToken"));
            // On success, pending import events are sent first and the station config is applied
            // after. flushPendingImports catches exceptions from its own work, so the result still
            // returns.
            flushPendingImports(context);
            applyStationConfig(context, result);
            return result;
        } catch (HttpStatusException error) {
            if (error.statusCode != 410) throw error;
            // After a 410 the request is recreated. If the new one is already approved, a GET
            // under the new id, read back from prefs after requestLicense committed it, replaces
            // the POST response. This path does not flush events or apply the station config.
            JSONObject recreated = requestLicense(context, server);
            if ("approved".equals(recreated.optString("status"))) {
                recreated = request(server, "/api/license-requests/"
                        + prefs.getString("licenseRequestId", ""), "GET", null,
                        SecureAuthStore.decrypt(context, "licenseRequestToken"));
            }
            return recreated;
        }
    }

    public static boolean isLicensed(Context context) {
        return DeviceLicense.canExportReport(context);
    }

    public static boolean applyStationConfig(Context context, JSONObject data) {
        String station = data.optString("station", "");
        String token = data.optString("stationToken", "");
        // A station is 1 to 64 letters, digits, underscores or hyphens. A token is four groups of
        // four uppercase letters or digits joined by hyphens, such as "AB12-CD34-EF56-GH78".
        // Missing keys read as "" and fail, returning false.
        if (!station.matches("[a-zA-Z0-9_-]{1,64}") || !token.matches(
                "[0-9A-Z]{4}(-[0-9A-Z]{4}){3}")) return false;
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String current = "";
        // A stored token that cannot be decrypted counts as empty, so a valid incoming token gets
        // written.
        try { current = SecureAuthStore.decrypt(context, "syncToken"); }
        catch (Exception ignored) {}
        // Returns true only when a new pair was actually stored; an unchanged pair writes nothing.
        if (station.equals(prefs.getString("station", ""))
                && token.equals(current)) return false;
        try {
            SecureAuthStore.encryptAndStore(context, "syncToken", token);
        } catch (Exception error) {
            return false;
        }
        // Saved with apply, so the preferences are written asynchronously after the token. The
        // shared status text on SurveyService names the new station.
        prefs.edit().putString("station", station).putBoolean("syncEnabled", true).apply();
        SurveyService.syncStatus = "服务器同步：已自动加载采集令牌（" + station + "）";
        return true;
    }

    // Installs an approved license unless a valid one at least as new is already present.
    public static boolean tryImportLicense(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String requestId = prefs.getString("licenseRequestId", "");
        String server = prefs.getString("licenseRequestServer", "");
        // Nothing is fetched without a stored request, or while SurveyService.active is set.
        if (requestId.isEmpty() || server.isEmpty() || SurveyService.active) return false;
        try {
            JSONObject response = fetchLicenseRequest(context, server);
            if (!"approved".equals(response.optString("status"))
                    || response.isNull("license")) return false;
            String license = response.getJSONObject("license").toString();
            boolean currentValid;
            // The current license counts as valid only if loadLicense completes without throwing.
            try { DeviceLicense.loadLicense(context); currentValid = true; }
            catch (Exception ignored) { currentValid = false; }
            long currentAt = DeviceLicense.getIssuedAt(context);
            long incomingAt = readIssuedAt(license);
            // For example, a valid license issued at 1000 blocks an incoming one issued at 1000 or
            // earlier. An incoming 0, which readIssuedAt returns on any parse failure, cannot
            // replace a valid license whose time is 0 or later.
            if (currentValid && incomingAt <= currentAt) return false;
            // Its result is unused. A payload it cannot process throws, and the outer catch
            // returns false before anything is installed.
            DeviceLicense.decryptLicensePayload(context, license);
            DeviceLicense.installLicense(context, license);
            // The receipt is built on a background thread, so this returns true before it is sent.
            queueImportEvent(context, license);
            return true;
        } catch (Exception ignored) { return false; }
    }

    public static String statusMessage(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            String requestId = prefs.getString("licenseRequestId", "");
            String server = prefs.getString("licenseRequestServer", "");
            // Each early return is a user-facing message: no request yet, not approved, or no
            // station token pushed. Unlike fetchLicenseRequest, this GET does not flush import
            // events.
            if (requestId.isEmpty() || server.isEmpty()) return "本机尚未在线申请许可，无法从服务器获取令牌";
            JSONObject response = request(server, "/api/license-requests/" + requestId,
                    "GET", null, SecureAuthStore.decrypt(context, "licenseRequestToken"));
            if (!"approved".equals(response.optString("status"))) return "许可尚未批准，批准后由管理员推送令牌";
            if (response.optString("stationToken").isEmpty()) return "管理员尚未推送采集令牌，请在授权许可页面点「推送令牌」";
            boolean changed = applyStationConfig(context, response);
            // The prefix says whether applyStationConfig stored a change, and the token is shown
            // through maskToken. Any exception gives the generic network-failure text.
            return (changed ? "已获取并启用：" : "已是最新：")
                    + response.optString("station") + "（" + maskToken(response.optString("stationToken")) + "）";
        } catch (Exception e) {
            return "获取失败，请检查网络";
        }
    }

    public static String maskToken(String token) {
        // Null or empty gives the "not set" text, and fewer than 8 characters gives "****". A
        // 19-character grouped token keeps its first and last groups, so "AB12-CD34-EF56-GH78"
        // becomes "AB12-****-****-GH78". Other lengths keep four characters at each end around an
        // ellipsis.
        if (token == null || token.length() < 8) return token == null || token.isEmpty() ? "未设置" : "****";
        return token.substring(0, 4) + (token.length() == 19 ? "-****-****-" : "…")
                + token.substring(token.length() - 4);
    }

    public static void refreshStationToken(Context context) {
        // Returns at once; the fetch and apply run on a thread named "station-token", and every
        // failure is dropped.
        new Thread(() -> {
            try {
                SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                String requestId = prefs.getString("licenseRequestId", "");
                String server = prefs.getString("licenseRequestServer", "");
                if (requestId.isEmpty() || server.isEmpty()) return;
                JSONObject response = request(server, "/api/license-requests/"
                        + requestId, "GET", null,
                        SecureAuthStore.decrypt(context, "licenseRequestToken"));
                applyStationConfig(context, response);
            } catch (Exception ignored) {}
        }, "station-token").start();
    }

    // Sends up to 10 pending import events; events the server refuses are marked rejected.
    public static void flushPendingImports(Context context) {
        CoverageDatabase database = new CoverageDatabase(context);
        try {
            SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            String requestId = prefs.getString("licenseRequestId", "");
            String server = prefs.getString("licenseRequestServer", "");
            if (requestId.isEmpty() || server.isEmpty()) return;
            // Rows are filtered by the current request id and server, so events queued under an
            // earlier request are not sent under a new one.
            try (Cursor cursor = database.getReadableDatabase().rawQuery(
                    "SELECT event_id,body FROM license_import_outbox WHERE request_id=? AND server=? AND status='pending' LIMIT 10",
                    new String[]{requestId, server})) {
                while (cursor.moveToNext()) {
                    try {
                        JSONObject body = new JSONObject(cursor.getString(1));
                        request(server, "/api/license-requests/" + requestId + "/import-events",
                                "POST", body, SecureAuthStore.decrypt(context, "licenseRequestToken"));
                        // A 2xx reply deletes the row, so an event stays pending until the server
                        // accepts it.
                        database.getWritableDatabase().delete("license_import_outbox",
                                "event_id=?", new String[]{cursor.getString(0)});
                    } catch (HttpStatusException error) {
                        // A 400, 409 or 410 marks the row rejected, with the code in last_error,
                        // which takes it out of the pending set. Any other status rethrows to the
                        // outer catch, ending the batch with the remaining rows still pending.
                        if (error.statusCode != 400 && error.statusCode != 409 && error.statusCode != 410) throw error;
                        ContentValues values = new ContentValues();
                        values.put("status", "rejected");
                        values.put("last_error", String.valueOf(error.statusCode));
                        database.getWritableDatabase().update("license_import_outbox", values,
                                "event_id=?", new String[]{cursor.getString(0)});
                    }
                }
            }
        } catch (Exception ignored) {} finally { database.close(); }
    }

    public static void queueImportEvent(Context context, String licenseText) {
        // Taken on the caller's thread, so the event records when the license was installed rather
        // than when the thread ran.
        long importedAtMs = System.currentTimeMillis();
        new Thread(() -> {
            CoverageDatabase database = new CoverageDatabase(context);
            try {
                SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
                String requestId = prefs.getString("licenseRequestId", "");
                String server = prefs.getString("licenseRequestServer", "");
                if (requestId.isEmpty() || server.isEmpty()) return;
                JSONObject license = new JSONObject(licenseText);
                JSONObject network = NetworkInfoHelper.collectNetworkInfo(context);
                NetworkInfoHelper.addPublicIp(network);
                // SHA-256 over the payload, a dot and the signature, written as 64 lowercase hex
                // characters.
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest((license.getString("payload") + "."
                                + license.getString("signature"))
                                .getBytes(StandardCharsets.UTF_8));
                StringBuilder value = new StringBuilder();
                for (byte b : digest) value.append(String.format(Locale.ROOT, "%02x", b & 255));
                JSONObject event = new JSONObject();
                // The random eventId is also the outbox row's event_id, the key later used to
                // delete or reject it.
                event.put("eventId", UUID.randomUUID().toString());
                event.put("licenseDigest", value.toString());
                event.put("license", license);
                event.put("importedAtMs", importedAtMs);
                event.put("appVersion", context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName);
                event.put("network", network);
                ContentValues values = new ContentValues();
                values.put("event_id", event.getString("eventId"));
                values.put("request_id", requestId);
                values.put("server", server);
                values.put("body", event.toString());
                // A failed insert throws and is swallowed, so nothing is flushed. Otherwise the
                // new row is sent at once, and flushPendingImports opens its own database.
                database.getWritableDatabase().insertOrThrow("license_import_outbox", null, values);
                flushPendingImports(context);
            } catch (Exception ignored) {} finally { database.close(); }
        }, "license-receipt").start();
    }

    public static long readIssuedAt(String licenseText) {
        try {
            JSONObject license = new JSONObject(licenseText);
            JSONObject payload = new JSONObject(new String(Base64.decode(license.getString("payload"),
                    Base64.NO_WRAP), StandardCharsets.UTF_8));
            // Reads issuedAtMs from the base64-decoded payload JSON. It is 0 when the key is
            // missing or any step fails.
            return payload.optLong("issuedAtMs", 0L);
        } catch (Exception ignored) { return 0L; }
    }

    // Responses larger than 64 KiB are refused.
    public static JSONObject request(String server, String path, String method, JSONObject input,
            String bearerToken) throws Exception {
        SampleSyncClient.validateServerUrl(server);
        HttpURLConnection connection = (HttpURLConnection) new URL(
                server.replaceAll("/$", "") + path).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply falls into the non-2xx branch and throws
            // HttpStatusException.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod(method);
            if (bearerToken != null) connection.setRequestProperty("Authorization",
                    "Bearer " + bearerToken);
            if (input != null) {
                byte[] body = input.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(body.length);
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new HttpStatusException(code);
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input2 = connection.getInputStream()) {
                byte[] temporary = new byte[1024];
                int length;
                while ((length = input2.read(temporary)) != -1) {
                    buffer.write(temporary, 0, length);
                    // Checked after each read of up to 1024 bytes. 65536 bytes are accepted, and
                    // the first read that pushes the total past that aborts.
                    if (buffer.size() > 65536) throw new IOException();
                }
            }
            return new JSONObject(buffer.toString("UTF-8"));
        } finally { connection.disconnect(); }
    }
}
