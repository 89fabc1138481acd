package cn.miteria.survey;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.device.DeviceNoticeStore;
import app.device.DisplayFrames;
import app.device.RemoteCommandClient;
import app.device.SecureAuthStore;
import radio.RadioStandIn;
import server.SurveyServerStandIn;

/** The survey service and the radio session it runs. */
@RunWith(RobolectricTestRunner.class)
public class SurveyServiceTest extends TestSupport {
    CoverageDatabase recorded;

    @After
    public void resetStatics() {
        // recorded is set by recordingService; closing it here frees the database even when an
        // assertion failed.
        if (recorded != null) recorded.close();
        // Static state would otherwise leak into the next test in the same process.
        SurveyService.status = "未开始";
        SurveyService.active = SurveyService.receiving = false;
        SurveyService.radioScreen = "";
    }

    // The licence check stays in force: without an imported licence nothing starts.
    @Test
    public void surveyRefusesToStartWithoutLicence() {
        // create then startCommand runs the real start path; without a licence it ends with a
        // status and no station session.
        SurveyService service = Robolectric.buildService(SurveyService.class, new Intent()).create().startCommand(0, 1).get();
        assertEquals("启动失败：请先导入有效的设备许可", SurveyService.status);
        assertFalse(SurveyService.active);
        assertNull(service.station);
    }

    // Behind the licence: a radio session against the radio stand-in authenticates with the
    // configuration, then stops at the first hidden request payload.
    @Test
    public void sessionAuthenticatesWithRadioStandIn() throws Exception {
        List<String> statuses = new CopyOnWriteArrayList<>();
        try (RadioStandIn radio = new RadioStandIn(AUTH, 8002);
             StationSession session = new StationSession(context, "127.0.0.1", 1, AUTH, new StationSession.ConnectionListener() {
                 @Override public void onStatus(String text) { statuses.add(text); }
                 @Override public void onRssi(int radioId, Double dbm) { }
             })) {
            session.start();
            await(() -> statuses.contains("设备已连接，正在核对设备 ID"), 10_000);
            assertEquals(List.of("announce", "challenge", "authenticated"), radio.events.subList(0, 3));
        }
    }

    @Test
    public void sessionRefusedWithWrongKey() throws Exception {
        // The radio holds a key part one above the one in AUTH, so the challenge fails and the
        // radio records refused.
        try (RadioStandIn radio = new RadioStandIn(AUTH.replace("0x01234567", "0x01234568"), 8002);
             StationSession session = new StationSession(context, "127.0.0.1", 1, AUTH, new StationSession.ConnectionListener() {
                 @Override public void onStatus(String text) { }
                 @Override public void onRssi(int radioId, Double dbm) { }
             })) {
            session.start();
            await(() -> radio.events.contains("refused"), 10_000);
            assertFalse(session.isConnected());
        }
    }

    /**
     * Builds a created service and swaps in a database the test can query, with segment
     * test-session started, so onRssi can write samples without a radio.
     */
    SurveyService recordingService() {
        SurveyService service = Robolectric.buildService(SurveyService.class).create().get();
        service.database = recorded = new CoverageDatabase(context);
        service.session = "test-session";
        service.database.startSegment(service.session);
        return service;
    }

    // Each RSSI becomes a sample with the phone fix and the radio GPS report.
    @Test
    public void rssiIsRecordedWithPhoneAndRadioGps() {
        SurveyService service = recordingService();
        Location fix = new Location("gps");
        fix.setLatitude(36.07); fix.setLongitude(120.38); fix.setAccuracy(4);
        // The phone fix and the radio report are set first, so the sample written by onRssi
        // carries both.
        service.onLocationChanged(fix);
        LrrpDecoder.LrrpReport report = new LrrpDecoder.LrrpReport();
        report.latitude = 36.08; report.longitude = 120.39; report.accuracy = 10.0;
        service.radioReport = new RadioGpsReceiver.Report(report, "valid");
        service.onRssi(1, -87.5);
        assertEquals(-87.5, SurveyService.rssi, 0);
        assertTrue(SurveyService.status.endsWith("已记录 1 条"));
        // Reads the raw row back to check that rssi, phone latitude, radio latitude and radio GPS
        // status landed in their columns.
        try (Cursor c = service.database.getReadableDatabase().rawQuery("SELECT rssi,lat,radio_lat,radio_gps_status FROM samples WHERE session='test-session'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(-87.5, c.getDouble(0), 0);
            assertEquals(36.07, c.getDouble(1), 1e-9);
            assertEquals(36.08, c.getDouble(2), 1e-9);
            assertEquals("valid", c.getString(3));
        }
    }

    // With the receive filter, RSSI outside a call is shown but not recorded.
    @Test
    public void filterSkipsRssiOutsideCalls() {
        SurveyService service = recordingService();
        // With the filter on and no call in progress, the RSSI is shown but no sample is written.
        service.filter = true;
        service.onRssi(1, -90.0);
        assertEquals(0, service.database.countSessionSamples("test-session"));
        assertEquals("未接收，仅显示 RSSI · 已记录 0 条", SurveyService.status);
    }

    // A remote command needs a running survey; an interrupted receipt is reported as failed.
    @Test
    public void remoteCommandReceiptReportedAsFailed() throws Exception {
        assertFalse(SurveyService.deviceConnected());
        try { SurveyService.executeRemote(new JSONObject().put("target_radio_id", 1)); fail(); }
        catch (java.io.IOException expected) { assertEquals("采集未运行", expected.getMessage()); }
        try (SurveyServerStandIn server = new SurveyServerStandIn(0)) {
            server.stationTokens.put("van-1", "ABCD-1234-EFGH-5678");
            prefs().edit().putString("serverUrl", server.url()).putString("station", "van-1").putBoolean("syncEnabled", true).commit();
            SecureAuthStore.encryptAndStore(context, "syncToken", "ABCD-1234-EFGH-5678");
            // Queues a volume command for van-1; polling the commands endpoint with the station
            // token must return its id.
            String id = server.queueCommand("van-1", new JSONObject().put("action", "volume"), 60_000);
            RemoteCommandClient client = new RemoteCommandClient(context);
            JSONObject poll = client.requestJson(server.url(), "van-1", "ABCD-1234-EFGH-5678", "/api/station-commands", null);
            assertEquals(id, poll.getJSONObject("command").getString("id"));
            // Seeds a receipt for that id under remoteReceipt:<server url>:<station>, as an
            // interrupted run leaves it; pollOnce must report the command failed and drop the key.
            prefs().edit().putString("remoteReceipt:" + server.url() + ":van-1", new JSONObject().put("station", "van-1").put("id", id).toString()).commit();
            client.pollOnce();
            assertEquals("failed", server.commandResults.get(id).getString("status"));
            assertFalse(prefs().contains("remoteReceipt:" + server.url() + ":van-1"));
            client.close();
        }
    }

    // The scheduled upload of a survey sends the station state and its samples.
    @Test
    public void scheduledUploadSendsStateAndSamples() throws Exception {
        try (SurveyServerStandIn server = new SurveyServerStandIn(0)) {
            server.stationTokens.put("van-1", "ABCD-1234-EFGH-5678");
            prefs().edit().putString("serverUrl", server.url()).putString("station", "van-1").putBoolean("syncEnabled", true).commit();
            SecureAuthStore.encryptAndStore(context, "syncToken", "ABCD-1234-EFGH-5678");
            // One RSSI at -70 gives one stored sample for the upload to send.
            recordingService().onRssi(1, -70.0);
            app.device.SampleSyncClient sync = new app.device.SampleSyncClient(context);
            sync.startScheduledUpload();
            // The sync status names the batch size, 1 here, and the station state sent says
            // connecting.
            await(() -> "服务器同步：成功 · 本批 1 条".equals(SurveyService.syncStatus), 10_000);
            assertEquals(1, server.samples.get("van-1").size());
            assertEquals("connecting", server.stationStates.get("van-1").getString("connection"));
            sync.close();
        }
    }

    // Manual PTT needs a running survey in test mode; the trigger stops after its duration,
    // and a failed automatic start leaves no timeout to cut short the next press.
    @Test
    public void pttTriggerStopsAfterDuration() throws Exception {
        // No survey is running, so a manual press is refused.
        assertFalse(SurveyService.pressPtt(true));
        AtomicInteger starts = new AtomicInteger(), stops = new AtomicInteger();
        AtomicBoolean fail = new AtomicBoolean();
        PttTestTrigger trigger = new PttTestTrigger(new PttTestTrigger.PttCallback() {
            @Override public boolean canTrigger() { return true; }
            @Override public void startTransmit() throws IOException { if (fail.getAndSet(false)) throw new IOException(); starts.incrementAndGet(); }
            @Override public void stopTransmit() { stops.incrementAndGet(); }
            @Override public void log(String message) { }
        }, 1000, 100);
        // A second press while the first is active is refused; the stop comes once the press time
        // runs out, leaving one start and one stop.
        assertTrue(trigger.pressFor(100));
        assertFalse(trigger.pressFor(100));
        await(() -> stops.get() == 1, 2000);
        assertEquals(1, starts.get());
        // The next automatic start throws once; a 1000 ms press must then still be active 300 ms
        // later, so nothing left from the failed start has ended it.
        fail.set(true);
        trigger.tryTrigger();
        assertTrue(trigger.pressFor(1000));
        Thread.sleep(300);
        assertTrue(trigger.isActive());
        trigger.close();
        // A null callback is refused at construction.
        try { new PttTestTrigger(null, 100, 100); fail(); } catch (IllegalArgumentException expected) { }
    }

    // The notice line is sanitized, stored and decorated into the display frame.
    @Test
    public void noticeLineBuildsDisplayFrame() {
        // Saving padded text succeeds; the stored line is decorated and built into a frame whose
        // fourth byte is the first argument, 1.
        assertTrue(DeviceNoticeStore.saveDeviceNoticeLine(context, "  二号车  "));
        String line = DeviceNoticeStore.getDeviceNoticeLine(context);
        byte[] frame = DisplayFrames.noticeFrame(1, NameSanitizer.decorate(line));
        assertEquals(1, frame[3]);
        assertTrue(NameSanitizer.decorate(line).startsWith(line + "\n"));
    }

    // A call-control broadcast reaches the service as the radio screen JSON.
    @Test
    public void callBroadcastFillsRadioScreen() throws Exception {
        SurveyService service = Robolectric.buildService(SurveyService.class).create().get();
        // The service is the session's listener; with port 0 and no start(), the frame goes
        // straight to dispatchMessage without a connection.
        StationSession session = new StationSession(context, "127.0.0.1", 0, AUTH, service);
        // 0x00,0x2A is 42, the expected source, and 0x00,0x05 is the expected group 5.
        session.dispatchMessage(new byte[]{(byte) 0xB4, 0x1E, 1, 1, 1, 2, 0x00, 0x2A, 1, 2, 0x00, 0x05});
        JSONObject screen = new JSONObject(SurveyService.radioScreen);
        assertTrue(screen.getBoolean("receiving"));
        assertEquals(42, screen.getInt("source"));
        assertEquals(5, screen.getInt("group"));
        session.close();
    }
}
